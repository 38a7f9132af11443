/*
 * Holds permission name strings as constants, grouped in a nested permission class.
 */
package com.dorbelor.pm;

public final class Manifest { 
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String KMSG_SERVICE="cn.zenlatra.kmsg.KMSG_SERVICE";
    }
}
