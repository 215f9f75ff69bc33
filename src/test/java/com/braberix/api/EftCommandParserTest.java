/*
 * Tests the byte-level rules with no connection or listener. It covers the layout EftCommandParser
 * writes for a transaction request, and how Frame.prepare cuts a long frame and
 * EftProtocolProcessor joins the parts again. It also checks the HMAC of a challenge answer and
 * the parsing of hand-built initialisation and financial responses. Expected bytes are either read
 * back with DataInputStream or written out literally, so each test shows the field order and the
 * big-endian lengths.
 */
package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The frame rules: building requests, cutting and joining frames, and parsing the reader's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class EftCommandParserTest {

    @Test
    public void transactionRequestIsBuiltFieldByField() throws Exception {
        // sale gives currency 826, amount 1234 and card present "true"; an original id and an
        // operator with an ampersand are added.
        final Map map = EftTestBase.sale("1234");
        map.put("ORIG_TRANS_ID", "TX9");
        map.put("Operator", "Ann & Bo");
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(EftCommandParser.buildTransactionRequest(map)));
        // Read in order: currency as two bytes, amount as a four-byte int, one byte read as 1, the
        // original id after a one-byte length, then the XML after a two-byte length, all
        // big-endian as DataInputStream reads.
        assertEquals(826, in.readUnsignedShort());
        assertEquals(1234, in.readInt());
        assertEquals(1, in.readUnsignedByte());
        final byte[] origId = new byte[in.readUnsignedByte()];
        in.readFully(origId);
        assertEquals("TX9", new String(origId, StandardCharsets.UTF_8));
        final byte[] xml = new byte[in.readUnsignedShort()];
        in.readFully(xml);
        // Nothing follows the XML.
        assertEquals(0, in.available());
        final Map<String, String> fields = Parser.xmlToMap(new String(xml, StandardCharsets.UTF_8));
        assertEquals("FinancialTransactionRequest", fields.get("topLevelElement"));
        assertEquals("Ann & Bo", fields.get("Operator"));
        // The XML holds only the top-level element name and Operator, with the ampersand intact;
        // the other sale fields are not repeated in it.
        assertEquals(2, fields.size());
    }

    @Test
    public void longFrameIsCutAndJoinedIntoOneFrame() {
        final byte[] data = new byte[5000];
        Arrays.fill(data, (byte) 'x');
        // A different last byte lets the comparison show the parts came back whole and in order.
        data[4999] = 'y';
        // 5000 data bytes cut at 2048 give three parts, the first full size; byte 4 of each part
        // holds its frame type.
        final List<byte[]> parts = new Frame(Frame.Code.CommandResponse, data, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).prepare(2048);
        assertEquals(3, parts.size());
        assertEquals(2048, parts.get(0).length);
        assertEquals(Frame.Type.FirstFrame.ordinal(), parts.get(0)[4]);
        assertEquals(Frame.Type.MiddleFrame.ordinal(), parts.get(1)[4]);
        assertEquals(Frame.Type.LastFrame.ordinal(), parts.get(2)[4]);

        final List<Frame> delivered = new ArrayList<Frame>();
        // An EftPostman subclass that collects each frame the processor delivers instead of
        // handling it.
        final EftProtocolProcessor processor = new EftProtocolProcessor(new EftPostman(null) {
            @Override
            void handleIncomingFrame(Frame frame) {
                delivered.add(frame);
            }
        }, StandardCharsets.UTF_8);
        final byte[] wire = CardReaderStandIn.concat(parts.get(0), parts.get(1), parts.get(2));
        // The bytes arrive in reads that do not follow the parts.
        for (int offset = 0; offset < wire.length; offset += 1000) {
            // Each call passes the rest of the wire from offset with a count of at most 1000, so
            // reads split parts and the processor must carry partial parts across calls.
            processor.processRawData(Arrays.copyOfRange(wire, offset, wire.length), Math.min(1000, wire.length - offset));
        }
        // The three parts come out as one frame with the original code, status and whole data.
        assertEquals(1, delivered.size());
        assertEquals(Frame.Code.CommandResponse, delivered.get(0).getCode());
        assertEquals(Frame.Status.EFT_SUCCESS, delivered.get(0).getStatus());
        assertArrayEquals(data, delivered.get(0).getData());
    }

    @Test
    public void challengeAnswerVerifiesOnlyWithTheSameSecret() throws Exception {
        final byte[] challenge = Crypto.getRandomBytes(32);
        // The answer is built from SECRET and a random 32-byte challenge, then parsed back into
        // its Mx and Zx fields.
        final byte[] answer = EftCommandParser.buildSharedSecretChallengeResponse(EftTestBase.SECRET, challenge);
        final Map parsed = EftCommandParser.parseSharedSecretChallengeResponse(new Frame(Frame.Code.SharedSecretChallengeResponse, answer));
        final byte[] mx = (byte[]) parsed.get("Mx_INFO_DATA");
        final byte[] zx = (byte[]) parsed.get("Zx_INFO_DATA");
        // verifyHmac passes only with the same challenge and the same secret; changing either
        // makes it fail.
        assertTrue(Crypto.verifyHmac(challenge, mx, zx, Util.hexToBytes(EftTestBase.SECRET)));
        assertFalse(Crypto.verifyHmac(challenge, mx, zx, Util.hexToBytes("FF112233445566778899AABBCCDDEEFF")));
        assertFalse(Crypto.verifyHmac(Crypto.getRandomBytes(32), mx, zx, Util.hexToBytes(EftTestBase.SECRET)));
    }

    @Test
    public void initialisationResponseIsParsed() {
        final byte[] xml = "<InitResponse><TransactionResultPending>true</TransactionResultPending></InitResponse>".getBytes(StandardCharsets.UTF_8);
        // The two bytes 0x04 0x00 give the buffer size 0x0400 = 1024; then come a ten-byte
        // space-padded serial, five bytes, a 16-byte padded version, and the XML after its
        // two-byte length.
        final byte[] data = CardReaderStandIn.concat(new byte[]{0x04, 0x00}, "SN1       ".getBytes(StandardCharsets.UTF_8),
                new byte[]{1, 2, 3, 4, 5}, "APP     VER 2   ".getBytes(StandardCharsets.UTF_8), new byte[]{0, (byte) xml.length}, xml);
        final Map result = EftCommandParser.parseInitialisationResponse(new Frame(Frame.Code.InitialisationResponse, data));
        assertEquals("1024", result.get("COMM_BUFFER_SIZE"));
        assertEquals("SN1", result.get("SERIAL_NUMBER"));
        // Padding is trimmed from the serial and version, and the five-byte block yields model
        // code "5".
        assertEquals("5", result.get("MODEL_CODE"));
        assertEquals("VER 2", result.get("APPLICATION_VERSION"));
        assertEquals("true", result.get("TransactionResultPending"));
        // StatusCode is in none of the bytes; the parser adds it, the same value connect awaits in
        // EftTestBase.
        assertEquals("39321", result.get("StatusCode"));
    }

    @Test
    public void financialResponseIsParsed() {
        // One status byte 0, the amount 0x00003039 = 12345 in four bytes, the id after a one-byte
        // length of 3, then "MR", an empty customer receipt and 46 bytes of XML, each after a
        // two-byte length.
        final byte[] data = CardReaderStandIn.concat(new byte[]{0, 0, 0, 0x30, 0x39, 3}, "TX1".getBytes(StandardCharsets.UTF_8),
                new byte[]{0, 2}, "MR".getBytes(StandardCharsets.UTF_8), new byte[]{0, 0},
                new byte[]{0, 46}, "<R><StatusMessage>Approved</StatusMessage></R>".getBytes(StandardCharsets.UTF_8));
        final TransactionResult result = new TransactionResult(EftCommandParser.parseFinancialResponse(new Frame(Frame.Code.SaleResponse, data)));
        assertEquals("0", result.getFinancialStatus());
        assertEquals("12345", result.getAuthorisedAmount());
        assertEquals("TX1", result.getTransactionId());
        assertEquals("MR", result.getMerchantReceipt());
        assertEquals("", result.getCustomerReceipt());
        // The status message comes from the XML.
        assertEquals("Approved", result.getStatusMessage());
    }
}
