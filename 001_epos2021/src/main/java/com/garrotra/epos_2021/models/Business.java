/*
 * Holds one business's settings as public mutable fields, with no methods or checks of its own, so
 * code that uses it reads and writes the fields directly. Some fields start with set defaults and
 * the rest start as null or false, so readers must check the unset ones before use.
 */
package com.garrotra.epos_2021.models;

import java.util.ArrayList;

public class Business {

    public String address;

    public String auto_mail_email;

    public String city;

    /**
     * The per-order-type print counts here and below are held as strings, so they must be parsed
     * to an int before use as a number.
     */
    public String collection_number_of_print;

    public boolean connect_service;

    public String contact_numbers;

    public Country country;

    public String country_id;

    public String delivery_number_of_print;

    public String dinein_number_of_print;

    public String email;

    public boolean epos_service;

    public String footer_a;

    public String footer_b;

    public String footer_bill_a;

    public String header_a;

    public String header_b;

    public String header_bill_a;

    public String id;

    public boolean merchant_service;

    public String name;

    public String online_order_number_of_print;

    public String paypal_mode;

    public String paypal_private_key_live;

    public String paypal_private_key_test;

    public String paypal_public_key_live;

    public String paypal_public_key_test;

    public String postcode;

    public String s_account_id;

    public String s_location_id;

    public String state;

    public String stripe_mode;

    public String stripe_private_key_live;

    public String stripe_private_key_test;

    public String stripe_public_key_live;

    public String stripe_public_key_test;

    /**
     * This list has no initializer and stays null until assigned, unlike printers below, so
     * callers must check it before iterating.
     */
    public ArrayList<BusinessCardReader> card_readers;

    /**
     * Starts as an empty list, so code may iterate over it or add to it without a null check.
     */
    public ArrayList<Printer> printers = new ArrayList<>();

    public String admin_password, supervisor_password;
    public boolean selected, tip, print_logo;

    public MerchantUserPermission admin_permissions;

    public MerchantUserPermission supervisor_permissions;

    public boolean auto_mail = false;

    public String statement_description, statement_descriptor;


    public boolean is_qr_print_on_bill = false;

    /**
     * These two settings are held as the text "true" and "false" rather than as booleans, so a
     * reader must compare strings, for example with equals("true"), instead of testing a flag.
     */
    public String auto_merchant_print = "true", auto_customer_print = "false";

    /**
     * Each of these starts as the empty string rather than null, so a test for emptiness, not for
     * null, tells whether a value was set.
     */
    public String sip_hostname = "", sip_username = "", sip_password = "",
            sip_display_name = "", sip_auth_id = "", socket_url = "";

    public String api_call_url;
}
