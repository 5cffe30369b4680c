// Stands in for the com.pj shop platform's Order.
package com.pj.bean;

/**
 * An order.
 */
public class Order {

    private final int id;
    private final String externalId;

    public Order(int id, String externalId) {
        this.id = id;
        this.externalId = externalId;
    }

    public int getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

}
