package com.ixberen.grandpa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
