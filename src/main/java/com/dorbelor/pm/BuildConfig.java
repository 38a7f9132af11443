package com.dorbelor.pm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
