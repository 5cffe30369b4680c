/*
 * Drives PaymentPlugin's authorize, capture, cancel and refund against a local HTTPS gateway that
 * is started once for the class, checking each PaymentResult and the rows left in the embedded
 * database. Each test gets a fresh H2 database and plug-in, with payment 1 of order ORDER-1
 * registered. The gateway keeps its transactions for the whole run and answers 201 for any
 * transaction it never approved. For that reason the capture, cancel and refund tests authorize
 * first.
 */
package com.pj.mes;

import com.pj.Example;
import com.pj.bean.Address;
import com.pj.bean.Country;
import com.pj.bean.Money;
import com.pj.bean.Order;
import com.pj.bean.Payment;
import com.pj.bean.PaymentException;
import com.pj.bean.PaymentResult;
import com.pj.bean.PendingPayment;
import com.pj.bean.ReceivedPayment;
import com.pj.bean.Visitor;
import com.pj.model.OrderQuery;

import java.math.BigDecimal;
import java.util.List;

import mes.Gateway;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in's jobs, set up as the example does, against the MES gateway stand-in.
 */
class PaymentPluginTest {

    private static final String VISA = "4111111111111111";

    private static Gateway gateway;
    private final OrderQuery orderQuery = new OrderQuery();
    private JdbcTemplate db;
    private PaymentPlugin plugin;

    @BeforeAll
    static void startGateway() throws Exception {
        gateway = Gateway.start();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        db = Example.database();
        orderQuery.add(new Order(1, "ORDER-1"), new Payment(1, 1));
        plugin = Example.plugin("localhost", orderQuery, db);
    }

    /**
     * The expiry of 12/2099 keeps the gateway's past-expiry decline (054) from firing. The one
     * address serves as both shipping and billing address.
     */
    private PaymentResult authorize(String cardNumber, String country, String zip, String externalId) {
        Address bill = new Address(new Country(country), zip);
        return plugin.authorize(cardNumber, 12, 2099, "123", externalId, money("25"), new Visitor(), bill, bill);
    }

    private PaymentResult authorize() {
        return authorize(VISA, "US", "94105", "ORDER-1");
    }

    private static Money money(String amount) {
        return new Money(new BigDecimal(amount));
    }

    /**
     * Joins the amount and error code of the table's only row, for example "2500 000" for an
     * approved 25, so amounts are expected in hundredths. queryForObject throws unless exactly one
     * row exists, so this suits only tables a test writes once.
     */
    private String row(String table) {
        return db.queryForObject("select amount || ' ' || error_code from " + table, String.class);
    }

    @Test
    void authorizeApproves() {
        PaymentResult result = authorize();
        assertTrue(result.isSuccess());
        assertEquals("Approved", result.getMessage());
        assertEquals(result.attr("transaction_id"),
                db.queryForObject("select transaction_id from mes_authorization", String.class));
        assertEquals("2500 000", row("mes_authorization"));
    }

    @Test
    void captureSettles() {
        authorize();
        PaymentResult result = plugin.capture(new PendingPayment(1), money("20"));
        assertTrue(result.isSuccess());
        assertEquals("2000 000", row("mes_capture"));
    }

    @Test
    void cancelVoids() {
        authorize();
        PaymentResult result = plugin.cancelAuthorization(new PendingPayment(1));
        assertTrue(result.isSuccess());
        assertEquals("000", db.queryForObject("select error_code from mes_void", String.class));
    }

    @Test
    void refundReturnsPartOfTheCapture() {
        authorize();
        plugin.capture(new PendingPayment(1), money("25"));
        PaymentResult result = plugin.refund(new ReceivedPayment(1), money("10.5"));
        assertTrue(result.isSuccess());
        assertEquals("1050 000", row("mes_refund"));
    }

    @Test
    void rejectionsCarryTheirReasons() {
        // With the last digit changed, the number fails the gateway's Luhn check. The gateway then
        // answers 014 before it stores anything, so this comes back as a reject and the next
        // authorize approves a fresh transaction.
        PaymentResult declined = authorize("4111111111111112", "US", "94105", "ORDER-1");
        assertTrue(declined.isReject());
        assertEquals("Invalid card number", declined.getMessage());
        // The void must come before the capture. On a capture the gateway checks the voided flag
        // first and answers 205, whereas a void sent after a capture would get 204.
        authorize();
        plugin.cancelAuthorization(new PendingPayment(1));
        PaymentResult voided = plugin.capture(new PendingPayment(1), money("25"));
        assertTrue(voided.isReject());
        assertEquals("Transaction already voided", voided.getMessage());
    }

    @Test
    void onlyWellFormedUsZipsAreSent() {
        // The gateway gives W for a 9-character ZIP, Z for any other ZIP it is sent and U when
        // none is sent. W, U, U therefore means 94105-1234 goes out as nine characters, and
        // nothing is sent for the 4-digit US code or for the Canadian address.
        authorize(VISA, "US", "94105-1234", "ORDER-1");
        authorize(VISA, "US", "9410", "ORDER-1");
        authorize(VISA, "CA", "94105", "ORDER-1");
        assertEquals(List.of("W", "U", "U"),
                db.queryForList("select avs_result from mes_authorization order by id", String.class));
    }

    @Test
    void failuresBeforeTheGatewayAnswers() throws Exception {
        // This external id makes authorize throw instead of returning a result, and the count
        // shows that no authorization row was written.
        assertThrows(RuntimeException.class, () -> authorize(VISA, "US", "94105", "ORDER-123456"));
        assertEquals(0, db.queryForObject("select count(*) from mes_authorization", Integer.class));
        plugin = Example.plugin("127.0.0.2", orderQuery, db);
        assertThrows(PaymentException.class, this::authorize);
        // A JVM-wide proxy host makes plug-in setup itself throw. Clearing the property in finally
        // keeps later tests in the same JVM unaffected.
        System.setProperty("http.proxyHost", "localhost");
        try {
            assertThrows(RuntimeException.class, () -> Example.plugin("localhost", orderQuery, db));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

}
