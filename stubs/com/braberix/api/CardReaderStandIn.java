/*
 * Imitates an EFT card reader over the frame wire format for tests: startTls or serveBluetooth
 * begins a Session for each link, and each new session closes the one before. In each Session, one
 * thread reads header fields and joins data parts until a part of type 0 or 3, then hands the
 * whole frame to handle. The other thread writes the byte arrays that send queues, each as a
 * single type-0 part. handle answers from the frame's fields, the reader's shared secret and its
 * state, under the object's lock. It then files the frame in received, where awaitFrame finds it
 * by code. The public send methods queue the frames a reader starts by itself.
 */
package com.braberix.api;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocketFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for an EFT card reader, a device that cannot be had here. It speaks the wire format
 * (code 2 bytes, status 2, type 1, data length 2, data) over a TLS server socket on localhost, or
 * over the streams of Robolectric's Bluetooth socket, and answers each request from its content,
 * its own shared secret and its state. A test can also have it send the frames a reader starts
 * itself: event info, a signature request, its challenge, host connect, send, receive, disconnect
 * and post.
 */
public class CardReaderStandIn {

    /**
     * Answer a financial request at once; when false the test calls answerTransaction.
     */
    public volatile boolean answerAtOnce = true;
    /**
     * Put receipts in the financial responses.
     */
    public volatile boolean withReceipts;
    /**
     * A result lost before the last init, reported as pending and given on recovery.
     */
    public volatile boolean resultPending;
    public volatile int logLevel = -1;

    private final byte[] sharedSecret;
    private final SecureRandom random = new SecureRandom();
    private final List<Frame> received = new ArrayList<Frame>();
    private final StringBuilder log = new StringBuilder();
    private volatile Session session;
    private ServerSocket server;
    private int transactionCount;
    private Frame.Code pendingRequest;
    private long amount;
    private int currency;
    private String origTransId = "";
    private byte[] ourChallenge;
    private Boolean phoneAuthenticated;
    private Boolean signatureAccepted;
    private int sessions;

    public CardReaderStandIn(String sharedSecretHex) {
        this.sharedSecret = java.util.HexFormat.of().parseHex(sharedSecretHex);
    }

    /**
     * Listens for the phone on a TLS server socket on localhost and returns its port.
     */
    public int startTls() throws IOException {
        server = SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getByName("localhost"));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        startSession(socket.getInputStream(), socket.getOutputStream(), socket);
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        });
        return server.getLocalPort();
    }

    /**
     * Speaks over each Bluetooth socket that sockets gives once it is connected, as the reader at
     * the other end of the RFCOMM link: its streams are those of Robolectric's socket, and the link
     * ends for the phone when the socket is closed.
     */
    public void serveBluetooth(final Supplier<BluetoothSocket> sockets) {
        daemon(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket served = null;
                while (true) {
                    final BluetoothSocket socket = sockets.get();
                    if (socket != null && socket != served && socket.isConnected()) {
                        served = socket;
                        startSession(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), null);
                    } else if (served != null && !served.isConnected() && session != null) {
                        session.close();
                    }
                    pause(20);
                }
            }
        });
    }

    /**
     * The socket of a card reader connection, for serveBluetooth.
     */
    public static BluetoothSocket socketOf(Connection connection) {
        try {
            final java.lang.reflect.Field field = SocketConnection.class.getDeclaredField("socket");
            field.setAccessible(true);
            return connection == null ? null : (BluetoothSocket) field.get(connection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized int getSessions() {
        return sessions;
    }

    /**
     * Ends the link, as a reader that is switched off.
     */
    public void dropLink() {
        session.close();
    }

    public void stop() throws IOException {
        server.close();
        if (session != null) {
            session.close();
        }
    }

    /**
     * Waits up to 10 s for a frame from the phone with this code, and takes it.
     */
    public Frame awaitFrame(Frame.Code code) throws InterruptedException {
        return awaitFrame(code, 10000);
    }

    public Frame awaitFrame(Frame.Code code, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        synchronized (received) {
            while (true) {
                for (Iterator<Frame> it = received.iterator(); it.hasNext(); ) {
                    final Frame frame = it.next();
                    if (frame.getCode() == code) {
                        it.remove();
                        return frame;
                    }
                }
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    // Frames the reader starts itself

    public void sendEventInfo(String message, boolean cancelAllowed) {
        send(Frame.Code.EventInfoResponse, Frame.Status.EFT_SUCCESS, lengthPrefixed(2, text("<EventInfo><StatusMessage>" + message
                + "</StatusMessage><CancelAllowed>" + cancelAllowed + "</CancelAllowed></EventInfo>")));
    }

    public void requestSignature(String merchantReceipt) {
        send(Frame.Code.SignatureRequiredRequest, Frame.Status.EFT_SUCCESS, concat(lengthPrefixed(2, text(merchantReceipt)), number(0, 2)));
    }

    /**
     * Challenges the phone; the answer is checked with this reader's secret, and a failed answer
     * makes the next financial response EFT_SHARED_SECRET_INVALID.
     */
    public synchronized void challengePhone() {
        ourChallenge = new byte[32];
        random.nextBytes(ourChallenge);
        phoneAuthenticated = false;
        send(Frame.Code.SharedSecretChallengeRequest, Frame.Status.EFT_SUCCESS, lengthPrefixed(2, ourChallenge));
    }

    public synchronized Boolean isPhoneAuthenticated() {
        return phoneAuthenticated;
    }

    public void hostConnect(String host, int port, int timeoutSeconds) {
        send(Frame.Code.ConnectRequest, Frame.Status.EFT_SUCCESS, concat(lengthPrefixed(1, text(host)), number(port, 2), number(timeoutSeconds, 2)));
    }

    public void hostSend(byte[] data, int timeoutSeconds) {
        send(Frame.Code.SendRequest, Frame.Status.EFT_SUCCESS, concat(number(timeoutSeconds, 2), lengthPrefixed(2, data)));
    }

    public void hostReceive(int maxLength, int timeoutSeconds) {
        send(Frame.Code.ReceiveRequest, Frame.Status.EFT_SUCCESS, concat(number(maxLength, 2), number(timeoutSeconds, 2)));
    }

    public void hostDisconnect() {
        send(Frame.Code.DisconnectRequest, Frame.Status.EFT_SUCCESS, new byte[0]);
    }

    public void hostPost(String host, int port, byte[] httpRequest, int timeoutSeconds) {
        final byte[] hostBytes = text(host);
        send(Frame.Code.PostRequest, Frame.Status.EFT_SUCCESS, concat(number(port, 2), number(port, 2), number(timeoutSeconds, 2),
                number(hostBytes.length, 1), number(hostBytes.length, 1), number(httpRequest.length, 2), hostBytes, hostBytes, httpRequest));
    }

    /**
     * Answers the financial request in progress: authorised when the amount is positive and no
     * signature was declined; EFT_SHARED_SECRET_INVALID when the phone failed this reader's
     * challenge.
     */
    public synchronized void answerTransaction() {
        final Frame.Status status = Boolean.FALSE.equals(phoneAuthenticated) ? Frame.Status.EFT_SHARED_SECRET_INVALID : Frame.Status.EFT_SUCCESS;
        final boolean authorised = amount > 0 && !Boolean.FALSE.equals(signatureAccepted);
        final String type = pendingRequest.name().replace("Request", "");
        send(Frame.Code.valueOf(type + "Response"), status, financialData(authorised, type));
        phoneAuthenticated = null;
        signatureAccepted = null;
    }

    // The phone's frames

    private synchronized void handle(Frame frame) throws IOException {
        final byte[] data = frame.getData();
        final DataInputStream fields = new DataInputStream(new java.io.ByteArrayInputStream(data));
        log.append(frame.getCode()).append('\n');
        switch (frame.getCode()) {
            case InitialisationRequest:
                send(Frame.Code.InitialisationResponse, Frame.Status.EFT_SUCCESS, concat(number(2048, 2), text("SN00012345"),
                        number(1, 1), number(2, 1), number(3, 1), number(4, 1), number(5, 1), text("STANDIN "), text("1.0.0   "),
                        lengthPrefixed(2, text("<InitResponse><TransactionResultPending>" + resultPending + "</TransactionResultPending></InitResponse>"))));
                break;
            case SetLogLevelRequest:
                logLevel = data[0];
                send(Frame.Code.SetLogLevelResponse, Frame.Status.EFT_SUCCESS, new byte[0]);
                break;
            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                pendingRequest = frame.getCode();
                currency = fields.readUnsignedShort();
                amount = fields.readInt() & 0xFFFFFFFFL;
                fields.readUnsignedByte();
                final byte[] origId = new byte[fields.readUnsignedByte()];
                fields.readFully(origId);
                origTransId = new String(origId, StandardCharsets.UTF_8);
                if (answerAtOnce) {
                    answerTransaction();
                }
                break;
            case FinancialInitialisationRequest:
                pendingRequest = frame.getCode();
                amount = 0;
                send(Frame.Code.FinancialInitialisationResponse, Frame.Status.EFT_SUCCESS, financialData(true, "FinancialInitialisation"));
                break;
            case RecoverLostTransactionRequest:
                resultPending = false;
                amount = 500;
                currency = 826;
                send(Frame.Code.RecoverLostTransactionResponse, Frame.Status.EFT_SUCCESS, financialData(true, "Sale"));
                break;
            case SharedSecretChallengeRequest:
                final byte[] challenge = new byte[fields.readUnsignedShort()];
                fields.readFully(challenge);
                final byte[] mx = new byte[32];
                random.nextBytes(mx);
                send(Frame.Code.SharedSecretChallengeResponse, Frame.Status.EFT_SUCCESS, concat(lengthPrefixed(2, mx), lengthPrefixed(2, hmac(mx, challenge))));
                break;
            case SharedSecretChallengeResponse:
                final byte[] theirMx = new byte[fields.readUnsignedShort()];
                fields.readFully(theirMx);
                final byte[] zx = new byte[fields.readUnsignedShort()];
                fields.readFully(zx);
                phoneAuthenticated = MessageDigest.isEqual(hmac(theirMx, ourChallenge), zx);
                break;
            case SignatureRequiredResponse:
                signatureAccepted = frame.getStatus() == Frame.Status.EFT_SUCCESS;
                if (answerAtOnce) {
                    answerTransaction();
                }
                break;
            case IdleStateRequest:
                send(Frame.Code.IdleStateResponse, Frame.Status.EFT_SUCCESS, new byte[0]);
                break;
            case GetLogInfoRequest:
                send(Frame.Code.GetLogInfoResponse, Frame.Status.EFT_SUCCESS, lengthPrefixed(2, text(log.toString())));
                break;
            case CommandRequest:
                send(Frame.Code.CommandResponse, Frame.Status.EFT_SUCCESS, text(commandAnswer(new String(data, StandardCharsets.UTF_8))));
                break;
            default:
                break;
        }
        synchronized (received) {
            received.add(frame);
            received.notifyAll();
        }
    }

    private String commandAnswer(String command) {
        final Matcher name = Pattern.compile("<(\\w+)").matcher(command);
        switch (name.find() ? name.group(1) : command.trim()) {
            case "getReport":
                return "<getReportResponse><StatusMessage>Success</StatusMessage><Data>EMV configuration of SN00012345</Data></getReportResponse>";
            case "getStatus":
                return "<getStatusResponse><SerialNumber>SN00012345</SerialNumber><BatteryStatus>OK</BatteryStatus><BatterymV>4100</BatterymV>"
                        + "<BatteryCharging>false</BatteryCharging><ExternalPower>true</ExternalPower><ApplicationName>STANDIN</ApplicationName>"
                        + "<ApplicationVersion>1.0.0</ApplicationVersion><StatusMessage>Ready</StatusMessage></getStatusResponse>";
            case "getBluetoothName":
                return "<getBluetoothNameResponse><BluetoothName>StandIn-12345</BluetoothName></getBluetoothNameResponse>";
            default:
                return "<commandError><StatusMessage>Unknown command</StatusMessage></commandError>";
        }
    }

    private byte[] financialData(boolean authorised, String type) {
        final String transactionId = "TX" + (++transactionCount);
        final String summary = type + " " + amount + " " + currency + (origTransId.isEmpty() ? "" : " of " + origTransId)
                + (authorised ? " AUTHORISED " : " DECLINED ") + transactionId;
        return concat(number(authorised ? 0 : 1, 1), number((int) (authorised ? amount : 0), 4), lengthPrefixed(1, text(transactionId)),
                lengthPrefixed(2, text(withReceipts ? "MERCHANT COPY\n" + summary : "")),
                lengthPrefixed(2, text(withReceipts ? "CUSTOMER COPY\n" + summary : "")),
                lengthPrefixed(2, text("<FinancialTransactionResponse><StatusMessage>" + summary + "</StatusMessage></FinancialTransactionResponse>")));
    }

    private byte[] hmac(byte[] mx, byte[] challenge) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedSecret, "HmacSHA256"));
            mac.update(mx);
            return mac.doFinal(challenge);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The link

    private void send(Frame.Code code, Frame.Status status, byte[] data) {
        session.out.add(concat(number(code.getValue(), 2), number(status.getValue(), 2), number(0, 1), lengthPrefixed(2, data)));
    }

    private synchronized void startSession(InputStream input, OutputStream output, Closeable link) {
        if (session != null) {
            session.close();
        }
        sessions++;
        session = new Session(input, output, link);
    }

    /**
     * One link to the phone: a thread reads its frames, another writes ours.
     */
    private class Session {
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
        private final OutputStream output;
        private final Closeable link;
        private volatile boolean open = true;

        Session(final InputStream input, OutputStream output, Closeable link) {
            this.output = output;
            this.link = link;
            daemon(new Runnable() {
                @Override
                public void run() {
                    readFrames(new DataInputStream(input));
                }
            });
            daemon(new Runnable() {
                @Override
                public void run() {
                    writeFrames();
                }
            });
        }

        private void readFrames(DataInputStream in) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            try {
                while (open) {
                    final int code = in.readUnsignedShort();
                    final int status = in.readUnsignedShort();
                    final int type = in.readUnsignedByte();
                    final byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    joined.write(data);
                    if (type == 0 || type == 3) {
                        handle(new Frame(Frame.Code.getCode(code), joined.toByteArray(), Frame.Status.getStatus(status), Frame.Type.SingleFrame));
                        joined = new ByteArrayOutputStream();
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        private void writeFrames() {
            try {
                while (open) {
                    output.write(out.take());
                    output.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        void close() {
            open = false;
            try {
                output.close();
                if (link != null) {
                    link.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static byte[] number(int value, int length) {
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] lengthPrefixed(int lengthBytes, byte[] data) {
        return concat(number(data.length, lengthBytes), data);
    }

    static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.write(part, 0, part.length);
        }
        return joined.toByteArray();
    }

    static void daemon(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
