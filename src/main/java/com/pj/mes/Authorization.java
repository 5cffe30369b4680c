/*
 * Holds one authorization row, filled from gateway reply fields when written and from result-set
 * columns when read back by order external ID.
 */
package com.pj.mes;

import java.util.Date;

/**
 * An authorization.
 */
class Authorization {

    public int id;
    public String orderExternalId;
    public String transactionId;
    public long amount;
    public String errorCode;
    public String authCode;
    public String avsResult;
    public String cvv2Result;
    public String authResponseText;
    public Date creationDate;
    public Date lastUpdatedDate;

}
