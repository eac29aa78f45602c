package com.garrivio.android.spicyar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
