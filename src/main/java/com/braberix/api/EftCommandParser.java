/*
 * Converts EFT frames between raw bytes and maps or value objects, in both directions. Response
 * parsers list ParsingRule entries in wire order and pass them to magicParser, which reads each
 * field in turn from the frame data; an index rule sets the length of the field after it. When the
 * resulting EFT detail field is not blank, its XML is parsed and merged into the same map. Host
 * and shared-secret commands are read by hand from a ByteArrayInputStream in a fixed order.
 * Request builders collect BuildingRule entries for magicBuilder, which writes a computed length
 * prefix before any field that follows an index rule.
 */
package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EftCommandParser {

    /**
     * Every member is static, so no instance is ever created.
     */
    private EftCommandParser() { }

    /**
     * Parse an InitResponse Frame into a managable Map
     *
     * @param frame Frame returned form the device
     * @return Map which contains all necessary info
     */
    public static Map parseInitialisationResponse(Frame frame) {
        // magicParser consumes rules strictly in list order, so this order must match the byte
        // layout of the frame; moving one rule shifts every field read after it.
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        rules.add(ParsingRule.COMM_BUFFER_SIZE);
        rules.add(ParsingRule.SERIAL_NUMBER);
        rules.add(ParsingRule.PUBLIC_KEY_VER);
        rules.add(ParsingRule.EMV_PARAM_VER);
        rules.add(ParsingRule.GENERAL_PARAM_VER);
        rules.add(ParsingRule.MANUFACTURER_CODE);
        rules.add(ParsingRule.MODEL_CODE);
        rules.add(ParsingRule.APPLICATION_NAME);
        rules.add(ParsingRule.APPLICATION_VERSION);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        final Map result = magicParser(rules, frame.getData());

        // magicParser stores an entry under the name of every non-index rule, so the detail data
        // key is present after parsing.
        final String xml = result.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if(Util.isNotBlank(xml)) {
            // putAll lets an XML tag whose key matches a binary field's name overwrite that
            // field's value.
            result.putAll(Parser.xmlToMap(xml));
        }
        // This runs after the XML merge, so this fixed status replaces any StatusCode the XML
        // carried.
        result.put(XmlTags.StatusCode.getTag(), "39321");

        return result;
    }

    public static Map parseIdleResponse(Frame frame) {
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        // The frame holds only a length-prefixed detail block; the result keeps the raw XML under
        // the detail name beside its parsed entries.
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        final Map result = magicParser(rules, frame.getData());

        final String xml = result.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();

        if(Util.isNotBlank(xml)) {
            result.putAll(Parser.xmlToMap(xml));
        }

        return result;
    }

    public static Map parseFinancialResponse(Frame frame) {
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        // Status and amount come first; after them, each length rule sizes the field listed
        // directly after it: transaction id, merchant receipt, customer receipt, then detail data.
        rules.add(ParsingRule.FINANCIAL_STATUS);
        rules.add(ParsingRule.AUTHORISED_AMOUNT);
        rules.add(ParsingRule.TRANSACTION_ID_LENGTH);
        rules.add(ParsingRule.TRANSACTION_ID);
        rules.add(ParsingRule.MERCHANT_RECEIPT_LENGTH);
        rules.add(ParsingRule.MERCHANT_RECEIPT_DATA);
        rules.add(ParsingRule.CUSTOMER_RECEIPT_LENGTH);
        rules.add(ParsingRule.CUSTOMER_RECEIPT_DATA);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        final Map result = magicParser(rules, frame.getData());

        final String xml = result.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();

        if(Util.isNotBlank(xml)) {
            result.putAll(Parser.xmlToMap(xml));
        }

        return result;
    }

    /**
     * Process Host Connect functional command received on Frame f and returns the bureau Device to connect to
     */
    public static Device parseHostConnect(Frame f) {
        final byte[] data = f.getData();
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

        // The layout is a 1-byte address length, the address text, a 2-byte port and a 2-byte
        // timeout; a length byte of 11 reads the next 11 bytes as the address.
        final int remoteAddLength = Util.binaryToInt(Util.readBytes(byteStream, 1));
        final String remoteAdd = Util.readFromStream(byteStream, remoteAddLength, Formats.ALPHA);
        final String remotePort = Util.readFromStream(byteStream, 2, Formats.BINARY);

        // The timeout is multiplied by 1000 before it reaches Device, so a field decoding to 30
        // becomes 30000, and the connection method is always HTTPS whatever the frame holds.
        final int timeout = Util.binaryToInt(Util.readBytes(byteStream, 2));

        final Device bureauDevice = new Device("BureauConnection", remoteAdd, remotePort, ConnectionMethod.HTTPS, timeout * 1000);

        return bureauDevice;
    }

    public static HostData parseHostSend(Frame f) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(f.getData());
        // The layout is a 2-byte timeout, a 2-byte payload length, then that many payload bytes;
        // unlike parseHostConnect, this timeout is passed on without scaling.
        final int timeout = Util.binaryToInt(Util.readBytes(byteStream, 2));
        final int dataLength = Util.binaryToInt(Util.readBytes(byteStream, 2));

        final byte[] data = Util.readBytes(byteStream, dataLength);

        return new HostData(timeout, data);
    }

    public static PostData parseHostPost(Frame f) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(f.getData());


        final String remotePort = Util.readFromStream(byteStream, 2, Formats.BINARY);
        final String secondaryPort = Util.readFromStream(byteStream, 2, Formats.BINARY);

        final int timeout = Util.binaryToInt(Util.readBytes(byteStream, 2));

        // Both address lengths and the payload length come before either address, so all lengths
        // must be read before the variable-length texts that follow.
        final int remoteAddLength = Util.binaryToInt(Util.readBytes(byteStream, 1));
        final int secondaryRemoteAddLength = Util.binaryToInt(Util.readBytes(byteStream, 1));

        final int dataLength = Util.binaryToInt(Util.readBytes(byteStream, 2));

        final String remoteAdd = Util.readFromStream(byteStream, remoteAddLength, Formats.ALPHA);
        final String secondaryRemoteAdd = Util.readFromStream(byteStream, secondaryRemoteAddLength, Formats.ALPHA);

        final byte[] data = Util.readBytes(byteStream, dataLength);

        return new PostData(timeout, remoteAdd, remotePort, secondaryRemoteAdd, secondaryPort, data);
    }

    public static HostData parseHostReceive(Frame f) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(f.getData());

        // The first two bytes are passed to HostData as its data argument without conversion, and
        // the timeout follows them.
        final byte[] dataLength = Util.readBytes(byteStream, 2);
        final int timeout = Util.binaryToInt(Util.readBytes(byteStream, 2));

        return new HostData(timeout, dataLength);
    }

    public static Map parseSignatureRequest(Frame frame) {
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        // A length-prefixed merchant receipt comes before the length-prefixed detail block.
        rules.add(ParsingRule.MERCHANT_RECEIPT_LENGTH);
        rules.add(ParsingRule.MERCHANT_RECEIPT_DATA);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        final Map result = magicParser(rules, frame.getData());
        final String xml = result.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();

        if(Util.isNotBlank(xml)) {
            result.putAll(Parser.xmlToMap(xml));
        }

        return result;
    }

    public static String parseLogResponse(Frame frame) {
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        rules.add(ParsingRule.LOGGING_INFO_LENGTH);
        rules.add(ParsingRule.LOGGING_INFO);

        final Map logs = magicParser(rules, frame.getData());

        // Only the logging text is returned; the map exists just to drive magicParser.
        return logs.get(ParsingRule.LOGGING_INFO.getName()).toString();
    }

    public static Map parseEventInfoResponse(Frame frame) {
        List<ParsingRule> rules = new ArrayList<ParsingRule>();
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        final Map result = magicParser(rules, frame.getData());
        final String xml = result.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if(Util.isNotBlank(xml)) {
            result.putAll(Parser.xmlToMap(xml));
        }
        // The status is taken from the frame itself, unlike the fixed value in
        // parseInitialisationResponse, and it overwrites any StatusCode from the XML.
        result.put(XmlTags.StatusCode.getTag(), String.valueOf(frame.getStatus().getValue()));

        return result;
    }

    public static byte[] parseSharedSecretChallengeRequest(Frame frame) {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(frame.getData());
        // The width of the length field comes from RANDOM_NUMBER_LENGTH, the same width
        // buildSharedSecretChallengeRequest writes.
        final int length = Util.binaryToInt(Util.readBytes(byteStream, ParsingRule.RANDOM_NUMBER_LENGTH.getLength()));

        return Util.readBytes(byteStream, length);
    }

    public static Map parseSharedSecretChallengeResponse(Frame frame) {
        final Map map = new HashMap();
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(frame.getData());

        // Mx and then Zx are each read as a length field followed by that many bytes, and they are
        // stored as raw byte arrays rather than strings; buildSharedSecretChallengeResponse writes
        // the same order with 2-byte lengths.
        final int mxLength = Util.binaryToInt(Util.readBytes(byteStream, ParsingRule.Mx_INFO_LENGTH.getLength()));
        final byte[] mxData = Util.readBytes(byteStream, mxLength);

        final int zxLength = Util.binaryToInt(Util.readBytes(byteStream, ParsingRule.Zx_INFO_LENGTH.getLength()));
        final byte[] zxData = Util.readBytes(byteStream, zxLength);

        map.put(ParsingRule.Mx_INFO_DATA.getName(), mxData);
        map.put(ParsingRule.Zx_INFO_DATA.getName(), zxData);

        return map;
    }

    /**
     * Converts a received raw message into a map keyed by the rule names.
     * An index rule gives the length of the rule that follows it.
     */
    public static Map<String, Object> magicParser(List<ParsingRule> rules, byte[] data) {
        final Map<String, Object> result = new HashMap<String, Object>();
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        // tempIndex holds the length read by the most recent index rule until the next non-index
        // rule uses it.
        int tempIndex = 0;
        for(ParsingRule rule : rules) {
            if(rule.isIndex()) {
                tempIndex = Util.binaryToInt(Util.readBytes(byteStream, rule.getLength()));
            } else {
                String name = rule.getName();
                int length = rule.getLength();

                // A zero index falls back to the rule's own length, and the index is cleared after
                // one use. For example, an index that reads 12 makes only the next field 12 bytes
                // long, while an index that reads 0 leaves that field at its default length.
                if(tempIndex != 0) {
                    length = tempIndex;
                    tempIndex = 0;
                }

                String value = Util.readFromStream(byteStream, length, rule.getFormat());
                result.put(name, value);
            }
        }
        return result;
    }

    public static byte[] magicBuilder(List<BuildingRule> rules) {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();

        // An index rule is not written when it is met; it is remembered and written just before
        // the next non-index field, once that field's encoded size is known.
        ParsingRule expectedIndex = null;
        for(BuildingRule buildingRule : rules) {
            // A rule with null data encodes as an empty array, so a pending index before it is
            // written as 0.
            byte[] data = Util.empty;
            if(buildingRule.getRule().isIndex()) {
                expectedIndex = buildingRule.getRule();
            } else {
                if(buildingRule.getData() != null) {
                    data = Util.formatData(buildingRule.getRule().getFormat(), buildingRule.getRule().getLength(), buildingRule.getData().toString());
                }
                try {
                    if(expectedIndex != null) {
                        // The prefix encodes the formatted data length; a 150-byte XML block gets
                        // an index holding "150", in the index rule's format and width, followed
                        // by the 150 bytes.
                        byte[] indexData = Util.formatData(expectedIndex.getFormat(), expectedIndex.getLength(), String.valueOf(data.length));
                        result.write(indexData);
                        expectedIndex = null;
                    }
                    result.write(data);
                } catch (IOException e) {
                    Logger.Log("Error in magicBuilder " + e.getMessage());
                }
            }

        }

        // An index rule at the end of the list has no field after it, so it is never written.
        return result.toByteArray();
    }

    /**
     * Build Transaction financial command data.
     * The remaining entries of the map are sent as XML.
     */
    public static byte[] buildTransactionRequest(Map map) {
        final List<BuildingRule> rules = new ArrayList<BuildingRule>();

        // map.remove takes these keys out of the caller's map, which keeps them out of the XML
        // built below and leaves the caller's map changed.
        rules.add(new BuildingRule(ParsingRule.CURRENCY_CODE, map.remove(ParsingRule.CURRENCY_CODE.getName()), true));
        rules.add(new BuildingRule(ParsingRule.TRANS_AMOUNT, map.remove(ParsingRule.TRANS_AMOUNT.getName()), true));

        rules.add(new BuildingRule(ParsingRule.CARD_PRESENT, Util.getSendableCardPresent((String) map.remove(ParsingRule.CARD_PRESENT.getName())), true));
        // Index rules carry no data; their value is the size of the original transaction id, which
        // is 0 when the map had none.
        rules.add(new BuildingRule(ParsingRule.ORIG_TRANS_ID_LENGTH, null, true));
        rules.add(new BuildingRule(ParsingRule.ORIG_TRANS_ID, map.remove(ParsingRule.ORIG_TRANS_ID.getName()), true));

        rules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));
        // This must come after every remove above, because whatever is left in the map becomes the
        // XML body.
        final String xml = Parser.mapToXML("FinancialTransactionRequest", map);
        rules.add(new BuildingRule(ParsingRule.XML_DATA, xml, false));

        return magicBuilder(rules);
    }

    /**
     * Cancel Financial Command
     */
    public static byte[] buildIdleStateRequest() {
        // An empty rule list yields a zero-length array, so this request carries no data.
        return magicBuilder(new ArrayList<BuildingRule>());
    }

    public static byte[] buildSharedSecretChallengeResponse(String ss, byte[] randomNumber) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        final byte[] ssByte = Util.hexToBytes(ss);
        try {
            // Crypto.hmac derives mx and zx from the hex-decoded shared secret and the random
            // number; each is written as a 2-byte length followed by its bytes.
            final Crypto.SecretHolder secretHolder = Crypto.hmac(ssByte, randomNumber);
            //Write Mx to the stream
            final int mxLength = secretHolder.mx.length;
            final int zxLength = secretHolder.zx.length;

            output.write(Util.intToBinary(mxLength, 2));
            output.write(secretHolder.mx);

            //Write Zx to the stream
            output.write(Util.intToBinary(zxLength, 2));
            output.write(secretHolder.zx);
        } catch (Exception e) {
            // On failure, the bytes written before the error are returned, which may be none.
            Logger.Log("Unable to create secretChallenge " + e.getMessage());
        }

        return output.toByteArray();
    }

    public static byte[] buildSharedSecretChallengeRequest(byte[] randomNumber) {
        final List<BuildingRule> rules = new ArrayList<BuildingRule>();

        rules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));
        final String xml = Parser.mapToXML("SharedSecretRequest", new HashMap());
        rules.add(new BuildingRule(ParsingRule.XML_DATA, xml, false));

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The layout is the random-number length, the random bytes, then a length-prefixed
            // SharedSecretRequest XML built from an empty map.
            output.write(Util.intToBinary(randomNumber.length, ParsingRule.RANDOM_NUMBER_LENGTH.getLength()));
            output.write(randomNumber);
            output.write(magicBuilder(rules));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return output.toByteArray();
    }

    /*
     * Constructs message used in InitRequest command:
     * a 7 byte BCD timestamp, followed by the InitRequest XML
     * [ComBufSize, SDKName, SDKVersion, PostEnabled] when a version is given
     */
    public static byte[] buildInitRequest(String version, String bufferSize, boolean supportPost) {
        String timeStamp;
        final List<BuildingRule> rules = new ArrayList<BuildingRule>();
        // A blank version leaves the rule list empty, so the message is only the 7-byte timestamp.
        if(Util.isNotBlank(version)){
            String init_xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<InitRequest>"
                + "<ComBufSize>{0}</ComBufSize>"
                + "<SDKName>android</SDKName>"
                + "<SDKVersion>v{1}</SDKVersion>"
                + "{2}"
                + "</InitRequest>";
            // The placeholder for PostEnabled becomes either the PostEnabled element or an empty
            // string, so the tag appears only when supportPost is true.
            String xml_string = MessageFormat.format(init_xml, bufferSize, version, (supportPost ? "<PostEnabled>1</PostEnabled>" : ""));

            Logger.Log(LogLevel.Debug, "xml_string: " + xml_string);

            rules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));
            rules.add(new BuildingRule(ParsingRule.XML_DATA, xml_string, false));
        }
        // The timestamp is hard coded to 7 bytes (BCD)
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // Only the first 7 bytes of the BCD result are written.
            output.write(Util.longToBcd(Long.parseLong(timeStamp), 7), 0, 7);
            output.write(magicBuilder(rules));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }
}
