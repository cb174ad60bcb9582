// Stands in for the Baidu map SDK (com.baidu.mapapi.map.MapPoi): a point of interest on the map.
// The stand-in map shows none.
package com.baidu.mapapi.map;

public class MapPoi {
}
