package com.garrotra.epos_2021.models;

/** One site setting, found by its key through MyApp.findSetting. */
public class SiteSetting {
    public String key, value;
}
