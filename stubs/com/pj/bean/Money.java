// Stands in for the com.pj shop platform's Money.
package com.pj.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money.
 */
public class Money {

    private final BigDecimal amount;

    public Money(BigDecimal amount) {
        this.amount = amount;
    }

    public Money scale() {
        return new Money(amount.setScale(2, RoundingMode.HALF_UP));
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public long getPence() {
        return scale().amount.unscaledValue().longValueExact();
    }

}
