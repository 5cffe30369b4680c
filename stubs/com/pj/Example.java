// Stands in for the com.pj shop platform: sets the MES plug-in up and runs its four jobs as the host would.
package com.pj;

import com.pj.bean.Address;
import com.pj.bean.Country;
import com.pj.bean.Money;
import com.pj.bean.Order;
import com.pj.bean.Payment;
import com.pj.bean.PaymentResult;
import com.pj.bean.PendingPayment;
import com.pj.bean.ReceivedPayment;
import com.pj.bean.Visitor;
import com.pj.mes.PaymentPlugin;
import com.pj.model.OrderQuery;

import java.math.BigDecimal;
import java.util.Map;

import mes.Gateway;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Runs the MES plug-in's jobs; takes card number, expiry month and year, CVV, ZIP, amount, refund amount.
 */
public class Example {

    public static JdbcTemplate database() {
        System.setProperty("javax.net.ssl.trustStore", "stubs/gateway.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return new JdbcTemplate(new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                .addScript("com/pj/mes/schema.sql").build());
    }

    public static PaymentPlugin plugin(String host, OrderQuery orderQuery, JdbcTemplate jdbcTemplate)
            throws Exception {
        PaymentPlugin plugin = new PaymentPlugin();
        plugin.setHost(host);
        plugin.setDefaultParams(Map.of("profile_id", "94100000000000000001", "profile_key", "stand-in"));
        plugin.setOrderQuery(orderQuery);
        plugin.setJdbcTemplate(jdbcTemplate);
        plugin.setSqlResource(new ClassPathResource("com/pj/mes/sql.properties"));
        plugin.setCodesResource(new ClassPathResource("com/pj/mes/codes.properties"));
        plugin.afterPropertiesSet();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        JdbcTemplate jdbcTemplate = database();
        Gateway gateway = Gateway.start();
        try {
            OrderQuery orderQuery = new OrderQuery();
            orderQuery.add(new Order(1, "ORDER-1"), new Payment(1, 1));
            orderQuery.add(new Order(2, "ORDER-2"), new Payment(2, 2));
            PaymentPlugin plugin = plugin("localhost", orderQuery, jdbcTemplate);
            Address bill = new Address(new Country("US"), args[4]);
            Money amount = new Money(new BigDecimal(args[5]));
            int month = Integer.parseInt(args[1]);
            int year = Integer.parseInt(args[2]);
            print("authorize", plugin.authorize(args[0], month, year, args[3], "ORDER-1", amount,
                    new Visitor(), bill, bill));
            print("capture", plugin.capture(new PendingPayment(1), amount));
            print("refund", plugin.refund(new ReceivedPayment(1), new Money(new BigDecimal(args[6]))));
            print("authorize", plugin.authorize(args[0], month, year, args[3], "ORDER-2", amount,
                    new Visitor(), bill, bill));
            print("cancel", plugin.cancelAuthorization(new PendingPayment(2)));
            for (String table : new String[] {"mes_authorization", "mes_capture", "mes_void", "mes_refund"}) {
                System.out.println(table + ":");
                for (Map<String, Object> row : jdbcTemplate.queryForList("select * from " + table))
                    System.out.println("  " + row);
            }
        } finally {
            gateway.stop();
        }
    }

    private static void print(String job, PaymentResult result) {
        String outcome = result.isSuccess() ? "success" : result.isReject() ? "reject" : "error";
        System.out.println(job + ": " + outcome + ", " + result.getMessage()
                + ", transaction " + result.attr("transaction_id"));
    }

}
