// Stands in for the Merchant e-Solutions (MES) Trident API: answers P, S, V and U requests, state in memory.
package mes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * MES gateway stand-in served on https://127.0.0.1:443/mes-api/tridentApi.
 */
public class Gateway {

    /** An approved authorization and what has been done with it. */
    private static class Transaction {
        BigDecimal authorized;
        BigDecimal settled;
        BigDecimal refunded = BigDecimal.ZERO;
        boolean voided;
    }

    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
    private final Random random = new Random();
    private HttpsServer server;

    public static Gateway start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File("stubs/gateway.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        Gateway gateway = new Gateway();
        gateway.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        gateway.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        gateway.server.createContext("/mes-api/tridentApi", gateway::handle);
        gateway.server.start();
        return gateway;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("transaction_id", form.getOrDefault("transaction_id", ""));
        String errorCode = process(form, answer);
        answer.put("error_code", errorCode);
        answer.put("auth_response_text", "000".equals(errorCode) ? "Approved" : "Declined " + errorCode);
        StringBuilder response = new StringBuilder();
        for (Map.Entry<String, String> e : answer.entrySet())
            response.append('&').append(e.getKey()).append('=').append(e.getValue());
        byte[] bytes = response.substring(1).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String process(Map<String, String> form, Map<String, String> answer) {
        if (!form.containsKey("profile_id") || !form.containsKey("profile_key"))
            return "101";
        String type = form.getOrDefault("transaction_type", "");
        boolean hasAmount = form.containsKey("transaction_amount");
        // Every type but P names a transaction, and every type but V an amount
        if (!type.equals("P") && !form.containsKey("transaction_id") || !type.equals("V") && !hasAmount)
            return "102";
        BigDecimal amount = hasAmount ? new BigDecimal(form.get("transaction_amount")) : null;
        Transaction t = transactions.get(form.get("transaction_id"));
        if (!type.equals("P") && t == null)
            return "201";
        switch (type) {
        case "P":
            String cardNumber = form.get("card_number");
            String expiry = form.get("card_exp_date");
            if (cardNumber == null || expiry == null)
                return "102";
            String zip = form.get("cardholder_zip");
            answer.put("avs_result", zip == null ? "U" : zip.length() == 9 ? "W" : "Z");
            answer.put("cvv2_result", form.containsKey("cvv2") ? "M" : "P");
            answer.put("transaction_id", UUID.randomUUID().toString().replace("-", ""));
            YearMonth expires = YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)),
                    Integer.parseInt(expiry.substring(0, 2)));
            if (!luhn(cardNumber)) return "014";
            if (expires.isBefore(YearMonth.now())) return "054";
            answer.put("auth_code", String.format("%06d", random.nextInt(1000000)));
            t = new Transaction();
            t.authorized = amount;
            transactions.put(answer.get("transaction_id"), t);
            return "000";
        case "S":
            if (t.voided) return "205";
            if (t.settled != null) return "204";
            if (amount.compareTo(t.authorized) > 0) return "202";
            t.settled = amount;
            return "000";
        case "V":
            if (t.settled != null) return "204";
            if (t.voided) return "205";
            t.voided = true;
            return "000";
        case "U":
            if (t.settled == null) return "207";
            if (amount.compareTo(t.settled.subtract(t.refunded)) > 0) return "212";
            t.refunded = t.refunded.add(amount);
            return "000";
        default:
            return "102";
        }
    }

    private static boolean luhn(String cardNumber) {
        int sum = 0;
        for (int i = 0; i < cardNumber.length(); i++) {
            int digit = Character.digit(cardNumber.charAt(cardNumber.length() - 1 - i), 10);
            if (digit < 0)
                return false;
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit * 2 / 10;
        }
        return !cardNumber.isEmpty() && sum % 10 == 0;
    }

}
