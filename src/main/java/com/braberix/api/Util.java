package com.braberix.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between values and the bytes of a frame, and the results the SDK makes itself.
 */
class Util {

    static final byte[] empty = new byte[0];

    /**
     * FINANCIAL_STATUS of the results the SDK makes itself when it has no valid result from the
     * card reader.
     */
    static final String FAILED_STATUS = "3";

    private Util() { }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /**
     * A mutable map holding value under "data".
     */
    static Map simpleDataMap(Object value) {
        final Map map = new HashMap();
        map.put("data", value);
        return map;
    }

    /**
     * The low length bytes of value, big-endian.
     */
    static byte[] intToBinary(int value, int length) {
        final byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * Reads the bytes as an unsigned big-endian number.
     */
    static int binaryToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Packs the decimal digits of value two per byte into length bytes, right-aligned.
     */
    static byte[] longToBcd(long value, int length) {
        final byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            final int low = (int) (value % 10);
            value /= 10;
            final int high = (int) (value % 10);
            value /= 10;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    static byte[] hexToBytes(String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Reads exactly count bytes, and throws IllegalArgumentException when the stream has fewer.
     */
    static byte[] readBytes(InputStream stream, int count) {
        final byte[] bytes = new byte[count];
        try {
            if (stream.read(bytes, 0, count) < count && count > 0) {
                throw new IllegalArgumentException("The frame ended before a field of " + count + " bytes");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return bytes;
    }

    /**
     * Reads a field of length bytes as text: a BINARY number in decimal, or ALPHA text without its
     * padding.
     */
    static String readFromStream(InputStream stream, int length, Formats format) {
        final byte[] bytes = readBytes(stream, length);
        if (format == Formats.BINARY) {
            return String.valueOf(binaryToInt(bytes));
        }
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /**
     * The bytes of a field: a BINARY number in length bytes, or ALPHA text padded with spaces to
     * length bytes (a length of 0 takes the text as it is). Throws NumberFormatException when a
     * BINARY value is not a number.
     */
    static byte[] formatData(Formats format, int length, String value) {
        if (format == Formats.BINARY) {
            return intToBinary(Integer.parseInt(value.trim()), length);
        }
        final byte[] text = value.getBytes(StandardCharsets.UTF_8);
        if (length == 0) {
            return text;
        }
        final byte[] field = new byte[length];
        java.util.Arrays.fill(field, (byte) ' ');
        System.arraycopy(text, 0, field, 0, Math.min(length, text.length));
        return field;
    }

    /**
     * "1" when the card is present ("1" or "true"), otherwise "0".
     */
    static String getSendableCardPresent(String cardPresent) {
        return "1".equals(cardPresent) || "true".equalsIgnoreCase(cardPresent) ? "1" : "0";
    }

    static Map InvalidFinResponse() {
        return failedResult("The card reader sent a financial response that could not be read");
    }

    static Map InvalidSSResult() {
        return failedResult("The card reader could not authenticate this device (shared secret mismatch)");
    }

    static Map tamperedCardReader() {
        return failedResult("The card reader failed to authenticate itself and is ignored");
    }

    private static Map failedResult(String message) {
        final Map map = new HashMap();
        map.put(ParsingRule.FINANCIAL_STATUS.getName(), FAILED_STATUS);
        map.put(XmlTags.StatusMessage.getTag(), message);
        return map;
    }
}
