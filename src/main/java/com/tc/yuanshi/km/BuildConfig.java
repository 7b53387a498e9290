package com.tc.yuanshi.km;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
