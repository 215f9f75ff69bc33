/*
 * Moves card-reader protocol traffic between this host and the reader. handleFrame turns a frame
 * code and a map of "data" and "Status" values into an outgoing frame on the connection's postman.
 * decodeFrame dispatches on each incoming frame, updates the shared state (stored result,
 * challenge flags, frame size, pending flag, open host link) and mostly answers by calling
 * handleFrame again. When a financial response carries receipts, or the reader has asked for a
 * signature or sent its own challenge, the result is held until the reader passes a shared-secret
 * challenge, and only then goes to the event handler. Host connect, send, receive, disconnect and
 * HTTPS post requests from the reader are carried out here and answered with matching response
 * frames. The usual start is init, then the initialisation response, then a log level request,
 * whose response may start recovery of a pending transaction result.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handles the business logic between commands and responses
 *
 */
class EftBusinessLogic {

    /**
     * Supplies the postman, device, encoding and the waiting-for-signature and cancel-allowed
     * flags used throughout.
     */
    private final EftConnection connection;
    private final Charset encoding;
    /**
     * Asked for a new host link on every ConnectRequest.
     */
    private InternetConnectionFactory internetConnectionFactory;
    /**
     * Current host link. It is replaced on each ConnectRequest after the old one is closed, and
     * set to null on DisconnectRequest; while null, sends fail and receives answer with a
     * processing error.
     */
    private InternetConnection internetConnection;
    /**
     * Holds the 32 random bytes of the last challenge we sent, so the reader's reply can be
     * checked against them; empty until the first challenge.
     */
    private byte[] ourRandomNumber;
    /**
     * Financial result held while the shared-secret challenge runs, then handed to the event
     * handler once the reader is verified.
     */
    private TransactionResult storedTransactionResult;
    /**
     * While true, decodeFrame drops every frame except SharedSecretChallengeResponse. It is
     * cleared when a result is delivered or the reader reports an invalid shared secret, but not
     * when verification fails, so a reader that fails stays ignored.
     */
    private boolean challengeSent;
    /**
     * Set by a signature request or a challenge from the reader; makes the next financial or
     * recovery response go through our challenge even without receipts, and is cleared as that
     * challenge is sent.
     */
    private boolean forceSSChallenge;
    /**
     * Marks a challenge started by a recovery response, so the verified result goes to
     * transactionResultReady instead of endOfTransaction.
     */
    private boolean recovered;
    /**
     * Taken from the initialisation response's TransactionResultPending value and cleared once a
     * recovery response parses.
     */
    private boolean isTransactionPending;
    /**
     * Frame size passed to prepare for every outgoing frame except initialisation requests, which
     * use DEFAULT_PACKAGE_SIZE.
     */
    private int maxFrameSize;
    /**
     * Chooses between the XML initialisation request and the date-only one.
     */
    private boolean isBufferRequestSupported;
    private static final int DEFAULT_PACKAGE_SIZE = 2048;
    private static final String DEFAULT_BUFFER_SIZE = "2048";
    /**
     * Shared zero-length payload for frames that carry no data and for unset byte fields.
     */
    private static final byte[] empty = new byte[0];

    /**
     * Static, so one setting applies to every instance; it is passed into the XML initialisation
     * request.
     */
    public static boolean usePostMessage = false;

    /**
     * Create a new instance
     *
     * @param connection the connection which will be used
     * @param internetConnectionFactory a factory which creates new internet
     * connections
     */
    public EftBusinessLogic(EftConnection connection, InternetConnectionFactory internetConnectionFactory) {
        this.connection = connection;
        // Read once here; every later string conversion to or from bytes uses this charset.
        this.encoding = connection.getEncoding();
        this.internetConnectionFactory = internetConnectionFactory;
        this.ourRandomNumber = empty;
        // Starts with an invalid-response result so a stored result always exists before any
        // financial response arrives.
        this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
        this.maxFrameSize = DEFAULT_PACKAGE_SIZE;
        this.isBufferRequestSupported = false;
    }

    /**
     * Every outgoing frame goes onto this postman's write queue, and decodeFrame calls its
     * setInTransaction(false) when an exchange ends.
     */
    public EftPostman getPostman() {
        return this.connection.getPostman();
    }

    /**
     * Get the Eventhandler
     *
     * @return the Eventhandler
     */
    public EventHandler getEventHandler() {
        // One EventHandler instance receives the events of every connection.
        return EventHandler.getInstance();
    }

    /**
     * Reflects the last initialisation response; cleared when a recovered result parses.
     */
    public boolean isTransactionResultPending() {
        return this.isTransactionPending;
    }

    /**
     * Clears the result and challenge flags only; frame size, the pending flag, the host link and
     * the last random number stay as they were.
     */
    public void reset() {
        this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
        this.challengeSent = false;
        this.forceSSChallenge = false;
        this.recovered = false;
    }

    public void init() {
        // The map may be null here because the initialisation case never reads it.
        this.handleFrame(Frame.Code.InitialisationRequest, null);
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public void setMaxFrameSize(int length) {
        // No range check; the value goes straight to Frame.prepare for later frames.
        this.maxFrameSize = length;
    }

    /**
     * Returns what the postman's addToWriteQueue returns, or false for codes that queue nothing.
     * Values are read from the map under "data" and "Status". Null is allowed only for codes that
     * never read the map: initialisation, financial initialisation, idle state, log info,
     * challenge request and recovery requests.
     */
    public boolean handleFrame(Frame.Code code, Map data) {
        // Any outgoing frame ends a wait for a signature decision.
        connection.setWaitingForSignature(false);
        boolean ret = false;
        switch (code) {
            case InitialisationRequest:
                // Initialisation frames are always prepared with DEFAULT_PACKAGE_SIZE, because the
                // reader's buffer size is only learned from its initialisation response.
                if (isBufferRequestSupported) {
                    Logger.Log(LogLevel.Debug, "Init request with XML added. usePostMessage = " + usePostMessage);
                    String commBufferSize = DEFAULT_BUFFER_SIZE;
                    String apiVersion = "1.0";
                    byte[] init_request = EftCommandParser.buildInitRequest(apiVersion, commBufferSize, usePostMessage);
                    Frame initFrame = new Frame(code, init_request, Frame.Status.Unknown, Frame.Type.SingleFrame);
                    ret = this.getPostman().addToWriteQueue(initFrame.prepare(DEFAULT_PACKAGE_SIZE));
                } else {
                    Logger.Log(LogLevel.Debug, "Init request without XML.");
                    // The local time as a 14-digit yyyyMMddHHmmss number is passed with a length
                    // of 7 to Util.longToBcd.
                    String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    ret = this.getPostman().addToWriteQueue(new Frame(code, Util.longToBcd(Long.parseLong(date), 7), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(DEFAULT_PACKAGE_SIZE));
                }
                break;
            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                try {
                    // An IllegalArgumentException from building the request is logged, nothing is
                    // queued, and false is returned. The builder takes fields out of the map it
                    // gets, so it gets a copy and a retry builds from the caller's whole map.
                    ret = this.getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildTransactionRequest(new HashMap(data)), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                } catch (IllegalArgumentException e) {
                    Logger.Log(LogLevel.Info, e.getMessage());
                    ret = false;
                }
                break;
            case FinancialInitialisationRequest:
                // Uses the two-argument Frame constructor with no payload.
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty).prepare(this.getMaxFrameSize()));
                break;
            case IdleStateRequest:
                ret = this.getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildIdleStateRequest(), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case GetLogInfoRequest:
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty).prepare(this.getMaxFrameSize()));
                break;
            case ResetLogInfoRequest:
                // Nothing is queued, so false is returned.
                Logger.Log(code.toString() + " has not been implemented");
                break;
            case SharedSecretChallengeRequest:
                // A fresh value is generated on every challenge and stored before queueing, since
                // the reader's answer is verified against exactly this value.
                this.ourRandomNumber = Crypto.getRandomBytes(32);
                byte[] request = EftCommandParser.buildSharedSecretChallengeRequest(this.ourRandomNumber);
                ret = this.getPostman().addToWriteQueue(new Frame(Frame.Code.SharedSecretChallengeRequest, request, Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                // Set even when queueing failed, so from here on only a challenge response is
                // accepted.
                this.challengeSent = true;
                break;
            case SharedSecretChallengeResponse:
                // "data" holds the reader's random number; the answer combines it with the
                // device's encrypted shared secret and is sent with EFT_SUCCESS.
                byte[] randomNumber = (byte[]) data.get("data");
                byte[] response = EftCommandParser.buildSharedSecretChallengeResponse(connection.getDevice().getEncryptedSharedSecret(), randomNumber);
                ret = this.getPostman().addToWriteQueue(new Frame(code, response, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case SignatureRequiredResponse:
                // "data" must hold a Boolean. Accepted is sent as EFT_SUCCESS, and rejected as
                // EFT_INVALID_SIGNATURE.
                boolean accepted = (boolean) data.get("data");
                Frame frame = new Frame(code, empty, accepted ? Frame.Status.EFT_SUCCESS
                        : Frame.Status.EFT_INVALID_SIGNATURE, Frame.Type.SingleFrame);
                ret = this.getPostman().addToWriteQueue(frame.prepare(this.getMaxFrameSize()));
                break;
            case ConnectResponse:
                // The value's toString is parsed, so an Integer or a numeric string both work;
                // decodeFrame passes a Frame.Status value here.
                int responseStatus = Integer.parseInt(data.get("data").toString());
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(responseStatus), Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case ReceiveResponse:
                // Status comes from "Status". When bytes are present, the payload is a 4-byte
                // length followed by the bytes, for example 300 bytes become a 304-byte payload;
                // with no "data" the payload stays empty.
                byte[] data_bytes = (byte[]) data.get("data");
                responseStatus = Integer.parseInt(data.get("Status").toString());
                Frame f = new Frame(Frame.Code.ReceiveResponse, empty, Frame.Status.getStatus(responseStatus), Frame.Type.SingleFrame);
                if (data_bytes != null) {
                    f.appendData(Util.intToBinary(data_bytes.length, 4));
                    f.appendData(data_bytes);
                }
                ret = this.getPostman().addToWriteQueue(f.prepare(this.getMaxFrameSize()));
                break;
            case SendResponse:
                responseStatus = Integer.parseInt(data.get("data").toString());
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(responseStatus), Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case DisconnectResponse:
                responseStatus = Integer.parseInt(data.get("data").toString());
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(responseStatus), Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case SetLogLevelRequest:
                // "data" must hold an Integer; it is sent as a single byte.
                int level = ((Integer) data.get("data")).intValue();
                ret = this.getPostman().addToWriteQueue(new Frame(code, Util.intToBinary(level, 1), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(this.getMaxFrameSize()));
                break;
            case RecoverLostTransactionRequest:
                ret = this.getPostman().addToWriteQueue(new Frame(code, empty).prepare(this.getMaxFrameSize()));
                break;
            case Unknown:
                // Logged only; nothing is queued and false is returned.
                Logger.Log(code.toString() + " what is happening?");
                break;
            case CommandRequest:
                // The value is turned into a string with String.valueOf and encoded with the
                // connection's charset.
                ret = this.getPostman().addToWriteQueue(new Frame(code, String.valueOf(data.get("data")).getBytes(this.encoding)).prepare(this.getMaxFrameSize()));
                break;
        }
        return ret;
    }

    /**
     * Returns true for frames handled locally, the queueing result when a reply frame is sent, and
     * false for ignored, unknown or unanswered frames.
     */
    public boolean decodeFrame(Frame frame) {
        // Any incoming frame ends a wait for a signature decision; the SignatureRequiredRequest
        // case sets the flag again.
        connection.setWaitingForSignature(false);
        boolean ret = false;
        if (this.challengeSent && frame.getCode() != Frame.Code.SharedSecretChallengeResponse) {
            // Only respond to the shared secret response, because the challenge has
            // already been sent out.
            Logger.Log(LogLevel.Info, "Ignoring card reader because it hasn't authenticated itself properly");
            ret = false;
        } else {
            Logger.Log("Decoding: " + frame.getCode().name());
            switch (frame.getCode()) {
                case InitialisationResponse:
                    Map response = EftCommandParser.parseInitialisationResponse(frame);
                    Logger.Log(LogLevel.Full, "InitialisationResponse: " + response);
                    StatusInfo sr = new StatusInfo(response);
                    this.getEventHandler().currentTransactionStatus(sr, this.connection.getDevice());
                    // For example "4096" makes every later frame prepare with 4096; a blank or
                    // missing value restores 2048. A non-numeric value makes Integer.parseInt
                    // throw out of this method.
                    String responseValue = (String)response.get("COMM_BUFFER_SIZE");
                    if (Util.isNotBlank(responseValue)) {
                        this.setMaxFrameSize(Integer.parseInt(responseValue));
                    } else {
                        this.setMaxFrameSize(DEFAULT_PACKAGE_SIZE);
                    }
                    String pendingValue = (String)response.get("TransactionResultPending");
                    // Boolean.parseBoolean gives true only for "true" in any case, so any other
                    // text counts as not pending.
                    if (Util.isNotBlank(pendingValue)) {
                        this.isTransactionPending = Boolean.parseBoolean(pendingValue);
                    } else {
                        this.isTransactionPending = false;
                    }
                    // The next step is to send the current HapiManager log level;
                    // SetLogLevelResponse continues the start-up.
                    ret = handleFrame(Frame.Code.SetLogLevelRequest, Util.simpleDataMap(HapiManager.getLogLevel().getLevel()));
                    break;
                case IdleStateResponse:
                    // Idle state ends the current exchange with no reply.
                    this.getPostman().setInTransaction(false);
                    break;
                case SaleResponse:
                case RefundResponse:
                case SaleReversalResponse:
                case RefundReversalResponse:
                    switch (frame.getStatus()) {
                        // The reader rejected our shared secret, so an invalid-shared-secret
                        // result is reported at once, the challenge flag is cleared and the device
                        // log is requested.
                        case EFT_SHARED_SECRET_INVALID:
                            Logger.Log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                            this.getEventHandler().endOfTransaction(new TransactionResult(Util.InvalidSSResult()), this.connection.getDevice());
                            challengeSent = false;
                            ret = handleFrame(Frame.Code.GetLogInfoRequest, new HashMap());
                            break;
                        default:
                            Logger.Log(LogLevel.Info, "Authenticating pos.");
                            try {
                                // A parse failure stores an invalid response, so the receipt check
                                // below always has a result to inspect.
                                this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                            } catch (Exception e) {
                                Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                                this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                            }
                            // No forced challenge and both receipts blank delivers the result now.
                            // A receipt on either side, or a forced challenge, holds it in
                            // storedTransactionResult and starts our challenge instead.
                            if (!forceSSChallenge
                                    && Util.isBlank(storedTransactionResult.getMerchantReceipt())
                                    && Util.isBlank(storedTransactionResult.getCustomerReceipt())) {
                                this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                                challengeSent = false;
                                ret = handleFrame(Frame.Code.GetLogInfoRequest, null);
                            } else {
                                forceSSChallenge = false;
                                ret = handleFrame(Frame.Code.SharedSecretChallengeRequest, new HashMap());
                            }
                            break;
                    }
                    break;
                case FinancialInitialisationResponse:
                    // Ends the exchange and delivers the result without any challenge. On a parse
                    // failure no event is raised, yet true is still returned.
                    this.getPostman().setInTransaction(false);
                    try {
                        this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                        this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                        challengeSent = false;
                    } catch (Exception e) {
                        Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                        this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                    }
                    ret = true;
                    break;
                case SignatureRequiredRequest:
                    // Forces a challenge for the financial response that follows; the waiting flag
                    // set two lines down stays on until the next handleFrame or decodeFrame call.
                    forceSSChallenge = true;
                    response = EftCommandParser.parseSignatureRequest(frame);
                    connection.setWaitingForSignature(true);

                    this.getEventHandler().signatureRequired(new SignatureRequest(response), this.connection.getDevice());
                    ret = true;
                    break;
                case EventInfoResponse:
                    response = EftCommandParser.parseEventInfoResponse(frame);
                    sr = new StatusInfo(response);

                    // The cancel flag is updated before the status event, so handlers see the new
                    // value.
                    this.connection.setCancelAllowed(sr.isCancelAllowed());
                    this.getEventHandler().currentTransactionStatus(sr, this.connection.getDevice());
                    ret = true;
                    break;
                case SharedSecretChallengeRequest:
                    // Answers the reader's challenge, and forces our own challenge on the next
                    // financial response.
                    this.forceSSChallenge = true;
                    byte[] randomNumber = EftCommandParser.parseSharedSecretChallengeRequest(frame);
                    ret = handleFrame(Frame.Code.SharedSecretChallengeResponse, Util.simpleDataMap(randomNumber));
                    break;
                case SharedSecretChallengeResponse:
                    // If parsing throws, both stay empty and are still passed to the check below.
                    byte[] Mx = empty;
                    byte[] Zx = empty;
                    try {
                        response = EftCommandParser.parseSharedSecretChallengeResponse(frame);
                        Mx = (byte[]) response.get(ParsingRule.Mx_INFO_DATA.getName());
                        Zx = (byte[]) response.get(ParsingRule.Zx_INFO_DATA.getName());
                    } catch (Exception e) {
                        Logger.Log(LogLevel.Debug, "This exception is handled. Card reader has not been configured with a shared secret");
                    }
                    try {
                        // The check uses the random number from our last challenge and the
                        // device's shared secret converted from hex.
                        if (Crypto.verifyHmac(this.ourRandomNumber, Mx, Zx, Util.hexToBytes(connection.getDevice().getEncryptedSharedSecret()))) {
                            Logger.Log(LogLevel.Info, "Card reader authenticated.");
                            // A recovery-started challenge reports through transactionResultReady,
                            // while a sale-started one ends the transaction.
                            if (recovered) {
                                this.getEventHandler().transactionResultReady(storedTransactionResult, this.connection.getDevice());
                                recovered = false;
                            } else {
                                this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                            }
                            // Cleared only after success. On failure the flag stays set, so later
                            // frames other than a challenge response are dropped by the check at
                            // the top.
                            challengeSent = false;
                            ret = handleFrame(Frame.Code.GetLogInfoRequest, null);
                        } else {
                            Logger.Log(LogLevel.Info, "Card reader failed to authenticate it self properly. We will now ignore the card reader");
                            if (recovered) {
                                this.getEventHandler().transactionResultReady(new TransactionResult(Util.tamperedCardReader()), this.connection.device);
                                recovered = false;
                            } else {
                                this.getEventHandler().endOfTransaction(new TransactionResult(Util.tamperedCardReader()), this.connection.getDevice());
                            }
                        }
                    } catch (Exception e) {
                        // An exception here raises no event, returns false and leaves the
                        // challenge flag as it was.
                        Logger.Log(LogLevel.Info, "Unable to authenticate card reader. We will now ignore the card reader");
                    }
                    break;
                case RecoverLostTransactionResponse:
                    // Mirrors the sale handling, but reports through transactionResultReady and
                    // marks a started challenge as a recovery.
                    switch (frame.getStatus()) {
                        case EFT_SHARED_SECRET_INVALID:
                            Logger.Log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                            this.getEventHandler().transactionResultReady(new TransactionResult(Util.InvalidSSResult()), this.connection.getDevice());
                            challengeSent = false;
                            ret = handleFrame(Frame.Code.GetLogInfoRequest, new HashMap());
                            break;
                        default:
                            Logger.Log(LogLevel.Info, "Authenticating pos.");
                            try {
                                this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                                // The pending flag is cleared only when the recovered result
                                // parses.
                                isTransactionPending = false;
                            } catch (Exception e) {
                                Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                                this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                            }
                            if (!forceSSChallenge
                                    && Util.isBlank(storedTransactionResult.getMerchantReceipt())
                                    && Util.isBlank(storedTransactionResult.getCustomerReceipt())) {
                                this.getEventHandler().transactionResultReady(this.storedTransactionResult, this.connection.getDevice());
                                challengeSent = false;
                                ret = handleFrame(Frame.Code.GetLogInfoRequest, null);
                            } else {
                                forceSSChallenge = false;
                                recovered = true;
                                ret = handleFrame(Frame.Code.SharedSecretChallengeRequest, new HashMap());
                            }
                            break;
                    }
                    break;
                case ConnectRequest:
                    // The status stays at connect error when the factory returns null or open
                    // fails, and the previous link is always closed before it is replaced.
                    Frame.Status sendStatus = Frame.Status.EFT_CONNECT_ERROR;
                    Device bureau = EftCommandParser.parseHostConnect(frame);
                    if (this.internetConnection != null) {
                        this.internetConnection.close();
                    }
                    this.internetConnection = this.internetConnectionFactory.getInternetConnection(bureau);
                    if (this.internetConnection != null) {
                        if (this.internetConnection.open()) {
                            sendStatus = Frame.Status.EFT_SUCCESS;
                        } else {
                            sendStatus = Frame.Status.EFT_CONNECT_ERROR;
                        }
                    }
                    ret = handleFrame(Frame.Code.ConnectResponse, Util.simpleDataMap(sendStatus.getValue()));
                    break;
                case SendRequest:
                    boolean res = false;
                    if (this.internetConnection != null) {
                        HostData dataReq = EftCommandParser.parseHostSend(frame);
                        // The timeout arrives in seconds, for example 30 becomes 30000 ms.
                        int timeout = dataReq.getTimeout() * 1000;
                        internetConnection.setWriteTimeout(timeout);
                        try {
                            res = this.internetConnection.write(dataReq.getData());
                        } catch (IOException e) {
                            Logger.Log(LogLevel.Debug, "Unable to write to internet connection. Reason: " + e.getMessage());
                        }
                    }
                    // False covers a missing link, a write that returns false and an IOException.
                    if (res) {
                        sendStatus = Frame.Status.EFT_SUCCESS;
                    } else {
                        sendStatus = Frame.Status.EFT_SENDING_ERROR;
                    }
                    ret = handleFrame(Frame.Code.SendResponse, Util.simpleDataMap(sendStatus.getValue()));
                    break;
                case ReceiveRequest:
                    // Reads 1024-byte chunks until a read returns zero or less or throws, joining
                    // them. For example 1500 bytes then 0 gives a 1024-byte chunk and a 476-byte
                    // chunk.
                    if (this.internetConnection != null) {
                        HostData dataReq = EftCommandParser.parseHostReceive(frame);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        int len;
                        byte[] data;
                        sendStatus = Frame.Status.EFT_SUCCESS;
                        int timeout = dataReq.getTimeout() * 1000;
                        internetConnection.setReadTimeout(timeout);
                        byte[] buff = new byte[1024];
                        do {
                            try {
                                len = this.internetConnection.read(buff);
                                if (len > 0) {
                                    stream.write(buff, 0, len);
                                }
                            } catch (IOException e) {
                                Logger.Log(LogLevel.Debug, "Unable to read from internet connection. Reason: " + e.getMessage());
                                len = -1;
                            }
                        } while (len > 0);

                        // Nothing read gives EFT_RECEIVING_ERROR, but the empty array is still
                        // sent, so the frame carries a zero length.
                        if (stream.size() <= 0) {
                            sendStatus = Frame.Status.EFT_RECEIVING_ERROR;
                        }
                        data = stream.toByteArray();
                        Map responseData = Util.simpleDataMap(data);
                        responseData.put("Status", sendStatus.getValue());
                        ret = handleFrame(Frame.Code.ReceiveResponse, responseData);
                    } else {
                        // With no link, only a Status is sent, so the reply frame has no payload.
                        sendStatus = Frame.Status.EFT_PROCESSING_ERROR;
                        Map<String, Integer> data = new HashMap<String, Integer>();
                        data.put("Status", sendStatus.getValue());
                        ret = handleFrame(Frame.Code.ReceiveResponse, data);
                    }
                    break;
                case DisconnectRequest:
                    // The link is dropped to null whether or not close succeeds; without a link
                    // the reply is a processing error.
                    sendStatus = Frame.Status.EFT_PROCESSING_ERROR;
                    if (this.internetConnection != null) {
                        if (this.internetConnection.close()) {
                            sendStatus = Frame.Status.EFT_SUCCESS;
                        } else {
                            sendStatus = Frame.Status.EFT_PROCESSING_ERROR;
                        }
                        this.internetConnection = null;
                    }
                    ret = handleFrame(Frame.Code.DisconnectResponse, Util.simpleDataMap(sendStatus.getValue()));
                    break;
                case PostRequest:
                    // Post requests are answered with a ReceiveResponse frame. Any exception while
                    // splitting the request, connecting or reading turns into
                    // EFT_PROCESSING_ERROR, and the connection is closed in every case.
                    Logger.Log(LogLevel.Debug, "Processing PostRequest");
                    // parse request
                    PostData postReq = EftCommandParser.parseHostPost(frame);
                    // extract header
                    // extract data
                    // construct the http request
                    // send the http request
                    // wait for and read the http response
                    HttpPostResponse httpResponse;
                    ResponseToCardReader responseToCardReader;
                    HttpsURLConnection con = null;
                    try {
                        String httpHeader = extractHeaderFromDataPart(postReq.getData());
                        byte[] data = extractDataFromDataPart(postReq.getData(), httpHeader);

                        String http_request = extractHttpRequestUrl(postReq, httpHeader);

                        con = (HttpsURLConnection) HttpConnectionHandler.postToUrl(http_request, data);
                        httpResponse = HttpConnectionHandler.readResponse(con);
                        responseToCardReader = generateResponseToCardReader(httpResponse);
                    } catch (Exception ex) {
                        Logger.Log(LogLevel.Debug, "Caught exception in post code: " + ex.toString());
                        responseToCardReader = new ResponseToCardReader(Frame.Status.EFT_PROCESSING_ERROR);
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                    ret = handleFrame(Frame.Code.ReceiveResponse, responseToCardReader.toMap());
                    break;
                case ResetLogInfoResponse:
                    // Logged, then the exchange ends with no reply and false returned.
                    Logger.Log(frame.getCode().toString() + " has not been implemented");
                    this.getPostman().setInTransaction(false);
                    break;
                case GetLogInfoResponse:
                    // The parsed log text is handed to the event handler and the exchange ends.
                    String log = EftCommandParser.parseLogResponse(frame);
                    this.getEventHandler().deviceLogsReady(log, this.connection.getDevice());
                    this.getPostman().setInTransaction(false);
                    ret = true;
                    break;
                case SetLogLevelResponse:
                    Logger.Log(LogLevel.Full, "Succesfully set the logging level");
                    // With a pending result and auto-recovery on, a recovery request is sent and
                    // the exchange stays open. Otherwise, handlers are told a result is pending
                    // and the exchange ends.
                    if (isTransactionPending) {
                        Logger.Log(LogLevel.Full, "There is a pending TransactionResult");
                        if (HapiManager.Settings.autoRecoverTransactionResult) {
                            Logger.Log(LogLevel.Full, "Auto recovering the TransactionResult");
                            ret = this.handleFrame(Frame.Code.RecoverLostTransactionRequest, new HashMap<>());
                        } else {
                            Logger.Log(LogLevel.Full, "Not auto recovering the TransactionResult. "
                                    + "Set HapiManager.Settings.autoRecoverTransactionResult to "
                                    + "true to recover the transaction automatically.");
                            this.getEventHandler().pendingTransactionResult(this.connection.device);
                            this.getPostman().setInTransaction(false);
                        }
                    } else {
                        this.getPostman().setInTransaction(false);
                    }
                    break;
                case CommandResponse: {
                    // The exchange ends whether or not the response was understood.
                    ret = handleCommandResponse(frame);
                    this.getPostman().setInTransaction(false);
                }
                break;
                default:
                    // Unlisted codes are logged and false is returned.
                    Logger.Log(frame.getCode().toString() + " unknown!!!!");
                    break;
            }
        }

        return ret;
    }

    /**
     * Decodes the payload as XML with the connection's charset and dispatches on its
     * "topLevelElement" entry. Returns true only when a report event is raised; a blank payload, a
     * missing or unlisted element and a failed report all return false.
     */
    boolean handleCommandResponse(Frame frame) {
        String xml = new String(frame.getData(), this.encoding);
        if (Util.isBlank(xml)) {
            Logger.Log(LogLevel.Info, "Error, blank xml in command response");
            return false;
        }
        Map<String, String> xml_map = Parser.xmlToMap(xml);
        if (xml_map.containsKey("topLevelElement")) {
            switch (xml_map.get("topLevelElement")) {
                case "getReportResponse":
                    // Needs StatusMessage equal to "Success" in any case and a Data entry; the
                    // Data text goes out as the EMV configuration result.
                    if (xml_map.get("StatusMessage").equalsIgnoreCase("Success") && xml_map.containsKey("Data")) {
                        this.getEventHandler().reportResult(TypeOfResult.EMVCONFIGURATION, xml_map.get("Data"), null, this.connection.getDevice());
                        return true;
                    } else {
                        Logger.Log(LogLevel.Info, "getReportResponse received but no valid data");
                        return false;
                    }
                case "getStatusResponse":
                    // Status and Bluetooth name responses both build a DeviceStatus from the whole
                    // map and differ only in the result type.
                    DeviceStatus status = new DeviceStatus(xml_map);
                    this.getEventHandler().reportResult(TypeOfResult.STATUS, null, status, this.connection.getDevice());
                    return true;
                case "getBluetoothNameResponse":
                    status = new DeviceStatus(xml_map);
                    this.getEventHandler().reportResult(TypeOfResult.BLUETOOTHNAME, null, status, this.connection.getDevice());
                    return true;
            }
        }
        Logger.Log(LogLevel.Info, "Error, invalid xml in command response");
        return false;
    }

    /**
     * The header is the text before the first blank line; with no blank line the whole text is
     * returned as the header. The bytes are decoded with the platform default charset.
     */
    private String extractHeaderFromDataPart(byte[] dataPart) {
        String httpString = new String(dataPart);
        String[] headerSplit = httpString.split("\r\n\r\n");
        return headerSplit[0];
    }

    /**
     * The body is everything after the header and its 4 separator bytes. For example a
     * 100-character header in a 150-byte part leaves a 46-byte body; a header with no separator is
     * as long as the text, so the check throws.
     */
    private byte[] extractDataFromDataPart(byte[] dataPart, String httpHeader) {
        int size_of_header = httpHeader.length();
        if (size_of_header + 4 > dataPart.length) {
            throw new IllegalArgumentException("Post request is missing the end of the http header");
        }
        byte[] data = new byte[dataPart.length - (size_of_header + 4)];
        System.arraycopy(dataPart, size_of_header + 4, data, 0, dataPart.length - (size_of_header + 4));
        return data;
    }

    private String extractHttpRequestUrl(PostData postReq, String httpHeader) {
        // extract 2nd word of first line in httpRequest
        String[] requestLine = httpHeader.split("\r\n")[0].split(" ");
        // A request line with fewer than two words throws, which the PostRequest case turns into a
        // processing error.
        if (requestLine.length < 2) {
            throw new IllegalArgumentException("Post request has an invalid request line");
        }
        String path = requestLine[1];
        String httpRequestUrl = "https://" + postReq.getMainHost() + ":" + postReq.getMainPort() + path;
        Logger.Log(LogLevel.Debug, "http request: " + httpRequestUrl);
        return httpRequestUrl;
    }

    /**
     * Sends a status line such as "HTTP/1.1 200 OK" and a blank line ahead of the response body.
     */
    private ResponseToCardReader generateResponseToCardReader(HttpPostResponse httpResponse) {
        Frame.Status eftStatus = Frame.Status.EFT_SUCCESS;
        String header = MessageFormat.format("HTTP/1.1 {0} {1}\r\n\r\n", httpResponse.getResponseCode(), httpResponse.getResponseMessage());
        Logger.Log(LogLevel.Debug, header);
        byte[] header_byte_buffer = header.getBytes();
        int headerLength = header_byte_buffer.length;
        int responseLength = httpResponse.getResponseData().length;
        byte[] buffer = new byte[headerLength + responseLength];
        // With an empty body the header is not copied and the status becomes EFT_RECEIVING_ERROR,
        // though the buffer is still sent.
        if (responseLength > 0) {
            System.arraycopy(header_byte_buffer, 0, buffer, 0, header_byte_buffer.length);
            System.arraycopy(httpResponse.getResponseData(), 0, buffer, headerLength, responseLength);
        } else {
            eftStatus = Frame.Status.EFT_RECEIVING_ERROR;
        }
        return new ResponseToCardReader(eftStatus, buffer);
    }

    /**
     * Pairs a status with the bytes to return, and converts them into the map that the
     * ReceiveResponse case of handleFrame reads.
     */
    private class ResponseToCardReader {
        private Frame.Status status;
        private byte[] data;
        private static final String STATUS = "Status";

        ResponseToCardReader(Frame.Status status) {
            this.status = status;
        }

        ResponseToCardReader(Frame.Status status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        /**
         * A processing error yields only a Status, so the reply frame has no payload. Any other
         * status wraps the bytes with Util.simpleDataMap, as the ReceiveRequest path does, and
         * then adds the Status.
         */
        Map<String, Object> toMap() {
            Map mapResponse;
            switch (this.status) {
                case EFT_PROCESSING_ERROR:
                    mapResponse = new HashMap();
                    mapResponse.put(STATUS, Frame.Status.EFT_PROCESSING_ERROR.getValue());
                    break;
                default:
                    mapResponse = Util.simpleDataMap(data);
                    mapResponse.put(STATUS, status.getValue());
                    break;
            }
            return mapResponse;
        }
    }
}
