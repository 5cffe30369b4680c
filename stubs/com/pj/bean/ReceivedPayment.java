// Stands in for the com.pj shop platform's ReceivedPayment.
package com.pj.bean;

/**
 * A payment that is captured.
 */
public class ReceivedPayment {

    private final int paymentId;

    public ReceivedPayment(int paymentId) {
        this.paymentId = paymentId;
    }

    public int getPaymentId() {
        return paymentId;
    }

}
