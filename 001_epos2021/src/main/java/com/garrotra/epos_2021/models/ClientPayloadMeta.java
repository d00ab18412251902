/*
 * The payload OrderRepository.pushOrderInServer posts: the order, as JSON, and the schedule flag.
 */
package com.garrotra.epos_2021.models;

public class ClientPayloadMeta {
    public String is_schedule_order;
    public Order order;
}
