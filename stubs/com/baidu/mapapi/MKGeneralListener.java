// Stands in for the Baidu map SDK (com.baidu.mapapi.MKGeneralListener): the engine's status listener.
// The stand-in engine has no network or key check, so it reports nothing.
package com.baidu.mapapi;

public interface MKGeneralListener {
}
