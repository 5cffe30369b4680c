// Stands in for the com.pj shop platform's PaymentPlugin interface.
package com.pj.plugin;

import com.pj.bean.Address;
import com.pj.bean.Money;
import com.pj.bean.PaymentResult;
import com.pj.bean.PendingPayment;
import com.pj.bean.ReceivedPayment;
import com.pj.bean.Visitor;

/**
 * A plug-in that takes card payments.
 */
public interface PaymentPlugin {

    PaymentResult authorize(String cardNumber, int expMonth, int expYear,
            String cvc, String externalId, Money amount,
            Visitor visitor, Address ship, Address bill);

    PaymentResult capture(PendingPayment pending, Money amount);

    PaymentResult cancelAuthorization(PendingPayment pending);

    PaymentResult refund(ReceivedPayment received, Money amount);

}
