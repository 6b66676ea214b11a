package com.sydevel.stresskomp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
