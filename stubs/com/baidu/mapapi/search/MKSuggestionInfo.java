// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKSuggestionInfo): one suggested place.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {
    public String key;
    public String city;
    public String district;
}
