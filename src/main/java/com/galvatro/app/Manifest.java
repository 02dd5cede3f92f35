package com.galvatro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name prefixed with the app package.
         */
        public static final String JPUSH_MESSAGE="com.galvatro.app.permission.JPUSH_MESSAGE";
    }
}
