package com.garrotra.epos_2021.models;

/** The registered device. */
public class Device {
    public String id, name;
    public boolean web_order;
}
