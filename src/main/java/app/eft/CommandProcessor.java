/*
 * Runs the host side of a card reader's framed protocol: processCommand decodes each incoming
 * Frame, updates shared state and usually answers through sendMessage, which builds and splits
 * outgoing frames for the terminal's postman. Startup runs as a chain: the initialisation response
 * triggers a log-level request, and that reply may trigger recovery of a lost transaction. For
 * financial results, a result with receipts (or one following a reader challenge) is held in
 * transactionResult until the reader passes a 32-byte shared-secret challenge; only then are
 * callbacks told. The reader can also ask the host to open, write, read and close a network
 * connection or make an HTTPS POST on its behalf.
 */
package app.eft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.eft.Frame.CommandType;
import app.eft.Frame.FrameType;
import app.eft.Frame.ResponseCode;

class CommandProcessor {

    /**
     * Passed to MessageFactory.buildInitRequest only on the XML initialisation path.
     */
    public static boolean usePostMessage = false;

    private static final byte[] EMPTY_BYTES = new byte[0];
    /**
     * Source of the charset, device, secret and postman used by every send and callback.
     */
    private final ThreadedSession terminal;
    private final Charset charset;
    private SessionFactory connectionFactory;
    /**
     * Random bytes from the last SharedSecretChallengeRequest this side sent; the reader's answer
     * is checked against them.
     */
    private byte[] challenge;

    /**
     * Last parsed financial result, held here while the reader is being authenticated and reported
     * once it passes.
     */
    private TransactionResult transactionResult;

    /**
     * Taken from the initialisation response; when true, the SetLogLevelResponse handler may ask
     * the reader to recover a lost transaction.
     */
    private boolean transactionResultPending;
    /**
     * Marks that the held result came from recovery, so it is reported through onMessageLogged
     * instead of onMessage.
     */
    private boolean pendingAuthUpdate;
    /**
     * Set when the reader challenged us or asked for a signature; the next financial response then
     * forces a challenge of the reader even without receipts.
     */
    private boolean challengeInProgress;
    /**
     * While true, processCommand drops every frame except SharedSecretChallengeResponse.
     */
    private boolean awaitingChallengeResponse;
    /**
     * Largest frame size passed to splitFrames for most outgoing messages; updated from the
     * initialisation response.
     */
    private int commBufferSize;
    /**
     * The single network connection opened for the reader by ConnectRequest; null when none is
     * open.
     */
    private DeviceSessionBase tcpConnection;
    private boolean initWithXml;

     /**
      * Starts with no challenge, an empty transaction result and a 2048-byte comms buffer until
      * the reader reports its own.
      */
     public CommandProcessor(ThreadedSession terminal, SessionFactory connectionFactory) {
        this.terminal = terminal;
        this.charset = terminal.getCharset();
        this.connectionFactory = connectionFactory;

        challenge = EMPTY_BYTES;
        transactionResult = new TransactionResult(ByteUtils.emptyMap());
        commBufferSize = 2048;
        initWithXml = false;
    }

    /**
     * Returns the HTTP body that follows the headers; the extra 4 skips the blank-line separator.
     * Example: headers of 20 characters in a 100-byte payload give start 24 and a 76-byte body.
     */
    private byte[] stripHeaders(byte[] incoming, String headersText) {
        int start = headersText.length() + 4;
        int newLength = incoming.length - start;
        byte[] stripped = new byte[newLength];
        System.arraycopy(incoming, start, stripped, 0, incoming.length - start);
        return stripped;
    }

    /**
     * Everything before the first CRLF CRLF is the header block; split decodes with the platform
     * default charset.
     */
    private String headerText(byte[] incoming) {
        String httpFull = new String(incoming);
        String[] split = httpFull.split("\\r\\n\\r\\n");
        return split[0];
    }

    private String buildUrl(HttpRequest request, String headersText) {
        String line1 = headersText.split("\\r\\n")[0];
        String url = line1.split(" ")[1];

        String httpsUrl = "https://" + request.getHost() + ":" + request.getPort() + url;
        SdkLog.log(LogLevel.Debug, "http request: " + httpsUrl);
        return httpsUrl;
    }

    /**
     * Rebuilds an HTTP/1.1 status line plus blank line ahead of the response body so the reader
     * receives a raw HTTP reply. A response with an empty body is reported as EFT_RECEIVING_ERROR
     * instead of EFT_SUCCESS.
     */
    private EftResult buildHttpResponse(HttpResponse response) {
        ResponseCode code = ResponseCode.EFT_SUCCESS;
        String headers = MessageFormat.format("HTTP/1.1 {0} {1}\r\n\r\n", response.getStatusCode(), response.getMessage());
        SdkLog.log(LogLevel.Debug, headers);

        byte[] preBody = headers.getBytes();
        int totalLength = preBody.length + response.getBody().length;

        byte[] responseBytes = new byte[totalLength];

        if (response.getBody().length > 0) {
            System.arraycopy(preBody, 0, responseBytes, 0, preBody.length);
            System.arraycopy(response.getBody(), 0, responseBytes, preBody.length, response.getBody().length);
        } else {
            code = ResponseCode.EFT_RECEIVING_ERROR;
        }

        return new EftResult(code, responseBytes);
    }

    /**
     * Dispatches on the root element name stored under "topLevelElement": status and Bluetooth
     * name responses become DeviceStatus callbacks, and a report response is forwarded only when
     * its status message is "Success" and it has Data. Blank XML, an unknown root or a failed
     * report returns false.
     */
    boolean processXmlResponse(Frame frame) {
        String xmlContent = new String(frame.getData(), charset);

        if (ByteUtils.isEmpty(xmlContent)) {
            SdkLog.log(LogLevel.Info, "Error, blank xml in command response");
            return false;
        }

        Map<String, String> xmlMap = XmlUtil.parseXmlToMap(xmlContent);
        if (xmlMap.containsKey("topLevelElement")) {
            switch (xmlMap.get("topLevelElement")) {
                case ("getStatusResponse"):
                    DeviceStatus status = new DeviceStatus(xmlMap);
                    getCallbacks().onReportResult(TerminalInfoType.STATUS, null, status, terminal.getDevice());
                    return true;
                case ("getBluetoothNameResponse"):
                    DeviceStatus btname = new DeviceStatus(xmlMap);
                    getCallbacks().onReportResult(TerminalInfoType.BLUETOOTHNAME, null, btname, terminal.getDevice());
                    return true;
                case ("getReportResponse"):
                    if (xmlMap.get("StatusMessage").equalsIgnoreCase("Success") && xmlMap.containsKey("Data")) {
                        String data = xmlMap.get("Data");
                        getCallbacks().onReportResult(TerminalInfoType.EMVCONFIGURATION, data, null, terminal.getDevice());
                        return true;
                    } else {
                        SdkLog.log(LogLevel.Info, "getReportResponse received but no valid data");
                        return false;
                    }
            }
        }
        SdkLog.log(LogLevel.Info, "Error, invalid xml in command response");
        return false;

    }
    /**
     * Returns whether the frame was handled; for cases that answer the reader, the result is
     * instead whether that answer was sent.
     */
    public boolean processCommand(Frame frame) {

        boolean handledCommand = false;
        // Each incoming frame clears the signature-pending flag; only a SignatureRequiredRequest
        // sets it again below.
        terminal.setSignaturePending(false);

        // Once we have challenged the reader, nothing else it sends is acted on until it answers
        // that challenge.
        if (awaitingChallengeResponse && frame.getCommand() != CommandType.SharedSecretChallengeResponse) {
            SdkLog.log(LogLevel.Info, "Ignoring card reader because it hasn't authenticated itself properly");
            return false;
        }

        SdkLog.debug("Decoding: " + frame.getCommand().name());
        switch (frame.getCommand()) {
            case InitialisationResponse:
                // Initialisation response
                Map initResponse = MessageFactory.parseInitResponse(frame);
                SdkLog.log(LogLevel.Full, "InitialisationResponse: " + initResponse);
                StatusInfo initStatus = new StatusInfo(initResponse);
                getCallbacks().onStatus(initStatus, terminal.getDevice());

                // Fall back to the default comms buffer size when the card reader does not report a usable one
                String commBufferSize = (String) initResponse.get("COMM_BUFFER_SIZE");
                // Example: "4096" gives 4096; an empty, non-numeric, zero or negative value falls
                // back to 2048.
                int reportedBufferSize = 0;
                if (ByteUtils.isNotEmpty(commBufferSize)) {
                    try {
                        reportedBufferSize = Integer.parseInt(commBufferSize);
                    } catch (NumberFormatException e) {
                        SdkLog.log(LogLevel.Debug, "Invalid COMM_BUFFER_SIZE: " + commBufferSize);
                    }
                }
                if (reportedBufferSize > 0) {
                    this.setCommBufferSize(reportedBufferSize);
                } else {
                    this.setCommBufferSize(2048);
                }

                // Set initial transaction pending
                String transactionResultPending = (String) initResponse.get("TransactionResultPending");
                if (ByteUtils.isNotEmpty(transactionResultPending)) {
                    this.transactionResultPending = Boolean.parseBoolean(transactionResultPending);
                } else {
                    this.transactionResultPending = false;
                }

                // Initialisation continues by pushing the SDK log level to the reader; its reply
                // is handled under SetLogLevelResponse.
                return sendMessage(CommandType.SetLogLevelRequest, ByteUtils.toMap(SdkConfig.getLogLevel().getLevel()));

            case GetLogInfoResponse:
                // Card reader log info
                String deviceInfo = MessageFactory.parseLoggingInfo(frame);
                getCallbacks().onDeviceLogsReady(deviceInfo, terminal.getDevice());
                // Clearing busy lets the transport accept the next request once this exchange is
                // finished.
                getTransport().setBusy(false);
                handledCommand = true;
                break;

            case ResetLogInfoResponse:
                SdkLog.debug(frame.getCommand().toString() + " has not been implemented");
                getTransport().setBusy(false);
                break;

            case IdleStateResponse:
                getTransport().setBusy(false);
                break;

            case CommandResponse:
                // XML command response
                handledCommand = processXmlResponse(frame);
                getTransport().setBusy(false);
                break;

            case SaleResponse:
            case RefundResponse:
            case SaleReversalResponse:
            case RefundReversalResponse:
                // Financial transaction responses
                switch (frame.getResponseCode()) {
                    // The reader rejected our secret, so an invalid-secret result is reported at
                    // once and no challenge is issued.
                    case EFT_SHARED_SECRET_INVALID:
                        SdkLog.log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                        getCallbacks().onMessage(new TransactionResult(ByteUtils.invalidSecretResult()), terminal.getDevice());
                        awaitingChallengeResponse = false;
                        return sendMessage(CommandType.GetLogInfoRequest, new HashMap<>());

                    default:
                        SdkLog.log(LogLevel.Info, "Authenticating pos.");
                        try {
                            // A parse failure leaves an empty result, which carries no receipts
                            // and is reported directly unless a challenge is in progress.
                            transactionResult = new TransactionResult(MessageFactory.parseFinancialStatusResponse(frame));
                        } catch (Exception e) {
                            SdkLog.log(LogLevel.Debug, "Unable to parse the financial transaction.");
                            transactionResult = new TransactionResult(ByteUtils.emptyMap());
                        }

                        // Challenge the reader before trusting a result that has any receipt data,
                        // or when the reader has already challenged us during this transaction;
                        // the result stays in transactionResult until the reader answers.
                        if (challengeInProgress || !(ByteUtils.isEmpty(transactionResult.getMerchantReceiptData()) && ByteUtils.isEmpty(transactionResult.getCustomerReceiptData()))) {
                            challengeInProgress = false;
                            return sendMessage(CommandType.SharedSecretChallengeRequest, new HashMap<>());
                        } else {
                            getCallbacks().onMessage(transactionResult, terminal.getDevice());
                            awaitingChallengeResponse = false;
                            // A result with no receipts and no challenge in progress is reported
                            // immediately, and the exchange ends by fetching the reader's logs.
                            return sendMessage(CommandType.GetLogInfoRequest, null);
                        }
                }

            case EventInfoResponse:
                // Transaction status update
                Map ftResponse = MessageFactory.parseTransactionResponse(frame);
                StatusInfo statusInfo = new StatusInfo(ftResponse);
                terminal.setCancelAllowed(statusInfo.isCancelAllowed());
                getCallbacks().onStatus(statusInfo, terminal.getDevice());
                handledCommand = true;
                break;


            case RecoverLostTransactionResponse:
                // Financial status response
                switch (frame.getResponseCode()) {
                    case EFT_SHARED_SECRET_INVALID:
                        SdkLog.log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                        // Same flow as the financial responses above, except that results go to
                        // onMessageLogged because they come from recovery.
                        getCallbacks().onMessageLogged(new TransactionResult(ByteUtils.invalidSecretResult()), terminal.getDevice());
                        awaitingChallengeResponse = false;
                        return sendMessage(CommandType.GetLogInfoRequest, new HashMap<>());

                    default:
                        SdkLog.log(LogLevel.Info, "Authenticating pos.");
                        try {
                            transactionResult = new TransactionResult(MessageFactory.parseFinancialStatusResponse(frame));
                            // The pending flag is cleared only when the recovered result parses.
                            this.transactionResultPending = false;
                        } catch (Exception e) {
                            SdkLog.log(LogLevel.Debug, "Unable to parse the financial transaction.");
                            transactionResult = new TransactionResult(ByteUtils.emptyMap());
                        }

                        if (challengeInProgress || !(ByteUtils.isEmpty(transactionResult.getMerchantReceiptData()) && ByteUtils.isEmpty(transactionResult.getCustomerReceiptData()))) {
                            challengeInProgress = false;
                            // Makes the SharedSecretChallengeResponse handler report the held
                            // result through onMessageLogged.
                            pendingAuthUpdate = true;
                            return sendMessage(CommandType.SharedSecretChallengeRequest, new HashMap<>());
                        } else {
                            getCallbacks().onMessageLogged(transactionResult, terminal.getDevice());
                            awaitingChallengeResponse = false;
                            return sendMessage(CommandType.GetLogInfoRequest, null);
                        }
                }

            case FinancialInitialisationResponse:
                // Unlike the sale responses, this result is reported without a shared-secret
                // challenge.
                getTransport().setBusy(false);
                try {
                    transactionResult = new TransactionResult(MessageFactory.parseFinancialStatusResponse(frame));
                    getCallbacks().onMessage(transactionResult, terminal.getDevice());
                    awaitingChallengeResponse = false;
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Unable to parse the financial transaction.");
                    transactionResult = new TransactionResult(ByteUtils.emptyMap());
                }

                handledCommand = true;
                break;

            case SignatureRequiredRequest:
                // Signature required
                this.challengeInProgress = true;

                Map configResponse = MessageFactory.parseMerchantReceipt(frame);
                // The flag set here survives until the next frame is processed or any message is
                // sent, both of which clear it.
                terminal.setSignaturePending(true);
                getCallbacks().onRequest(new ConfigParser(configResponse), terminal.getDevice());
                handledCommand = true;
                break;

            case SharedSecretChallengeRequest:
                // Shared secret challenge from the card reader
                challengeInProgress = true;

                // The reader's random number is echoed back, combined with the device secret, so
                // the reader can authenticate us.
                byte[] cardReaderEchoes = MessageFactory.parseRandomNumber(frame);
                return sendMessage(CommandType.SharedSecretChallengeResponse, ByteUtils.toMap(cardReaderEchoes));

            case SharedSecretChallengeResponse:
                // Card reader's answer to our shared secret challenge
                byte[] code = new byte[0];
                byte[] signature = new byte[0];

                try {
                    // A reader without a shared secret fails to parse here; code and signature
                    // then stay empty and verification below fails.
                    Map cardInfoMap = MessageFactory.parseCardInfo(frame);
                    code = (byte[]) cardInfoMap.get(ParamField.Mx_INFO_DATA.getName());
                    signature = (byte[]) cardInfoMap.get(ParamField.Zx_INFO_DATA.getName());
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "This exception is handled. Card reader has not been configured with a shared secret");
                }

                try {
                    // Verifies the reader's answer against the challenge we sent and the device
                    // secret decoded from hex.
                    if (!Checksum.verify(challenge, code, signature, ByteUtils.hexToBytes(terminal.getDevice().getSecret()))) {
                        SdkLog.log(LogLevel.Info, "Card reader failed to authenticate it self properly. We will now ignore the card reader");
                        if (pendingAuthUpdate) {
                            getCallbacks().onMessageLogged(new TransactionResult(ByteUtils.authFailedResult()), terminal.device);
                            pendingAuthUpdate = false;
                        } else {
                            getCallbacks().onMessage(new TransactionResult(ByteUtils.authFailedResult()), terminal.getDevice());
                        }
                        // awaitingChallengeResponse stays true, so later frames from this reader
                        // keep being dropped by the gate at the top.
                        return false;
                    }

                    SdkLog.log(LogLevel.Info, "Card reader authenticated.");
                    // Authentication passed, so the held result is finally released to the
                    // matching callback.
                    if (pendingAuthUpdate) {
                        getCallbacks().onMessageLogged(transactionResult, terminal.getDevice());
                        pendingAuthUpdate = false;
                    } else {
                        getCallbacks().onMessage(transactionResult, terminal.getDevice());
                    }
                    awaitingChallengeResponse = false;

                    return sendMessage(CommandType.GetLogInfoRequest, null);
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Info, "Unable to authenticate card reader. We will now ignore the card reader");
                    return false;
                }

            case ConnectRequest:
                // Open a connection on behalf of the card reader
                ResponseCode connectSuccess = ResponseCode.EFT_CONNECT_ERROR;

                Device tcpDevice = MessageFactory.parseBureauConnection(frame);

                // Only one connection is kept: any previous one is closed and its reconnect thread
                // interrupted before a new one is created.
                if (tcpConnection != null) {
                    tcpConnection.close();
                    tcpConnection.reconnectThread.interrupt();
                    tcpConnection = null;
                }
                tcpConnection = connectionFactory.create(tcpDevice);

                // The factory may return null, or open may fail; both leave EFT_CONNECT_ERROR as
                // the answer.
                if (tcpConnection != null) {
                    if (tcpConnection.open()) {
                        connectSuccess = ResponseCode.EFT_SUCCESS;
                    }
                }

                return sendMessage(CommandType.ConnectResponse, ByteUtils.toMap(connectSuccess.getCode()));

            case SendRequest:
                // Send data over the open connection

                boolean sendSuccess = false;

                if (tcpConnection != null) {
                    ResponseData dataToSend = MessageFactory.parseLengthPrefixed(frame);
                    // The delay is the frame's code multiplied by 1000; for example a code of 30
                    // gives 30000.
                    tcpConnection.setRetryDelay(dataToSend.getCode() * 1000);
                    try {
                        sendSuccess = tcpConnection.write(dataToSend.getBody());
                    } catch (IOException e) {
                        SdkLog.log(LogLevel.Debug, "Unable to write to internet connection. Reason: " + e.getMessage());
                    }
                }

                // Without an open connection, or after a write failure, the reader gets
                // EFT_SENDING_ERROR.
                ResponseCode sendCode = sendSuccess ? ResponseCode.EFT_SUCCESS : ResponseCode.EFT_SENDING_ERROR;
                return sendMessage(CommandType.SendResponse, ByteUtils.toMap(sendCode.getCode()));

            case ReceiveRequest:
                // Receive data from the open connection
                ResponseCode result;
                int readLength;

                if (tcpConnection != null) {
                    ResponseData receiveRequest = MessageFactory.parseReceiveRequest(frame);

                    ByteArrayOutputStream eftRecvBuffer = new ByteArrayOutputStream();

                    result = ResponseCode.EFT_SUCCESS;
                    // The frame's code is multiplied by 1000 before being set as the connection's
                    // retry count.
                    tcpConnection.setRetryCount(receiveRequest.getCode() * 1000);

                    byte[] buffer = new byte[1024];
                    // Keeps reading 1024-byte chunks until a read returns zero or less or throws;
                    // an exception ends the loop but keeps the bytes already gathered.
                    do {
                        try {
                            readLength = tcpConnection.read(buffer);
                            if (readLength > 0) {
                                eftRecvBuffer.write(buffer, 0, readLength);
                            }
                        } catch (IOException e) {
                            readLength = -1;
                            SdkLog.log(LogLevel.Debug, "Unable to read from internet connection. Reason: " + e.getMessage());
                        }
                    } while (readLength > 0);

                    // Receiving nothing at all is reported as EFT_RECEIVING_ERROR, still with an
                    // empty data block.
                    if (eftRecvBuffer.size() <= 0) {
                        result = ResponseCode.EFT_RECEIVING_ERROR;
                    }

                    Map receiveResponse = ByteUtils.toMap(eftRecvBuffer.toByteArray());
                    receiveResponse.put("Status", result.getCode());
                    return sendMessage(CommandType.ReceiveResponse, receiveResponse);
                }

                // Without an open connection the answer carries only a processing-error status and
                // no data.
                Map receiveError = new HashMap<>();
                receiveError.put("Status", ResponseCode.EFT_PROCESSING_ERROR.getCode());
                return sendMessage(CommandType.ReceiveResponse, receiveError);

            case DisconnectRequest:
                // Close the open connection
                ResponseCode resultCode = ResponseCode.EFT_PROCESSING_ERROR;
                Map disconnectResponse;
                DeviceSessionBase oldServiceHandle = tcpConnection;

                if (oldServiceHandle != null) {
                    if (oldServiceHandle.close()) {
                        resultCode = ResponseCode.EFT_SUCCESS;
                    }
                    // The reconnect thread is interrupted and the field cleared even when close
                    // fails; only the status reflects that failure.
                    oldServiceHandle.reconnectThread.interrupt();
                    tcpConnection = null;
                }

                disconnectResponse = ByteUtils.toMap(resultCode.getCode());
                return sendMessage(CommandType.DisconnectResponse, disconnectResponse);

            case PostRequest:
                SdkLog.log(LogLevel.Debug, "Processing PostRequest");

                // Each POST request is sent over its own HTTPS connection
                EftResult postResult;

                HttpRequest httpRequest = MessageFactory.parsePostRequest(frame);
                String httpHeaders = headerText(httpRequest.getPayload());
                // The reader sends a complete HTTP request; its headers are dropped, and only the
                // path from the request line is reused in the URL.
                byte[] unWrappedPayload = stripHeaders(httpRequest.getPayload(), httpHeaders);
                String httpsUrl = buildUrl(httpRequest, httpHeaders);

                HttpsURLConnection conn = null;

                try {
                    // Any failure while posting or reading the response becomes
                    // EFT_PROCESSING_ERROR.
                    conn = (HttpsURLConnection) HttpTransport.postBytes(httpsUrl, unWrappedPayload);
                    HttpResponse response = HttpTransport.readResponse(conn);
                    postResult = buildHttpResponse(response);
                } catch (Exception e) {
                    SdkLog.log(LogLevel.Debug, "Caught exception in post code: " + e.toString());
                    postResult = new EftResult(ResponseCode.EFT_PROCESSING_ERROR);
                } finally {
                    // Disconnecting in finally releases the HTTPS connection on success and on
                    // failure.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // The HTTP reply goes back to the reader as a ReceiveResponse, the same reply type
                // used for network reads.
                return sendMessage(CommandType.ReceiveResponse, postResult.toMap());

            case SetLogLevelResponse:
                // Log level has been set; recover a pending transaction result if configured to
                SdkLog.log(LogLevel.Full, "Succesfully set the logging level");
                // Last step of the initialisation chain: recover a pending result automatically,
                // or only notify through onLogRecorded when auto-recovery is off.
                if (this.transactionResultPending) {
                    SdkLog.log(LogLevel.Full, "There is a pending TransactionResult");
                    if (SdkConfig.Settings.autoRecoverTransactionResult) {
                        SdkLog.log(LogLevel.Full, "Auto recovering the TransactionResult");
                        return sendMessage(CommandType.RecoverLostTransactionRequest, new HashMap<>());
                    }
                    SdkLog.log(LogLevel.Full, "Not auto recovering the TransactionResult. Set SdkConfig.Settings.autoRecoverTransactionResult to true to recover the transaction automatically.");
                    getCallbacks().onLogRecorded(terminal.device);
                    getTransport().setBusy(false);
                    return false;
                }
                getTransport().setBusy(false);
                return false;

            // Unknown commands are only logged and leave handledCommand false.
            default:
                SdkLog.debug(frame.getCommand().toString() + " unknown!!!!");
                break;
        }

        return handledCommand;
    }

     public CallbackDispatcher getCallbacks() {
        return CallbackDispatcher.getInstance();
    }

     public int getCommBufferSize() {
        return this.commBufferSize;
    }

     public EftPostman getTransport() {
        return terminal.getPostman();
    }

     /**
      * Builds a frame for the given command from params and splits it into pieces no larger than
      * the comms buffer before handing them to the transport. Returns whether the transport
      * accepted them; commands without a case, and a rejected financial request, return false.
      */
     public boolean sendMessage(CommandType command, Map params) {

        boolean sentOk = false;
        // Sending anything also ends a pending signature request.
        terminal.setSignaturePending(false);

        switch (command) {
            case InitialisationRequest:

                if (initWithXml) {
                    SdkLog.log(LogLevel.Debug, "Init request with XML added. usePostMessage = " + usePostMessage);
                    // Both fixed 2048 values here are independent of commBufferSize, which is only
                    // updated after the initialisation response.
                    byte[] initRequest = MessageFactory.buildInitRequest("1.0", "2048", usePostMessage);
                    Frame initFrame = new Frame(command, initRequest, ResponseCode.Unknown, FrameType.SingleFrame);
                    sentOk = getTransport().sendFrames(initFrame.splitFrames(2048));
                } else {
                    SdkLog.log(LogLevel.Debug, "Init request without XML.");

                    // Non-XML initialisation request carrying the current timestamp
                    Date dt = new Date();
                    SimpleDateFormat sdtf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String date = sdtf.format(dt);

                    Frame fr = new Frame(command, ByteUtils.toBytes(Long.parseLong(date), 7), ResponseCode.Unknown, FrameType.SingleFrame);

                    sentOk = getTransport().sendFrames(fr.splitFrames(2048));


                }
                break;

            case GetLogInfoRequest:
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES).splitFrames(getCommBufferSize()));
                break;

            case SetLogLevelRequest:
                // params must carry the level as an Integer under "data", as built in the
                // InitialisationResponse handler.
                int level = (int) params.get("data");
                sentOk = getTransport().sendFrames(new Frame(command, ByteUtils.toBytes(level, 1), ResponseCode.Unknown, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case ResetLogInfoRequest:
                SdkLog.debug(command.toString() + " has not been implemented");
                break;

            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                try {
                    // Invalid transaction parameters surface as IllegalArgumentException; its
                    // message is logged and false is returned.
                    byte[] request = MessageFactory.buildFinancialTransactionRequest(params);
                    sentOk = getTransport().sendFrames(new Frame(command, request, ResponseCode.Unknown, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                } catch (IllegalArgumentException e) {
                    SdkLog.log(LogLevel.Info, e.getMessage());
                }

                break;

            case IdleStateRequest:
                sentOk = getTransport().sendFrames(new Frame(command, MessageFactory.buildEmptyMessage(), ResponseCode.Unknown, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;


            case FinancialInitialisationRequest:
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES).splitFrames(getCommBufferSize()));
                break;

            case RecoverLostTransactionRequest:
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES).splitFrames(getCommBufferSize()));
                break;

            case SendResponse:
                // Connect, send and disconnect responses carry no body; the status code from
                // "data" becomes the frame's response code.
                String sStatus = params.get("data").toString();
                int status = Integer.parseInt(sStatus);
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES, ResponseCode.fromCode(status), FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case ReceiveResponse:
                byte[] eftResponse = (byte[]) params.get("data");
                String sReceiveStatus = params.get("Status").toString();
                int receiveStatus = Integer.parseInt(sReceiveStatus);

                // The status from "Status" goes in the frame's response code, and the data, when
                // present, is prefixed with its length in 4 bytes; for example 10 bytes of data
                // become a 14-byte payload.
                Frame tcpResponse = new Frame(CommandType.ReceiveResponse, EMPTY_BYTES, ResponseCode.fromCode(receiveStatus), FrameType.SingleFrame);

                if (eftResponse != null) {
                    tcpResponse.append(ByteUtils.toBytes(eftResponse.length, 4));
                    tcpResponse.append(eftResponse);
                }

                sentOk = getTransport().sendFrames(tcpResponse.splitFrames(getCommBufferSize()));
                break;

            case ConnectResponse:
                String sResultCode = params.get("data").toString();
                int resultCode = Integer.parseInt(sResultCode);
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES, ResponseCode.fromCode(resultCode), FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case DisconnectResponse:
                String disconnectRespCode = params.get("data").toString();
                int disconnectResultCode = Integer.parseInt(disconnectRespCode);
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES, ResponseCode.fromCode(disconnectResultCode), FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case SharedSecretChallengeRequest:
                // A fresh 32-byte challenge replaces the old one on every request, so only the
                // answer to the latest challenge can verify.
                challenge = Checksum.randomBytes(32);
                byte[] challengeRequest = MessageFactory.buildSharedSecretRequest(challenge);
                sentOk = getTransport().sendFrames(new Frame(CommandType.SharedSecretChallengeRequest, challengeRequest, ResponseCode.Unknown, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                // Set whether or not the frames were sent; from here on only the reader's
                // challenge response is processed.
                awaitingChallengeResponse = true;
                break;

            case SharedSecretChallengeResponse:
                byte[] echoData = (byte[]) params.get("data");
                // Answers the reader's challenge by combining our device secret with the bytes it
                // sent.
                byte[] challengeResponse = MessageFactory.buildSecretChallenge(terminal.getDevice().getSecret(), echoData);
                sentOk = getTransport().sendFrames(new Frame(command, challengeResponse, ResponseCode.EFT_SUCCESS, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case SignatureRequiredResponse:
                // The merchant's decision on the signature maps to success or
                // EFT_INVALID_SIGNATURE.
                boolean merchantOK = (boolean) params.get("data");
                ResponseCode code = merchantOK ? ResponseCode.EFT_SUCCESS : ResponseCode.EFT_INVALID_SIGNATURE;
                sentOk = getTransport().sendFrames(new Frame(command, EMPTY_BYTES, code, FrameType.SingleFrame).splitFrames(getCommBufferSize()));
                break;

            case CommandRequest:
                String commandData = String.valueOf(params.get("data"));
                // The command text is encoded with the terminal's charset, the same one used to
                // decode XML responses.
                sentOk = getTransport().sendFrames(new Frame(command, commandData.getBytes(charset)).splitFrames(getCommBufferSize()));
                break;

            case Unknown:
                SdkLog.debug(command.toString() + " what is happening?");
                break;

        }

        return sentOk;
    }

     /**
      * Starts the initialisation chain; the reader's InitialisationResponse continues it in
      * processCommand.
      */
     public void requestInitialisation() {
        sendMessage(CommandType.InitialisationRequest, null);
    }

     /**
      * Clears the held result and all challenge flags; the open connection, comms buffer size and
      * pending-recovery flag are left as they are.
      */
     public void reset() {
        transactionResult = new TransactionResult(ByteUtils.emptyMap());
        awaitingChallengeResponse = false;
        challengeInProgress = false;
        pendingAuthUpdate = false;
    }

     public void setCommBufferSize(int commBufferSize) {
        this.commBufferSize = commBufferSize;
    }

    /**
     * Outcome of an HTTPS POST, turned into ReceiveResponse parameters.
     */
    private class EftResult {
        private ResponseCode status;
        private byte[] data;

        EftResult(ResponseCode status) {
            this.status = status;
        }

        EftResult(ResponseCode status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        /**
         * A processing error yields only a "Status" entry; any other status wraps the data and
         * adds its code under "Status".
         */
        Map<String, Object> toMap() {
            Map<String, Object> map;

            switch (status) {
                case EFT_PROCESSING_ERROR:
                    map = new HashMap<>();
                    map.put("Status", ResponseCode.EFT_PROCESSING_ERROR.getCode());
                    break;
                default:
                    map = ByteUtils.toMap(data);
                    map.put("Status", status.getCode());
                    break;
            }
            return map;
        }
    }

}
