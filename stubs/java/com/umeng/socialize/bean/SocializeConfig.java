// Stand-in for the UMeng share service's configuration, which can't be had here; written from its
// callers. The stand-in share panel has no platforms to remove.
package com.umeng.socialize.bean;

public class SocializeConfig {
	public void removePlatform(SHARE_MEDIA... platforms) {
	}
}
