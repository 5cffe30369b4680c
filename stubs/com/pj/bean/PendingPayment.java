// Stands in for the com.pj shop platform's PendingPayment.
package com.pj.bean;

/**
 * A payment that is authorized and not yet captured.
 */
public class PendingPayment {

    private final int paymentId;

    public PendingPayment(int paymentId) {
        this.paymentId = paymentId;
    }

    public int getPaymentId() {
        return paymentId;
    }

}
