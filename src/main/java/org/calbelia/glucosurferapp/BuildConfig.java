package org.calbelia.glucosurferapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
