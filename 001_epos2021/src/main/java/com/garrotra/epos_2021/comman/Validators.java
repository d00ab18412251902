package com.garrotra.epos_2021.comman;

public class Validators {
    /** True for null, empty or blank text. */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
