package com.garrotra.epos_2021.models;

/** Named only as a field type; no member is used. */
public class SalesCategory {
}
