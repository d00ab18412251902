/*
 * Holds the selected business; MyPreferences stores it as JSON.
 */
package com.garrotra.epos_2021.models;

public class Admin {
    public Business selected_business;
}
