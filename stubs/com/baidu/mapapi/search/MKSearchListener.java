// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKSearchListener): search answers.
// An error of 0 means success.
package com.baidu.mapapi.search;

public interface MKSearchListener {
    void onGetPoiResult(MKPoiResult result, int type, int error);

    void onGetTransitRouteResult(MKTransitRouteResult result, int error);

    void onGetSuggestionResult(MKSuggestionResult result, int error);

    void onGetShareUrlResult(MKShareUrlResult result, int type, int error);

    void onGetPoiDetailSearchResult(int type, int error);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int error);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int error);

    void onGetBusDetailResult(MKBusLineResult result, int error);

    void onGetAddrResult(MKAddrInfo result, int error);
}
