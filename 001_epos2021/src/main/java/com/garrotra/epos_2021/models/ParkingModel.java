/*
 * Holds a single parkingName string and no other state.
 */
package com.garrotra.epos_2021.models;

public class ParkingModel {
    public String parkingName;
}
