// Stands in for the com.pj shop platform's Payment.
package com.pj.bean;

/**
 * A payment of an order.
 */
public class Payment {

    private final int id;
    private final int orderId;

    public Payment(int id, int orderId) {
        this.id = id;
        this.orderId = orderId;
    }

    public int getId() {
        return id;
    }

    public int getOrderId() {
        return orderId;
    }

}
