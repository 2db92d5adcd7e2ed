package app.eft;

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

/**
 * Static methods to parse/build messages from/for card reader.
 */
class MessageFactory {
    // Builders

    /**
     * Builds an empty message
     *
     * @return the raw info
     */
    public static byte[] buildEmptyMessage() {
        // An empty list gives a zero-length array, since encodeElements writes bytes only for the
        // elements it is given.
        return encodeElements(new ArrayList<TypedValue>());
    }

    /**
     * Builds the InitRequest message
     *
     * @return the raw info
     */
    public static byte[] buildInitRequest(String appVersion, String bufferSize, boolean usePostCommand) {
        List<TypedValue> data = new ArrayList<>();
        // When appVersion is empty the XML pair is left out, and the message is only the 7-byte
        // timestamp.
        if (ByteUtils.isNotEmpty(appVersion)) {
            String xml = MessageFormat.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                            "<InitRequest><ComBufSize>{0}</ComBufSize><SDKName>android</SDKName>" +
                            "<SDKVersion>v{1}</SDKVersion>{2}</InitRequest>",
                    bufferSize,
                    appVersion,
                    usePostCommand ? "<PostEnabled>1</PostEnabled>" : "");
            SdkLog.log(LogLevel.Debug, "xml_string: " + xml);
            // The length marker must come right before the XML, because encodeElements writes it
            // as the byte count of the element that follows.
            data.add(new TypedValue(ParamField.XML_DATA_LENGTH, null, true));
            data.add(new TypedValue(ParamField.XML_DATA, xml, false));
        }

        // The 14 digits are sent as one number. Any such value is below 10^14, which fits in the 7
        // bytes written (2^56 is about 7.2×10^16).
        String strDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        ByteArrayOutputStream build = new ByteArrayOutputStream();

        try {
            build.write(ByteUtils.toBytes(Long.parseLong(strDate), 7), 0, 7);
            build.write(encodeElements(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return build.toByteArray();
    }

    /**
     * Builds the SharedSecretRequest message
     *
     * @param randomNumber random number (will be encoded with length prefix)
     * @return the raw info
     */
    public static byte[] buildSharedSecretRequest(byte[] randomNumber) {
        List<TypedValue> data = new ArrayList<>();
        data.add(new TypedValue(ParamField.XML_DATA_LENGTH, null, true));

        String xml = XmlUtil.buildXml("SharedSecretRequest", new HashMap<String, Object>());
        data.add(new TypedValue(ParamField.XML_DATA, xml, false));

        ByteArrayOutputStream build = new ByteArrayOutputStream();

        try {
            // The prefix width comes from RANDOM_NUMBER_LENGTH, the same width parseRandomNumber
            // reads, so both sides stay in step. The random bytes come next, then the XML.
            build.write(ByteUtils.toBytes(randomNumber.length, ParamField.RANDOM_NUMBER_LENGTH.getLength()));
            build.write(randomNumber);
            build.write(encodeElements(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return build.toByteArray();
    }

    /**
     * Builds the SecretChallenge message
     *
     * @param secretKey key as a hex string
     * @param data      data to encrypt
     * @return the raw info
     */
    public static byte[] buildSecretChallenge(String secretKey, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] realKey = ByteUtils.hexToBytes(secretKey);

        try {
            // Layout is a 2-byte length, the code, a 2-byte length, then the signature. For example,
            // parts of 16 and 32 bytes give 2+16+2+32 = 52 bytes.
            Checksum.CryptoResult cryptResult = Checksum.encrypt(realKey, data);

            int codeLength = cryptResult.code.length;
            int sigLength = cryptResult.signature.length;

            out.write(ByteUtils.toBytes(codeLength, 2));
            out.write(cryptResult.code);
            out.write(ByteUtils.toBytes(sigLength, 2));
            out.write(cryptResult.signature);
        } catch (Exception x) {
            SdkLog.debug("Unable to create secretChallenge " + x.getMessage());
        }

        return out.toByteArray();
    }

    /**
     * Builds the FinancialTransactionRequest message
     *
     * @param parameters parameters to include in command
     * @return the raw info
     */
    public static byte[] buildFinancialTransactionRequest(Map parameters) {
        List<TypedValue> data = new ArrayList<>();

        // remove() takes each fixed field out of the caller's map, so the field is not repeated in
        // the XML built from what remains. The caller's map is changed too.
        data.add(new TypedValue(ParamField.CURRENCY_CODE, parameters.remove(ParamField.CURRENCY_CODE.getName()), true));

        data.add(new TypedValue(ParamField.TRANS_AMOUNT, parameters.remove(ParamField.TRANS_AMOUNT.getName()), true));

        // CARD_PRESENT must be a String here; it is converted to BCD before encoding.
        data.add(new TypedValue(ParamField.CARD_PRESENT, ByteUtils.toBcd((String) parameters.remove(ParamField.CARD_PRESENT
                .getName())), true));

        // This length marker gets the encoded size of ORIG_TRANS_ID, which is 0 when that value is
        // absent.
        data.add(new TypedValue(ParamField.ORIG_TRANS_ID_LENGTH, null, true));

        data.add(new TypedValue(ParamField.ORIG_TRANS_ID, parameters.remove(ParamField.ORIG_TRANS_ID.getName()), true));

        data.add(new TypedValue(ParamField.XML_DATA_LENGTH, null, true));

        // The XML is built only after the removals above, so it carries just the remaining
        // parameters.
        String xml = XmlUtil.buildXml("FinancialTransactionRequest", parameters);

        data.add(new TypedValue(ParamField.XML_DATA, xml, false));

        return encodeElements(data);
    }

    /**
     * Encodes a batch of fields to bytes
     *
     * @param values values to send
     * @return the encoded message contents
     */
    public static byte[] encodeElements(List<TypedValue> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ParamField varLengthField = null; // will be not null when we have to encode the actual length of the next value

        // A variable-length type writes nothing itself. It is remembered and written just before
        // the next element as that element's byte count, using its own type and width.
        for (TypedValue value : values) {
            byte[] content = ByteUtils.EMPTY;
            if (value.getType().isVariableLength()) {
                // do nothing, add nothing
                varLengthField = value.getType();
                continue;
            } else {
                // build bytes of content
                if (value.getValue() != null) {
                    // A null value gives empty content, so a length marker before it is written as
                    // 0.
                    content = ByteUtils.encodeField(value.getType().getType(), value.getType().getLength(), value.getValue().toString());
                }
            }

            // this logic will always work if we don't have two variable length fields following each other
            try {
                if (varLengthField != null) { // if the current value was preceded by a variable length field type
                    byte[] contentElementLength = ByteUtils.EMPTY; // builds the length of this content element
                    // For example, a 120-byte XML string after XML_DATA_LENGTH is written as the
                    // length 120, then the 120 bytes.
                    out.write(ByteUtils.encodeField(varLengthField.getType(), varLengthField.getLength(), String.valueOf(content.length)));
                    varLengthField = null;
                }

                out.write(content);
            } catch (IOException e) {
                SdkLog.debug("Error in encodeElements " + e.getMessage());
            }
        }
        return out.toByteArray();
    }

    // Parsers

    /**
     * Parses fields from a byte array
     *
     * @param fields fields to parse, they must match the content of the info from the card reader.
     *               If a field is variable length, the value read for it is used as the length of the
     *               next field instead of that field's own length.
     * @param data   parameters part of the message frame's contents
     * @return a map of the form [fieldName, object]
     */
    public static Map<String, Object> parseFields(List<ParamField> fields, byte[] data) {
        // Keys are field names, so a name listed twice keeps only the last value read.
        Map<String, Object> out = new HashMap<>();

        int varLength = 0; // length of the next parameter
        ByteArrayInputStream bis = new ByteArrayInputStream(data);

        for (ParamField param : fields) {
            if (param.isVariableLength()) { // check if subsequent field is variable length
                // The value read here sizes only the next fixed field. Nothing is stored in the
                // map for the length field itself.
                varLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, param.getLength()));
            } else {
                int len = varLength == 0 ? param.getLength() : 0;
                if (varLength != 0) { //if not zero then previous parameter was variable length
                    len = varLength;
                    varLength = 0; // set to zero as we should have read it
                }

                out.put(param.getName(), ByteUtils.readString(bis, len, param.getType()));
            }
        }
        return out;
    }

    /**
     * Parses a transaction response message
     *
     * @param msg message to parse
     * @return response data
     */
    public static Map parseTransactionResponse(Frame msg) {
        List<ParamField> fields = new ArrayList<>();
        fields.add(ParamField.EFT_DETAIL_DATA_LENGTH);
        fields.add(ParamField.EFT_DETAIL_DATA);

        Map results = parseFields(fields, msg.getData());
        String xml = results.get(ParamField.EFT_DETAIL_DATA.getName()).toString();
        // XML keys are merged over the parsed fields and can replace them.
        if (ByteUtils.isNotEmpty(xml))
            results.putAll(XmlUtil.parseXmlToMap(xml));
        // This is set after the XML merge, so the frame's response code wins over any XML key with
        // the same name.
        results.put(MessageField.StatusCode.getValue(), String.valueOf(msg.getResponseCode().getCode()));
        return results;
    }

    /**
     * Parses a financial status response message
     *
     * @param msg message to parse
     * @return response data
     */
    public static Map parseFinancialStatusResponse(Frame msg) {

        // The list order must match the byte layout, and each *_LENGTH entry sizes the field that
        // follows it.
        List<ParamField> fields = new ArrayList<>();
        fields.add(ParamField.FINANCIAL_STATUS);
        fields.add(ParamField.AUTHORISED_AMOUNT);
        fields.add(ParamField.TRANSACTION_ID_LENGTH);
        fields.add(ParamField.TRANSACTION_ID);
        fields.add(ParamField.MERCHANT_RECEIPT_LENGTH);
        fields.add(ParamField.MERCHANT_RECEIPT_DATA);
        fields.add(ParamField.CUSTOMER_RECEIPT_LENGTH);
        fields.add(ParamField.CUSTOMER_RECEIPT_DATA);
        fields.add(ParamField.EFT_DETAIL_DATA_LENGTH);
        fields.add(ParamField.EFT_DETAIL_DATA);

        Map results = parseFields(fields, msg.getData());

        String xml = results.get(ParamField.EFT_DETAIL_DATA.getName()).toString();
        // XML keys are merged last and can replace the fixed fields parsed above.
        if (ByteUtils.isNotEmpty(xml))
            results.putAll(XmlUtil.parseXmlToMap(xml));
        return results;
    }

    /**
     * Parses the bureau connection string
     *
     * @param msg message to parse
     * @return the device with parameters read from the card reader.
     */
    public static Device parseBureauConnection(Frame msg) {
        byte[] rawData = msg.getData();
        ByteArrayInputStream bis = new ByteArrayInputStream(rawData);

        // Layout is a 1-byte length, the destination, a 2-byte port, then a 2-byte timeout.
        int destinationLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 1));  // no matter what, read the length first
        String destination = ByteUtils.readString(bis, destinationLength, CharacterType.ALPHA); // destination is an ALPHA string

        String port = ByteUtils.readString(bis, 2, CharacterType.BINARY);
        int timeout = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2));

        // The timeout is multiplied by 1000 before it reaches Device, so 30 becomes 30000.
        Device d = new Device("BureauConnection", destination, port, ConnectionType.HTTPS, timeout * 1000);
        return d;
    }

    /**
     * Parses a PostRequest, an HTTP request that the card reader asks us to send
     *
     * @param msg message to parse
     * @return the host, port and payload of the request
     */
    public static HttpRequest parsePostRequest(Frame msg) {
        ByteArrayInputStream bis = new ByteArrayInputStream(msg.getData());

        String port = ByteUtils.readString(bis, 2, CharacterType.BINARY); // lenght is fixed : 2

        String label = ByteUtils.readString(bis, 2, CharacterType.BINARY); // lenght is fixed : 2

        int length = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2));

        // Both length bytes and the 2-byte count come before the data they size, so these reads
        // must stay in this order.
        int hostLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 1)); // read first the host lenght then the host
        int versionLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 1)); // read first the version lenght then the version
        int payloadLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2));

        String host = ByteUtils.readString(bis, hostLength, CharacterType.ALPHA);
        String version = ByteUtils.readString(bis, versionLength, CharacterType.ALPHA);

        byte[] payload = ByteUtils.readBytes(bis, payloadLength);
        return new HttpRequest(length, host, port, version, label, payload);
    }

    /**
     * Parses a ReceiveRequest
     *
     * @param msg message to parse
     * @return the receive timeout in seconds and the leading bytes of the request
     */
    public static ResponseData parseReceiveRequest(Frame msg) {
        ByteArrayInputStream bis = new ByteArrayInputStream(msg.getData());

        // A 2-byte appId is kept raw, followed by a 2-byte timeout.
        byte[] appId = ByteUtils.readBytes(bis, 2);
        int timeout = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2));

        return new ResponseData(timeout, appId);
    }

    /**
     * Parses a message that has it's content prefixed with two-byte length prefix
     *
     * @param msg message to parse
     * @return the parsed message data from the response
     */
    public static ResponseData parseLengthPrefixed(Frame msg) {
        ByteArrayInputStream bis = new ByteArrayInputStream(msg.getData());

        // Layout is a 2-byte param, a 2-byte length, then that many bytes.
        int param = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2));
        byte[] msgData = ByteUtils.readBytes(bis, ByteUtils.bytesToInt(ByteUtils.readBytes(bis, 2))); //[var bytes] var_data

        return new ResponseData(param, msgData);
    }

    /**
     * Parses the init response message
     *
     * @param msg message to parse
     * @return map with device info
     */
    public static Map parseInitResponse(Frame msg) {
        List<ParamField> fields = new ArrayList<>();
        fields.add(ParamField.COMM_BUFFER_SIZE);
        fields.add(ParamField.SERIAL_NUMBER);
        fields.add(ParamField.PUBLIC_KEY_VER);
        fields.add(ParamField.EMV_PARAM_VER);
        fields.add(ParamField.GENERAL_PARAM_VER);
        fields.add(ParamField.MANUFACTURER_CODE);
        fields.add(ParamField.MODEL_CODE);
        fields.add(ParamField.APPLICATION_NAME);
        fields.add(ParamField.APPLICATION_VERSION);
        fields.add(ParamField.EFT_DETAIL_DATA_LENGTH);
        fields.add(ParamField.EFT_DETAIL_DATA);

        Map results = parseFields(fields, msg.getData());

        String xml = results.get(ParamField.EFT_DETAIL_DATA.getName()).toString();
        if (ByteUtils.isNotEmpty(xml))
            results.putAll(XmlUtil.parseXmlToMap(xml));
        // The status code is a fixed value here, not the frame's response code. It is set after
        // the XML merge so no XML key can replace it.
        results.put(MessageField.StatusCode.getValue(), "39321");

        return results;
    }

    /**
     * Returns the info from the logging info response
     *
     * @param msg the received message
     * @return the logging info
     */
    public static String parseLoggingInfo(Frame msg) {
        List<ParamField> fields = new ArrayList<>();
        fields.add(ParamField.LOGGING_INFO_LENGTH);
        fields.add(ParamField.LOGGING_INFO);

        Map results = parseFields(fields, msg.getData());

        String log = results.get(ParamField.LOGGING_INFO.getName()).toString();
        return log;
    }


    /**
     * Parses a challenge message and returns the random number field
     *
     * @param msg message to parse
     * @return the random number
     */
    public static byte[] parseRandomNumber(Frame msg) {
        ByteArrayInputStream bis = new ByteArrayInputStream(msg.getData());
        // The prefix width matches the one buildSharedSecretRequest writes.
        int size = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, ParamField.RANDOM_NUMBER_LENGTH.getLength()));
        byte[] rand = ByteUtils.readBytes(bis, size);
        return rand;
    }

    /**
     * Returns the ZX and MX info
     *
     * @param msg the received message
     * @return the info
     */
    public static Map parseCardInfo(Frame msg) {
        Map tags = new HashMap<>();

        ByteArrayInputStream bis = new ByteArrayInputStream(msg.getData());

        // The Mx block comes first, then Zx, each with its own length prefix. Both are returned as
        // raw bytes, not strings.
        int mxLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, ParamField.Mx_INFO_LENGTH.getLength()));

        byte[] mxData = ByteUtils.readBytes(bis, mxLength);

        int zxLength = ByteUtils.bytesToInt(ByteUtils.readBytes(bis, ParamField.Zx_INFO_LENGTH.getLength()));

        byte[] zxData = ByteUtils.readBytes(bis, zxLength);

        // add mx info
        tags.put(ParamField.Mx_INFO_DATA.getName(), mxData);

        // add zx info
        tags.put(ParamField.Zx_INFO_DATA.getName(), zxData);

        return tags;
    }

    /**
     * Returns the info from the merchant receipt response
     *
     * @param msg the received message
     * @return the info
     */
    public static Map parseMerchantReceipt(Frame msg) {
        List<ParamField> fields = new ArrayList<>();
        fields.add(ParamField.MERCHANT_RECEIPT_LENGTH);
        fields.add(ParamField.MERCHANT_RECEIPT_DATA);
        fields.add(ParamField.EFT_DETAIL_DATA_LENGTH);
        fields.add(ParamField.EFT_DETAIL_DATA);

        Map results = parseFields(fields, msg.getData());

        String xml = results.get(ParamField.EFT_DETAIL_DATA.getName()).toString();
        if (ByteUtils.isNotEmpty(xml))
            results.putAll(XmlUtil.parseXmlToMap(xml));

        return results;
    }
}
