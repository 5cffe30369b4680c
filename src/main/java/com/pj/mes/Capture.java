/*
 * Holds one capture row, read back from the database so a refund can link to it.
 */
package com.pj.mes;

import java.util.Date;

/**
 * A capture.
 */
class Capture {

    public int id;
    public int authorizationId;
    public long amount;
    public String errorCode;
    public String authResponseText;
    public Date creationDate;
    public Date lastUpdatedDate;

}
