// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKAddrInfo): a geocoding answer.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
    public GeoPoint geoPt;
}
