package com.garrotra.epos_2021.models;

/** A section title row in an order list; ids are negative so they never clash with orders. */
public class Header {
    public String title;
    public int id;

    public Header(String title, int id) {
        this.title = title;
        this.id = id;
    }
}
