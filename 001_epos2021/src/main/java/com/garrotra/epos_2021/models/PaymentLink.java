/*
 * Holds a payment link and its amount, both kept as strings.
 */
package com.garrotra.epos_2021.models;

public class PaymentLink {
    public String amount, link;
}
