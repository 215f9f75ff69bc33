/*
 * Reads a status report map once into three fixed values. A missing code or message becomes an
 * empty string.
 */
package com.braberix.api;

import java.util.Map;

/**
 * The card reader's current status: its code, its message and whether the transaction may be
 * cancelled now.
 */
public class StatusInfo {

    private final String statusCode;
    private final String statusMessage;
    private final boolean cancelAllowed;

    StatusInfo(Map<String, String> status) {
        this.statusCode = status.containsKey(XmlTags.StatusCode.getTag()) ? status.get(XmlTags.StatusCode.getTag()) : "";
        this.statusMessage = status.containsKey(XmlTags.StatusMessage.getTag()) ? status.get(XmlTags.StatusMessage.getTag()) : "";
        // parseBoolean gives true only for "true" in any letter case, so a missing tag, null or
        // "1" all mean that cancelling is not allowed.
        this.cancelAllowed = Boolean.parseBoolean(status.get(XmlTags.CancelAllowed.getTag()));
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isCancelAllowed() {
        return cancelAllowed;
    }

    @Override
    public String toString() {
        return "StatusInfo{statusCode='" + statusCode + "', statusMessage='" + statusMessage + "', cancelAllowed=" + cancelAllowed + '}';
    }
}
