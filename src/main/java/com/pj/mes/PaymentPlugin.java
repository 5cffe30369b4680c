/*
 * Sends card authorizations, captures, voids and refunds to a payment gateway as HTTPS form posts,
 * and records each outcome in database tables through named SQL statements. authorize posts the
 * card data and stores an authorization row keyed by the order's external ID. capture,
 * cancelAuthorization and refund look up the order, read that stored row back to reuse its gateway
 * transaction ID, post, and store their own row linked to it. Every post goes through sendRequest,
 * which merges the configured default parameters, parses the ampersand-separated reply and maps
 * its error code to success, error or reject plus a message. Setters must run before
 * afterPropertiesSet, which builds the shared HTTP client from the host.
 */
package com.pj.mes;

import com.pj.bean.Address;
import com.pj.bean.Money;
import com.pj.bean.Order;
import com.pj.bean.Payment;
import com.pj.bean.PaymentException;
import com.pj.bean.PaymentResult;
import com.pj.bean.PendingPayment;
import com.pj.bean.ReceivedPayment;
import com.pj.bean.Visitor;
import com.pj.model.OrderQuery;
import com.pj.plugin.PluginAdapter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.util.StringUtils;

/**
 * MES implementation of a PaymentPlugin.
 */
public class PaymentPlugin extends PluginAdapter
        implements com.pj.plugin.PaymentPlugin, InitializingBean {

    private static final Log log = LogFactory.getLog(PaymentPlugin.class);

    private static final String ID = "mes_payment";

    /**
     * Accepted US postal code shapes are five digits, nine digits, or five and four digits split
     * by any single non-digit character.
     */
    private static final Pattern ZIP_5 = Pattern.compile("^\\d{5}$");
    private static final Pattern ZIP_9 = Pattern.compile("^\\d{9}$");
    private static final Pattern ZIP_DASH_9 = Pattern.compile("^(\\d{5})\\D(\\d{4})$");

    /**
     * Built in afterPropertiesSet with a multithreaded connection manager so one client serves
     * concurrent calls, and fixed to the configured host on port 443.
     */
    private HttpClient httpClient;

    /**
     * Merged into every request; a key the calling method already set wins over its default here.
     */
    private Map<String, String> defaultParams;
    
    private OrderQuery orderQuery;
    /**
     * Loaded from the codes resource and read by message to turn gateway error codes into text.
     */
    private Properties reasonCodes;
    /**
     * Named statements looked up by key (mes.insertAuthorization, mes.findCaptureByOrderExternalId
     * and so on) at each database call.
     */
    private Properties sql;
    
    private String host;
    
    private JdbcTemplate jdbcTemplate;

    public PaymentPlugin() {
        super(ID);
    }

    public void setDefaultParams(Map<String, String> defaultParams) {
        this.defaultParams = defaultParams;
    }

    public void setHost(String host) {
        this.host = host;
    }
    
    public void setOrderQuery(OrderQuery orderQuery) {
        this.orderQuery = orderQuery;
    }
    
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
    
    /**
     * Replaces any earlier statement set, reading the resource in Properties key=value format.
     */
    public void setSqlResource(Resource sqlResource) throws IOException {
        this.sql = new Properties();
        this.sql.load(sqlResource.getInputStream());
    }
    
    public void setCodesResource(Resource codes) throws IOException {
        this.reasonCodes = new Properties();
        this.reasonCodes.load(codes.getInputStream());
    }
    
    /**
     * Spring calls this after all setters, so host must already be set. The proxy comes from JVM
     * system properties; a proxy host without a port fails startup, and a non-numeric port makes
     * parseInt throw.
     */
    public void afterPropertiesSet() throws Exception {
        this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        this.httpClient.getHostConfiguration().setHost(host, 443, "https");
        String proxyHost = System.getProperty("http.proxyHost");
        // A port of 0 stands for the property being absent, which is only an error when a proxy
        // host is given.
        int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "0"));
        if (proxyHost != null && !proxyHost.isEmpty()) {
            if (proxyPort == 0) {
                throw new RuntimeException("http.proxyPort must be set when http.proxyHost is set");
            }
            this.httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
        }
    }

    /**
     * Every parsed reply, accepted or not, is stored as an authorization row before being
     * returned; an exception from the request leaves no row.
     */
    public PaymentResult authorize(String cardNumber, int expMonth, int expYear,
            String cvc, String externalId, Money amount,
            Visitor visitor, Address ship, Address bill) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("transaction_type", "P");
        params.put("card_number", cardNumber);
        // The CVV is optional; without it the parameter is left out of the post entirely.
        if (cvc != null)
            params.put("cvv2", cvc);
        // MMYY form: month padded to two digits plus the year's last two digits, so month 7 with a
        // four-digit year gives "07" followed by that year's final two digits; a two-digit year
        // leaves nothing after the cut.
        params.put("card_exp_date", String.format("%02d%s", expMonth, String.valueOf(expYear).substring(2)));
        params.put("transaction_amount", amount.scale().getAmount().toPlainString());
        // A postal code is sent only for US billing addresses and only when it fits one of the ZIP
        // shapes.
        if ("US".equals(bill.getCountry().getCode())) {
            String zip = bill.getPostalCode();
            if (ZIP_5.matcher(zip).matches() || ZIP_9.matcher(zip).matches()) {
                if (log.isDebugEnabled()) log.debug("Using ZIP: " + zip);
                params.put("cardholder_zip", zip);
            } else {
                // The dashed form is compacted: "12345-6789" gives groups "12345" and "6789", sent
                // as "123456789".
                Matcher matcher = ZIP_DASH_9.matcher(zip);
                if (matcher.matches()) {
                    zip = matcher.group(1) + matcher.group(2);
                    if (log.isDebugEnabled()) log.debug("Using ZIP: " + zip);
                    params.put("cardholder_zip", zip);
                } else {
                    // A malformed ZIP only logs a warning; the authorization still proceeds
                    // without cardholder_zip.
                    log.warn("Malformed ZIP: " + zip);
                }
            }
        }
        // Checked before any request, so an overlong ID sends nothing and stores nothing.
        if (externalId.length() > 11)
            throw new RuntimeException("External ID cannot be greater than 11 characters");
        params.put("reference_number", externalId);
        PaymentResult result = null;
        try {
            // A non-200 reply raises PaymentException inside sendRequest; I/O failures are wrapped
            // into the same type here.
            result = sendRequest("/mes-api/tridentApi", params);
        } catch (IOException x) {
            throw new PaymentException(x);
        }
        
        // Log the authorization
        Authorization auth = new Authorization();
        auth.orderExternalId = externalId;
        // The stored amount is the long from getPence, while the request carried the scaled
        // decimal amount.
        auth.amount = amount.getPence();
        auth.errorCode = result.attr("error_code");
        auth.transactionId = result.attr("transaction_id");
        auth.authCode = result.attr("auth_code");
        auth.avsResult = result.attr("avs_result");
        auth.cvv2Result = result.attr("cvv2_result");
        auth.authResponseText = result.attr("auth_response_text");
        // The transaction_id stored in this row is what capture, cancelAuthorization and refund
        // later send back to the gateway.
        createAuthorization(auth);
        
        return result;
    }

    /**
     * Settles an earlier authorization by walking from payment to order to the stored
     * authorization row, then posts with that row's transaction ID and stores a capture row
     * pointing at the authorization's id.
     */
    public PaymentResult capture(PendingPayment pending, Money amount) {
        // Find the payment
        Payment p = orderQuery.findPaymentById(pending.getPaymentId());
        // Find the order
        Order o = orderQuery.findOrderById(p.getOrderId());
        // Find the authorization
        Authorization auth = findAuthorizationByOrderExternalId(o.getExternalId());
        // Perform the capture request
        Map<String, String> params = new HashMap<String, String>();
        params.put("transaction_type", "S");
        params.put("transaction_amount", amount.scale().getAmount().toPlainString());
        // The gateway identifies what to settle by its own transaction ID, so no card data is
        // resent.
        params.put("transaction_id", auth.transactionId);
        PaymentResult result = null;
        try {
            result = sendRequest("/mes-api/tridentApi", params);
        } catch (IOException x) {
            throw new PaymentException(x);
        }
        
        // Log the capture
        jdbcTemplate.update(sql.getProperty("mes.insertCapture"),
                new Object[]{auth.id, amount.getPence(),
                result.attr("error_code"), result.attr("auth_response_text")});
        
        return result;
    }

    /**
     * Voids the stored authorization for the order behind the pending payment; the void row
     * records the outcome but no amount.
     */
    public PaymentResult cancelAuthorization(PendingPayment pending) {
        // Find the order
        Order o = orderQuery.findOrderByPayment(pending.getPaymentId());
        // Find the authorization
        Authorization auth = findAuthorizationByOrderExternalId(o.getExternalId());
        // Perform the void request
        Map<String, String> params = new HashMap<String, String>();
        params.put("transaction_type", "V");
        params.put("transaction_id", auth.transactionId);
        PaymentResult result = null;
        try {
            result = sendRequest("/mes-api/tridentApi", params);
        } catch (IOException x) {
            throw new PaymentException(x);
        }
        
        // Log the void
        jdbcTemplate.update(sql.getProperty("mes.insertVoid"),
                new Object[]{auth.id, result.attr("error_code"), result.attr("auth_response_text")});
        
        return result;
    }

    /**
     * Refunds against the authorization's transaction ID; the capture row is read only so the
     * refund row can be linked to its id.
     */
    public PaymentResult refund(ReceivedPayment received, Money amount) {
        // Find the order
        Order o = orderQuery.findOrderByPayment(received.getPaymentId());
        // Find the authorization
        Authorization auth = findAuthorizationByOrderExternalId(o.getExternalId());
        // Find the capture
        Capture capture = findCaptureByOrderExternalId(o.getExternalId());
        // Perform the refund request
        Map<String, String> params = new HashMap<String, String>();
        params.put("transaction_type", "U");
        params.put("transaction_amount", amount.scale().getAmount().toPlainString());
        params.put("transaction_id", auth.transactionId);
        PaymentResult result = null;
        try {
            result = sendRequest("/mes-api/tridentApi", params);
        } catch (IOException x) {
            throw new PaymentException(x);
        }
        
        // Log the refund
        jdbcTemplate.update(sql.getProperty("mes.insertRefund"),
                new Object[]{capture.id, amount.getPence(),
                result.attr("error_code"), result.attr("auth_response_text")});
        
        return result;
    }

    /**
     * Maps a gateway code to text: "000" and codes not starting with 0 use the mes.reason.code.
     * prefix with the code intact, while other codes starting with 0 drop that zero and use the
     * trident prefix, so "054" looks up mes.trident.reason.code.54. An unknown code yields null.
     */
    private String message(String responseCode) {
        if (responseCode.equals("000"))
            return reasonCodes.getProperty("mes.reason.code." + responseCode);
        else if (responseCode.startsWith("0"))
            return reasonCodes.getProperty("mes.trident.reason.code." + responseCode.substring(1));
        else
            return reasonCodes.getProperty("mes.reason.code." + responseCode);
    }

    /**
     * Posts the merged parameters to uri on the configured host and classifies the reply by
     * error_code: "000" is success, "999" is error, and any other value is a reject.
     */
    private PaymentResult sendRequest(String uri, Map<String, String> params)
            throws PaymentException, IOException {
        PostMethod method = new PostMethod(uri);
        try {
            for (Map.Entry<String, String> e : params.entrySet())
                method.addParameter(e.getKey(), e.getValue());
            // Defaults are added only for keys the caller left unset, so per-call values override
            // them.
            for (Map.Entry<String, String> e : defaultParams.entrySet()) {
                if (!params.containsKey(e.getKey()))
                    method.addParameter(e.getKey(), e.getValue());
            }
            int responseCode = httpClient.executeMethod(method);
            if (responseCode != 200)
                throw new PaymentException("Bad HTTP response code: " + responseCode);
            String body = method.getResponseBodyAsString();
            Map<String, String> responseParams = responseParams(body);
            PaymentResult result = new PaymentResult();
            result.setAttrs(responseParams);
            String errorCode = responseParams.get("error_code");
            if ("000".equals(errorCode))
                result.setSuccess(true);
            else if ("999".equals(errorCode))
                result.setError(true);
            else
                result.setReject(true);
            result.setMessage(message(errorCode));
            return result;
        } finally {
            // Returns the connection to the shared manager whether the request succeeded or threw.
            method.releaseConnection();
        }
    }

    /**
     * Parses a body like "error_code=000&auth_response_text=Approved" into a map. Each entry
     * splits at its first '=', so values may themselves contain '='. Values are kept without
     * decoding, a repeated key keeps its last value, and an entry without '=' fails the whole
     * response.
     */
    private Map<String, String> responseParams(String body) {
        Map<String, String> params = new HashMap<String, String>();
        String[] entries = StringUtils.delimitedListToStringArray(body, "&");
        for (String e : entries) {
            int idx = e.indexOf('=');
            if (idx == -1)
                throw new RuntimeException("Response entry does not contain an '=' character");
            String key = e.substring(0, idx);
            String value = e.substring(idx + 1);
            params.put(key, value);
        }
        return params;
    }
    
    private void createAuthorization(Authorization auth) {
        // The order of this array must match the placeholder order of the insert statement.
        jdbcTemplate.update(sql.getProperty("mes.insertAuthorization"),
                new Object[] {auth.orderExternalId, auth.transactionId,
                auth.amount, auth.errorCode, auth.authCode, auth.avsResult,
                auth.cvv2Result, auth.authResponseText});
    }
    
    /**
     * Only the first row of the result is used; when there is no row the method returns null.
     */
    private Capture findCaptureByOrderExternalId(String orderExternalId) {
        return (Capture) jdbcTemplate.query(sql.getProperty("mes.findCaptureByOrderExternalId"),
                new Object[] {orderExternalId}, new ResultSetExtractor() {
            public Object extractData(ResultSet rs) throws SQLException {
                if (!rs.next())
                    return null;
                Capture capture = new Capture();
                capture.id = rs.getInt("id");
                capture.authorizationId = rs.getInt("authorization_id");
                capture.amount = rs.getInt("amount");
                capture.errorCode = rs.getString("error_code");
                capture.authResponseText = rs.getString("auth_response_text");
                capture.creationDate = rs.getDate("creation_date");
                capture.lastUpdatedDate = rs.getDate("last_updated_date");
                return capture;
            }
        });
    }
    
    /**
     * Follows the same first-row-or-null rule; the row it returns supplies the transaction ID and
     * id used by later calls.
     */
    private Authorization findAuthorizationByOrderExternalId(String orderExternalId) {
        return (Authorization) jdbcTemplate.query(sql.getProperty("mes.findAuthorizationByOrderExternalId"),
                new Object[] {orderExternalId}, new ResultSetExtractor() {
            public Object extractData(ResultSet rs) throws SQLException {
                if (!rs.next())
                    return null;
                Authorization auth = new Authorization();
                auth.id = rs.getInt("id");
                auth.orderExternalId = rs.getString("order_external_id");
                auth.amount = rs.getInt("amount");
                auth.errorCode = rs.getString("error_code");
                auth.transactionId = rs.getString("transaction_id");
                auth.authCode = rs.getString("auth_code");
                auth.avsResult = rs.getString("avs_result");
                auth.cvv2Result = rs.getString("cvv2_result");
                auth.authResponseText = rs.getString("auth_response_text");
                auth.creationDate = rs.getDate("creation_date");
                auth.lastUpdatedDate = rs.getDate("last_updated_date");
                return auth;
            }
        });
    }

}
