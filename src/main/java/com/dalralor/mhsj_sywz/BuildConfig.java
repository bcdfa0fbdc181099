package com.dalralor.mhsj_sywz;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
