package com.braberix.api;

/**
 * The fields of the frames' data. A field of length 0 takes its length from the index field
 * before it; an index field holds the length of the field that follows it.
 */
enum ParsingRule {
    // Transaction request
    CURRENCY_CODE(2, Formats.BINARY, false),
    TRANS_AMOUNT(4, Formats.BINARY, false),
    CARD_PRESENT(1, Formats.BINARY, false),
    ORIG_TRANS_ID_LENGTH(1, Formats.BINARY, true),
    ORIG_TRANS_ID(0, Formats.ALPHA, false),
    XML_DATA_LENGTH(2, Formats.BINARY, true),
    XML_DATA(0, Formats.ALPHA, false),
    // Initialisation response
    COMM_BUFFER_SIZE(2, Formats.BINARY, false),
    SERIAL_NUMBER(10, Formats.ALPHA, false),
    PUBLIC_KEY_VER(1, Formats.BINARY, false),
    EMV_PARAM_VER(1, Formats.BINARY, false),
    GENERAL_PARAM_VER(1, Formats.BINARY, false),
    MANUFACTURER_CODE(1, Formats.BINARY, false),
    MODEL_CODE(1, Formats.BINARY, false),
    APPLICATION_NAME(8, Formats.ALPHA, false),
    APPLICATION_VERSION(8, Formats.ALPHA, false),
    // Financial response
    FINANCIAL_STATUS(1, Formats.BINARY, false),
    AUTHORISED_AMOUNT(4, Formats.BINARY, false),
    TRANSACTION_ID_LENGTH(1, Formats.BINARY, true),
    TRANSACTION_ID(0, Formats.ALPHA, false),
    MERCHANT_RECEIPT_LENGTH(2, Formats.BINARY, true),
    MERCHANT_RECEIPT_DATA(0, Formats.ALPHA, false),
    CUSTOMER_RECEIPT_LENGTH(2, Formats.BINARY, true),
    CUSTOMER_RECEIPT_DATA(0, Formats.ALPHA, false),
    // Detail XML of many responses
    EFT_DETAIL_DATA_LENGTH(2, Formats.BINARY, true),
    EFT_DETAIL_DATA(0, Formats.ALPHA, false),
    // Log information
    LOGGING_INFO_LENGTH(2, Formats.BINARY, true),
    LOGGING_INFO(0, Formats.ALPHA, false),
    // Shared secret challenge
    RANDOM_NUMBER_LENGTH(2, Formats.BINARY, true),
    Mx_INFO_LENGTH(2, Formats.BINARY, true),
    Mx_INFO_DATA(0, Formats.BINARY, false),
    Zx_INFO_LENGTH(2, Formats.BINARY, true),
    Zx_INFO_DATA(0, Formats.BINARY, false);

    private final int length;
    private final Formats format;
    private final boolean index;

    ParsingRule(int length, Formats format, boolean index) {
        this.length = length;
        this.format = format;
        this.index = index;
    }

    /**
     * The key of the field in a parsed or building map.
     */
    String getName() {
        return name();
    }

    int getLength() {
        return length;
    }

    Formats getFormat() {
        return format;
    }

    boolean isIndex() {
        return index;
    }
}
