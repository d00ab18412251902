package com.garrotra.epos_2021.models;

/** The logged-in user; MyApp.userPermission comes from its permissions. */
public class User {
    public String id, username;
    public MerchantUserPermission permissions;
}
