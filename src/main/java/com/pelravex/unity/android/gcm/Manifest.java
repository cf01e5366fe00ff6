package com.pelravex.unity.android.gcm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelravex.overvolt.permission.C2D_MESSAGE";
    }
}
