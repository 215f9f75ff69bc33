package com.braberix.api;

import java.util.Map;

/**
 * The card reader asks the merchant to check the customer's signature on this receipt.
 */
public class SignatureRequest {

    private final String merchantReceipt;

    SignatureRequest(Map<String, String> request) {
        this.merchantReceipt = request.containsKey(ParsingRule.MERCHANT_RECEIPT_DATA.getName()) ? request.get(ParsingRule.MERCHANT_RECEIPT_DATA.getName()) : "";
    }

    public String getMerchantReceipt() {
        return merchantReceipt;
    }
}
