/*
 * Stand-in for com.amazon.A3L.authentication.common.api.Status of the A3L sign-in SDK (not
 * served): the code and message an APIException carries.
 */
package com.amazon.A3L.authentication.common.api;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
