// Stands in for the com.pj shop platform's PaymentResult.
package com.pj.bean;

import java.util.Map;

/**
 * The result of a payment request.
 */
public class PaymentResult {

    private boolean success;
    private boolean error;
    private boolean reject;
    private String message;
    private Map<String, String> attrs;

    public String attr(String name) {
        return attrs.get(name);
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isReject() {
        return reject;
    }

    public void setReject(boolean reject) {
        this.reject = reject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
