package com.welnetix.jesusbotaro;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Value is prefixed with the app package, matching the manifest declaration.
         */
        public static final String C2D_MESSAGE="com.welnetix.jesusbotaro.permission.C2D_MESSAGE";
    }
}
