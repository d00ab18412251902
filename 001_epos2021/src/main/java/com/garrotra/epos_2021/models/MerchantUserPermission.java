package com.garrotra.epos_2021.models;

/** Per order type permissions, such as dinein.actions.list. */
public class MerchantUserPermission {
    public Section dinein, collection, delivery, waiting;

    public static class Section {
        public Actions actions;
    }

    public static class Actions {
        public boolean list;
    }
}
