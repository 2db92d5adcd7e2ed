/*
 * Builds, splits and serializes frames of a DLE-delimited link protocol, and carries decoded
 * frames on the receiving side. On the wire a frame is the STX sequence, then for single and head
 * frames the command code, an optional four-hex-digit response code and a six-hex-digit length,
 * then the payload, an ETX or ETB trailer and a checksum. splitFrames cuts one large payload into
 * head, body and end frames that each fit a given frame size, doubling DLE bytes as it goes, and
 * toBytes turns each frame into bytes. Received frames start from parsed fields and grow through
 * append until isComplete sees the expected length.
 */
package app.eft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Frame {

    /**
     * Raw length field and content as parsed; only the six-array constructor sets them, so they
     * stay null on frames built any other way.
     */
    public byte[] length;
    public byte[] data;

    private final CommandType       command;
    private final ResponseCode      responseCode;
    private final FrameType         frameType;
    private final ByteArrayOutputStream buffer;
    /**
     * Total payload length announced in the header: toBytes writes it and isComplete compares the
     * buffer size against it; it is zero for body and end frames.
     */
    private final int expectedLength;

    /**
     * Creates a new Frame with the specified command type and data.
     */
    public Frame(CommandType command, byte[] data) {
        this(command, data, ResponseCode.Unknown, FrameType.SingleFrame);
    }

    /**
     * Computes how many payload bytes fit into a frame of the given size,
     * the first frame also carrying the command, response code and length header.
     */
    private int payloadCapacity(int frameSize, boolean isFirstFrame) {
        int responseCodeLength = (responseCode == null || responseCode == ResponseCode.Unknown) ? 0 : 4;

        if(isFirstFrame) {
            // Worked example: a 256-byte frame with no response code leaves 256 - 16 = 240 payload
            // bytes in the first frame and 236 with a response code. Every later frame, which
            // carries no header fields, leaves 256 - 6 = 250.
            return frameSize - 6 - 2 - 4 - responseCodeLength - 2 - 2;
        }
        else {
            return frameSize - 2 - 2 - 2;
        }
    }

    private byte[] escapeCommand(CommandType command) {
        return escape(command.getBytes());
    }

    /**
     * Doubles every DLE byte so that no payload or header byte can be taken for the start of a DLE
     * control sequence; other bytes pass through unchanged, so the output is longer than the input
     * by the number of DLE bytes.
     */
    private static byte[] escape(byte[] data) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        for(byte ch : data) {
            os.write(ch);

            if(ch == ControlChar.DLE.getByte()) {
                os.write(ch);
            }
        }

        return os.toByteArray();
    }

    private int getBufferSize() {
        return buffer.size();
    }

    /**
     * Returns the payload cut into blocks in order, with DLE already doubled. Example with frame
     * size 256 and no response code: 500 bytes without DLE give blocks of 240, 250 and 10 bytes;
     * empty data gives an empty list.
     */
    private List<byte[]> split(int size, byte[] data) {

        List<byte[]>    blocks;
        ByteArrayOutputStream block;

        blocks = new ArrayList<>();
        block = new ByteArrayOutputStream();

        for (byte ch : data) {

            int esc;

            // esc is 1 for a DLE byte, which takes two bytes once doubled. The test below flushes
            // the block when the byte and its escape would not fit, so no block exceeds the
            // capacity and a doubled pair never straddles two blocks. The first-frame capacity
            // applies only while no block has been emitted yet.
            esc = ch == ControlChar.DLE.getByte() ? 1 : 0;

            // If the buffer size grows beyond the treshold we
            // split the current block and start a new one
            if (payloadCapacity(size, blocks.isEmpty()) <= block.size() + esc) {

                blocks.add(block.toByteArray());

                block.reset();
            }

            block.write(ch);

            if (esc != 0) {
                block.write(ch);
            }
        }

        // Add the last block if there is any content left
        if(block.size() > 0) {
            blocks.add(block.toByteArray());
        }

        return blocks;
    }

    private byte[] encodeLength(int length) {
        // Six uppercase hex digits, zero-padded: a length of 500 becomes 0001F4.
        byte[] bytes = String.format("%06X", length).getBytes(Charset.availableCharsets().get("UTF-8"));
        return escape(bytes);
    }

    private byte[] encodeResponseCode(ResponseCode code) {
        // Four uppercase hex digits: EFT_USER_CANCELLED, code 18, becomes 0012.
        byte[] bytes = String.format("%04X", code.getCode()).getBytes(Charset.availableCharsets().get("UTF-8"));
        return escape(bytes);
    }

    /**
     * Adds received payload bytes to the buffer as they arrive; isComplete compares the running
     * size with expectedLength.
     */
    public void append(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    /**
     * Converts a frame to a byte array to be sent over the wire.
     */
    public byte[] toBytes() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            byte[] header = ControlChar.STX_SEQUENCE;

            bos.write(header);


            // Only single and head frames carry the command, response code and length; body and
            // end frames go straight from STX to payload.
            if(frameType == FrameType.SingleFrame || frameType == FrameType.MultipartHead) {

                byte[] command = escapeCommand(this.command);
                // The response code is left out entirely for Unknown, matching payloadCapacity,
                // which counts zero bytes for it.
                byte[] resp = (responseCode != ResponseCode.Unknown) ? encodeResponseCode(responseCode) : ByteUtils.EMPTY;
                byte[] len = encodeLength(expectedLength);

                bos.write(command);
                bos.write(resp);
                bos.write(len);
            }

            // The buffer is written as it stands, so split frames, whose blocks already hold
            // doubled DLE bytes, are not escaped again here.
            bos.write(buffer.toByteArray());

            byte[] trailer;
            // ETX closes a single or end frame; ETB closes a head or body frame, after which
            // splitFrames always produced more frames of the same message.
            trailer = (frameType == FrameType.SingleFrame || frameType == FrameType.MultipartEnd)
                    ? ControlChar.ETX_SEQUENCE : ControlChar.ETB_SEQUENCE;

            bos.write(trailer);

            // The checksum is given the byte range that starts just after the STX sequence and
            // ends at the current size, so the trailer is already in that range.
            byte[] checksum = Checksum.toBytes(Checksum.compute(bos.toByteArray(), header.length, bos.size()));

            bos.write(checksum);

        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on writes; the catch is required because
            // OutputStream.write(byte[]) declares IOException.
            SdkLog.debug("Unable to write to stream in toBytes " + e.getMessage());
        }

        return bos.toByteArray();
    }

    /**
     * Gets the command type associated with this frame.
     */
    public CommandType getCommand() {
        return this.command;
    }

    /**
     * Gets the data associated with the frame.
     */
    public byte[] getData() {
        return buffer.toByteArray();
    }

    /**
     * Gets the response code associated with the frame.
     */
    public ResponseCode getResponseCode() {
        return this.responseCode;
    }

    public int getExpectedLength() {
        return expectedLength;
    }

    /**
     * Checks whether the frame is a part of a multipart message.
     */
    public boolean isMultipart() {
        // True only for head and body frames; single and end frames both report false.
        return (frameType == FrameType.MultipartHead || frameType == FrameType.MultipartBody);
    }

    /**
     * Splits the frame into multiple frames based on the capacity of the current frame.
     */
    public List<Frame> splitFrames(int frameLength) {

        List<Frame>     newFrames;
        List<byte[]>    blocks;

        newFrames = new ArrayList<>();

        blocks = split(frameLength, buffer.toByteArray());


        // Empty data still yields one single frame with length 0, so an empty message is sent as
        // one frame rather than none.
        if(blocks.isEmpty()) {

            newFrames.add(new Frame(command, ByteUtils.EMPTY, responseCode, FrameType.SingleFrame, 0));
        }
        else {
            for (int i = 0; i < blocks.size(); i++) {

                FrameType type;
                CommandType command;
                ResponseCode code;

                int messageLength = 0;

                if (i == 0) {

                    // The data do not fit in a single frame : it's a multipart
                    // otherwise it's a single frame
                    type = (blocks.size() > 1) ? FrameType.MultipartHead : FrameType.SingleFrame;

                    command = this.command;
                    code = responseCode;
                    // Only the first frame carries the response code and the total length, taken
                    // from the unescaped buffer; later frames get Unknown and 0, which toBytes
                    // does not write for them anyway.
                    messageLength = buffer.size();

                } else {
                    // The last block becomes an end frame and any blocks in between become body
                    // frames: three blocks give head, body, end, and two give head, end.
                    if (i > 0 && i == blocks.size() - 1) {
                        type = FrameType.MultipartEnd;
                        command = this.command;
                        code = ResponseCode.Unknown;
                    } else {
                        type = FrameType.MultipartBody;
                        command = this.command;
                        code = ResponseCode.Unknown;
                    }
                }

                newFrames.add(new Frame(command, blocks.get(i), code, type, messageLength));
            }
        }

        return newFrames;
    }

    /**
     * Checks whether the current frame buffer is sufficient to the frame expectations.
     * ie. does the buffer length match the expected length.
     */
    public boolean isComplete() {

        // Requires exact equality: a buffer that has grown past expectedLength never counts as
        // complete.
        return expectedLength == getBufferSize();
    }

    /**
     * Creates a frame with the specified parameters.
     */
    public Frame(CommandType command, byte[] data, ResponseCode responseCode, FrameType type) {
        this(command, data, responseCode, type, 0);
    }

    public Frame(CommandType command, byte[] data,
                 ResponseCode responseCode, FrameType type, int len) {
        this.command = command;
        this.buffer = new ByteArrayOutputStream();

        // The input is cloned so later changes to the caller's array do not alter this frame's
        // payload; a null array throws NullPointerException here.
        byte[] chData = data.clone();
        buffer.write(chData, 0, chData.length);

        this.responseCode = responseCode;
        this.frameType = type;
        this.expectedLength = len;
    }

    /**
     * Builds a received frame from separately parsed fields. The command bytes are decoded as
     * UTF-8 text and looked up, the response bytes are read as hex digits, and the length is
     * decoded by ByteUtils. The frame type is always SingleFrame.
     */
    public Frame(byte[] command, byte[] respond, byte[] length, byte[] content, byte[] dle,byte[] mac) {
        this(CommandType.fromCode(new String(command, Charset.availableCharsets().get("UTF-8"))),
                content,
                ResponseCode.fromBytes(respond),
                FrameType.SingleFrame, ByteUtils.decodeLength(length) );

        // The raw length bytes and the caller's content array itself, not the clone held in
        // buffer, are kept in the public fields.
        this.length = length;
        this.data = content;
    }

    enum ResponseCode {

        EFT_SUCCESS(1),
        EFT_INVALID_DATA(2),
        EFT_PROCESSING_ERROR(3),
        EFT_COMMAND_NOT_ALLOWED(4),
        EFT_NOT_INITIALISED(5),
        EFT_CONNECT_TIMEOUT(6),
        EFT_CONNECT_ERROR(7),
        EFT_SENDING_ERROR(8),
        EFT_RECEIVING_ERROR(9),
        EFT_NO_DATA_AVAILABLE(10),
        EFT_TRANS_NOT_ALLOWED(11),
        EFT_UNSUPPORTED_CURRENCY(12),
        EFT_NO_HOST_AVAILABLE(13),
        EFT_CARD_READER_ERROR(14),
        EFT_CARD_READING_FAILED(15),
        EFT_INVALID_CARD(16),
        EFT_INPUT_TIMEOUT(17),
        EFT_USER_CANCELLED(18),
        EFT_SHARED_SECRET_INVALID(29),
        EFT_SHARED_SECRET_AUTH(30),
        EFT_INVALID_SIGNATURE(19),
        EFT_WAITING_CARD(20),
        EFT_CARD_INSERTED(21),
        EFT_APPLICATION_SELECTION(22),
        EFT_APPLICATION_CONFIRMATION(23),
        EFT_AMOUNT_VALIDATION(24),
        EFT_PIN_INPUT(25),
        EFT_MANUAL_CARD_INPUT(26),
        EFT_WAITING_CARD_REMOVAL(27),
        EFT_TIP_INPUT(28),
        EFT_WAITING_SIGNATURE(31),
        EFT_WAITING_HOST_CONNECT(32),
        EFT_WAITING_HOST_SEND(33),
        EFT_WAITING_HOST_RECEIVE(34),
        EFT_WAITING_HOST_DISCONNECT(35),
        EFT_PIN_INPUT_COMPLETED(36),
        EFT_POS_CANCELLED(37),
        EFT_REQUEST_INVALID(38),
        EFT_CARD_CANCELLED(39),
        EFT_CARD_BLOCKED(40),
        EFT_REQUEST_AUTH_TIMEOUT(41),
        EFT_REQUEST_PAYMENT_TIMEOUT(42),
        EFT_RESPONSE_AUTH_TIMEOUT(43),
        EFT_RESPONSE_PAYMENT_TIMEOUT(44),
        EFT_PP_STATUS_ICC_CARD_SWIPED(45),
        EFT_REMOVE_CARD(46),
        EFT_SCANNER_IS_NOT_SUPPORTED(47),
        EFT_SCANNER_EVENT(48),
        EFT_BATTERY_TOO_LOW(49),
        EFT_ACCOUNT_TYPE_SELECTION(50),
        EFT_BT_IS_NOT_SUPPORTED(51),
        Unknown(0);

        private final int code;

        /**
         * Maps each numeric code to its constant and is filled once in the static block after all
         * constants exist, so declaration order does not matter; 29 and 30, for example, sit
         * between 18 and 19.
         */
        private static final Map<Integer, ResponseCode> CODES = new HashMap<>();

        static {
            for(ResponseCode code: ResponseCode.values()) {
                CODES.put(code.code, code);
            }
        }

        ResponseCode(int code) {
            this.code = code;
        }

        /**
         * Gets the response code associated with the specified code.
         */
        public static ResponseCode fromCode(int code) {
            // A code missing from the table, such as 52 or any negative number, gives Unknown
            // rather than null.
            ResponseCode responseCode = CODES.get(code);
            return responseCode == null ? Unknown : responseCode;
        }

        public static ResponseCode fromBytes(byte[] data) {
            int size = data.length;
            String hex = "";
            for(int i = 0;i < size; ++i)
            {
                // Each byte becomes one char, so only single-byte ASCII hex text parses correctly.
                hex += (char)data[i];
            }

            ResponseCode responseCode;
            try{
                // The bytes are read as ASCII hex digits, e.g. "001D" gives 29,
                // EFT_SHARED_SECRET_INVALID. Text that does not parse, or a code not in the table,
                // gives Unknown.
                responseCode = fromCode(Integer.parseInt(hex,16));
            }catch (Exception e){
                responseCode = Unknown;
            }
            return responseCode;
        }

        /**
         * Gets the integer code associated with this response.
         */
        public int getCode() {
            return this.code;
        }

        /**
         * Prints the numeric code in decimal, for example 18 for EFT_USER_CANCELLED, not the
         * constant name.
         */
        @Override
        public String toString() {
            return String.valueOf(this.code);
        }
    }

    enum FrameType {
        SingleFrame,

        MultipartHead,

        MultipartBody,

        MultipartEnd,
    }

    /**
     * specifies various control characters.
     */
    enum ControlChar {

        STX(2),
        ETX(3),
        EOT(4),
        ENQ(5),
        ACK(6),
        DLE(16),
        NAK(21),
        ETB(23),
        REQ(48),
        RES(49);

        private final int value;

        public byte getByte() {
            return (byte) value;
        }

        /**
         * Every control sequence is DLE followed by the control byte, which is why escape doubles
         * any data byte equal to DLE.
         */
        public static final byte[] ACK_SEQUENCE = { DLE.getByte(), ACK.getByte() };
        public static final byte[] NAK_SEQUENCE = { DLE.getByte(), NAK.getByte() };
        public static final byte[] EOT_SEQUENCE = { DLE.getByte(), EOT.getByte() };
        public static final byte[] STX_SEQUENCE = { DLE.getByte(), STX.getByte() };
        public static final byte[] ETX_SEQUENCE = { DLE.getByte(), ETX.getByte() };
        public static final byte[] ETB_SEQUENCE = { DLE.getByte(), ETB.getByte() };

        ControlChar(int value) {
            this.value = value;
        }
    }

    /**
     * Defines various command types available.
     */
    enum CommandType {

        CommandRequest("C000"),
        CommandResponse("C001"),

        InitialisationRequest("I000"),
        InitialisationResponse("I001"),
        IdleStateRequest("I010"),
        IdleStateResponse("I011"),

        SaleRequest("F000"),
        SaleResponse("F001"),
        RefundRequest("F010"),
        RefundResponse("F011"),
        SaleReversalRequest("F020"),
        SaleReversalResponse("F021"),
        RefundReversalRequest("F030"),
        RefundReversalResponse("F031"),

        FinancialInitialisationRequest("F060"),
        FinancialInitialisationResponse("F061"),

        RecoverLostTransactionRequest("F070"),
        RecoverLostTransactionResponse("F071"),

        ConnectRequest("H000"),
        ConnectResponse("H001"),

        SendRequest("H010"),
        SendResponse("H011"),

        ReceiveRequest("H020"),
        ReceiveResponse("H021"),

        DisconnectRequest("H030"),
        DisconnectResponse("H031"),

        PostRequest("H040"),

        EventInfoResponse("R001"),
        SignatureRequiredRequest("R010"),
        SignatureRequiredResponse("R011"),
        SharedSecretChallengeRequest("R020"),
        SharedSecretChallengeResponse("R021"),

        SetLogLevelRequest("L000"),
        SetLogLevelResponse("L001"),
        ResetLogInfoRequest("L010"),
        ResetLogInfoResponse("L011"),
        GetLogInfoRequest("L020"),
        GetLogInfoResponse("L021"),

        /**unknown command*/
        Unknown("");


        /**
         * Built once in the static block from every constant; fromCode maps any code not found
         * here to Unknown.
         */
        private static final Map<String, CommandType> BY_CODE = new HashMap<>();

        static {
            for(CommandType type: CommandType.values()) {
                BY_CODE.put(type.code, type);
            }
        }

        /**
         * Gets the command associated with the specified code.
         */
        public static CommandType fromCode(String code) {
            CommandType command = BY_CODE.get(code);
            return command == null ? Unknown : command;
        }

        private final String code;

        public byte[] getBytes() {
            return code.getBytes();
        }

        /**
         * Gets the code value associated with this command type.
         */
        @Override
        public String toString() {
            return String.valueOf(code);
        }

        /**
         * Creates a command type with the specified code.
         */
        CommandType(String code) {
            this.code = code;
        }
    }
}
