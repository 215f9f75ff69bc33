/*
 * Presents the key/value map of a finished transaction through named getters, turning missing keys
 * into empty strings.
 */
package com.braberix.api;

import java.util.Map;

/**
 * The result of a financial transaction, as the card reader reported it. A FINANCIAL_STATUS of "0"
 * means authorised.
 */
public class TransactionResult {

    private final Map<String, String> result;

    /**
     * The map is kept as given, not copied, so later changes to it show in the getters.
     */
    TransactionResult(Map result) {
        this.result = result;
    }

    public String getFinancialStatus() {
        return get(ParsingRule.FINANCIAL_STATUS.getName());
    }

    public String getAuthorisedAmount() {
        return get(ParsingRule.AUTHORISED_AMOUNT.getName());
    }

    public String getTransactionId() {
        return get(ParsingRule.TRANSACTION_ID.getName());
    }

    public String getMerchantReceipt() {
        return get(ParsingRule.MERCHANT_RECEIPT_DATA.getName());
    }

    public String getCustomerReceipt() {
        return get(ParsingRule.CUSTOMER_RECEIPT_DATA.getName());
    }

    public String getStatusMessage() {
        return get(XmlTags.StatusMessage.getTag());
    }

    private String get(String key) {
        // A missing key gives an empty string, but a key that is present with a null value gives
        // the text "null".
        return result.containsKey(key) ? String.valueOf(result.get(key)) : "";
    }

    @Override
    public String toString() {
        return "TransactionResult" + result;
    }
}
