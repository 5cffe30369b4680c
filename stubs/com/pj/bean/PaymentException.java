// Stands in for the com.pj shop platform's PaymentException.
package com.pj.bean;

/**
 * A payment that could not be made.
 */
public class PaymentException extends RuntimeException {

    public PaymentException(String message) {
        super(message);
    }

    public PaymentException(Throwable cause) {
        super(cause);
    }

}
