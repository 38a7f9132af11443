// Stand-in for the UMeng share service's platform list, which can't be had here; written from its
// callers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, TENCENT
}
