// Stand-in for the Baidu Map SDK's overlay options, which can't be had here; written from its callers.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
