// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKBusLineResult): a result type of a search the
// stand-in MKSearch does not offer, so it is never made.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
