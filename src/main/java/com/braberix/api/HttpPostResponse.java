/*
 * Holds what readResponse took from one HTTP answer: the numeric status, its reason phrase, and
 * the body bytes, which are empty when no body came.
 */
package com.braberix.api;

/**
 * The status line and body of an HTTP answer.
 */
class HttpPostResponse {

    private final int responseCode;
    private final String responseMessage;
    private final byte[] responseData;

    HttpPostResponse(int responseCode, String responseMessage, byte[] responseData) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    int getResponseCode() {
        return responseCode;
    }

    String getResponseMessage() {
        return responseMessage;
    }

    byte[] getResponseData() {
        return responseData;
    }
}
