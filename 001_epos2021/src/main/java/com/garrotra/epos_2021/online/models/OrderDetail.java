package com.garrotra.epos_2021.online.models;

public class OrderDetail {
    public boolean is_kitchen_ready;
}
