package com.ralsadex.multiscreen.interactive.oversea;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
