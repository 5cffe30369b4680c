// Stands in for the com.pj shop platform's OrderQuery, with its orders held in memory.
package com.pj.model;

import com.pj.bean.Order;
import com.pj.bean.Payment;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks orders and payments up.
 */
public class OrderQuery {

    private final Map<Integer, Order> orders = new HashMap<Integer, Order>();
    private final Map<Integer, Payment> payments = new HashMap<Integer, Payment>();

    public void add(Order order, Payment payment) {
        orders.put(order.getId(), order);
        payments.put(payment.getId(), payment);
    }

    public Payment findPaymentById(int id) {
        return payments.get(id);
    }

    public Order findOrderById(int id) {
        return orders.get(id);
    }

    public Order findOrderByPayment(int paymentId) {
        return findOrderById(findPaymentById(paymentId).getOrderId());
    }

}
