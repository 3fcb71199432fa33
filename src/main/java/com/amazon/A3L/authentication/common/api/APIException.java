/*
 * Checked exception that carries a Status pairing a numeric status code with a message.
 * Constructors take the message directly, look it up from the code through A3LSignInStatusCodes,
 * or accept a ready Status; the cause-taking variants chain to those and attach the cause with
 * initCause afterwards. getMessage gives the runtime class name followed directly by the code,
 * e.g. code 7 yields "com.amazon.A3L.authentication.common.api.APIException7".
 */
package com.amazon.A3L.authentication.common.api;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;

public class APIException extends Exception {

    private final Status mStatus;

    public APIException(int statusCode, String statusMessage) {
        this.mStatus = new Status(statusCode, statusMessage);
    }

    public APIException(int statusCode, String statusMessage, Throwable cause) {
        this(statusCode, statusMessage);
        this.initCause(cause);
    }

    public APIException(int statusCode) {
        this.mStatus = new Status(statusCode, A3LSignInStatusCodes.getStatusCodeString(statusCode));
    }

    public APIException(int statusCode, Throwable cause) {
        this(statusCode);
        this.initCause(cause);
    }

    public APIException(Status status) {
        this.mStatus = status;
    }

    public Status getMStatus() {
        return mStatus;
    }

    @Override
    public String getMessage() {
        return getClass().getName()+this.mStatus.getStatusCode();
    }

    public int getStatusCode() {
        return this.mStatus.getStatusCode();
    }

    public String getStatusMessage() {
        return this.mStatus.getStatusMessage();
    }
}
