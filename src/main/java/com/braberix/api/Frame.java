/*
 * Holds one protocol message as its code, status, part type and data, and converts it to and from
 * wire parts. prepare cuts the data into parts, each with a header. The receiving side rebuilds a
 * frame from parts using getCode, getStatus, getType and appendData. The Code and Status lookups
 * fall back to Unknown for numbers they lack. After construction only the data can change, through
 * appendData, which replaces the array rather than growing it.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One message between the phone and the card reader. On the wire each part of a frame is a header
 * of code (2 bytes), status (2 bytes), type (1 byte) and data length (2 bytes), followed by the
 * data; numbers are big-endian.
 */
public class Frame {

    /**
     * 2 + 2 + 1 + 2 bytes, for code, status, type and length.
     */
    static final int HEADER_SIZE = 7;

    /**
     * The high byte groups related codes, and most requests sit next to a response whose value is
     * one higher; for example, SaleRequest is 0x0201 and SaleResponse is 0x0202.
     */
    public enum Code {
        Unknown(0x0000),
        InitialisationRequest(0x0101), InitialisationResponse(0x0102),
        SaleRequest(0x0201), SaleResponse(0x0202),
        RefundRequest(0x0203), RefundResponse(0x0204),
        SaleReversalRequest(0x0205), SaleReversalResponse(0x0206),
        RefundReversalRequest(0x0207), RefundReversalResponse(0x0208),
        FinancialInitialisationRequest(0x0209), FinancialInitialisationResponse(0x020A),
        RecoverLostTransactionRequest(0x020B), RecoverLostTransactionResponse(0x020C),
        IdleStateRequest(0x0301), IdleStateResponse(0x0302),
        EventInfoResponse(0x0304),
        SignatureRequiredRequest(0x0305), SignatureRequiredResponse(0x0306),
        SharedSecretChallengeRequest(0x0401), SharedSecretChallengeResponse(0x0402),
        GetLogInfoRequest(0x0501), GetLogInfoResponse(0x0502),
        ResetLogInfoRequest(0x0503), ResetLogInfoResponse(0x0504),
        SetLogLevelRequest(0x0505), SetLogLevelResponse(0x0506),
        CommandRequest(0x0507), CommandResponse(0x0508),
        ConnectRequest(0x0601), ConnectResponse(0x0602),
        SendRequest(0x0603), SendResponse(0x0604),
        ReceiveRequest(0x0605), ReceiveResponse(0x0606),
        DisconnectRequest(0x0607), DisconnectResponse(0x0608),
        PostRequest(0x0609);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Searches all constants in turn; a value that no code has, such as 0x0303, gives Unknown.
         */
        static Code getCode(int value) {
            for (Code code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return Unknown;
        }
    }

    enum Status {
        EFT_SUCCESS(0x0000),
        EFT_PROCESSING_ERROR(0x0001),
        EFT_CONNECT_ERROR(0x0002),
        EFT_SENDING_ERROR(0x0003),
        EFT_RECEIVING_ERROR(0x0004),
        EFT_INVALID_SIGNATURE(0x0005),
        EFT_SHARED_SECRET_INVALID(0x0006),
        /**
         * Unknown is written as 0x9999, so a frame built with the two-argument constructor carries
         * that status on the wire.
         */
        Unknown(0x9999);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * A value that no status has gives Unknown.
         */
        static Status getStatus(int value) {
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return Unknown;
        }
    }

    /**
     * Which part of a frame a wire part is: the whole frame, or its first, a middle or its last part.
     */
    enum Type {
        SingleFrame, FirstFrame, MiddleFrame, LastFrame;

        /**
         * The ordinal is the wire value, so the order of the constants is part of the format: 0
         * single, 1 first, 2 middle, 3 last. prepare writes ordinal() to match. A value outside 0
         * to 3 throws ArrayIndexOutOfBoundsException.
         */
        static Type getType(int value) {
            return values()[value];
        }
    }

    private final Code code;
    private final Status status;
    private final Type type;
    /**
     * Not final because appendData swaps in a longer array when parts are joined.
     */
    private byte[] data;

    /**
     * Used for outgoing frames. The status is Unknown and the type SingleFrame, but prepare
     * ignores the stored type and works out each part's type itself.
     */
    Frame(Code code, byte[] data) {
        this(code, data, Status.Unknown, Type.SingleFrame);
    }

    Frame(Code code, byte[] data, Status status, Type type) {
        this.code = code;
        this.data = data;
        this.status = status;
        this.type = type;
    }

    Code getCode() {
        return code;
    }

    Status getStatus() {
        return status;
    }

    Type getType() {
        return type;
    }

    byte[] getData() {
        return data;
    }

    /**
     * Copies both arrays into a new one, so each append costs the whole length gathered so far;
     * for example, 3 bytes plus 2 gives a new 5-byte array.
     */
    void appendData(byte[] more) {
        byte[] joined = new byte[data.length + more.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(more, 0, joined, data.length, more.length);
        data = joined;
    }

    /**
     * Gives the wire bytes of this frame, cut into parts of at most maxSize bytes each, header
     * included.
     */
    List<byte[]> prepare(int maxSize) {
        // The room left for data once the header is taken; for example, a maxSize of 107 leaves
        // 100.
        final int chunk = maxSize - HEADER_SIZE;
        final List<byte[]> parts = new ArrayList<byte[]>();
        int offset = 0;
        // A do-while loop, so empty data still gives one SingleFrame part made of just the 7-byte
        // header.
        do {
            final int length = Math.min(chunk, data.length - offset);
            final Type partType;
            // With 250 data bytes and a chunk of 100: offset 0 with length 100 is FirstFrame,
            // offset 100 with length 100 is MiddleFrame, and offset 200 with length 50 is
            // LastFrame. With 80 bytes, the first part holds everything and is SingleFrame.
            if (offset == 0) {
                partType = length == data.length ? Type.SingleFrame : Type.FirstFrame;
            } else {
                partType = offset + length == data.length ? Type.LastFrame : Type.MiddleFrame;
            }
            final ByteArrayOutputStream part = new ByteArrayOutputStream(HEADER_SIZE + length);
            // Written in the order that EftProtocolProcessor reads the header back: bytes 0-1
            // code, 2-3 status, 4 type, 5-6 length.
            part.write(Util.intToBinary(code.getValue(), 2), 0, 2);
            part.write(Util.intToBinary(status.getValue(), 2), 0, 2);
            // write(int) keeps only the low byte, so the ordinal goes out as a single byte.
            part.write(partType.ordinal());
            part.write(Util.intToBinary(length, 2), 0, 2);
            part.write(data, offset, length);
            parts.add(part.toByteArray());
            offset += length;
        } while (offset < data.length);
        return parts;
    }
}
