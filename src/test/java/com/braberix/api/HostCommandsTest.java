/*
 * Checks that the phone carries out the host commands a card reader sends while a sale is in
 * progress: connect, send, receive, disconnect and HTTPS post, each to a local acquirer. Before
 * each test, a sale request goes to the reader, which holds it unanswered, so every command
 * arrives during an open transaction. Each step has the reader send a request frame, then waits
 * for the phone's response frame with the matching code and asserts its status. For receives, the
 * response data is also decoded past its 4-byte length field.
 */
package com.braberix.api;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The stand-in card reader reaching the stand-in acquirer through the phone, during a sale.
 */
@RunWith(RobolectricTestRunner.class)
public class HostCommandsTest extends EftTestBase {

    /**
     * A new acquirer is made for each test. It starts only the server a test asks for, and stop()
     * closes whichever one was started.
     */
    private final AcquirerStandIn acquirer = new AcquirerStandIn();

    @Before
    public void startSale() throws Exception {
        // With answerAtOnce false, the reader leaves the sale pending instead of answering it, so
        // the host commands below reach the phone mid-transaction.
        reader.answerAtOnce = false;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("100")));
        assertNotNull(reader.awaitFrame(Frame.Code.SaleRequest));
    }

    @After
    public void stopAcquirer() throws Exception {
        acquirer.stop();
    }

    /**
     * awaitFrame removes the first frame with this code that it finds, so repeated calls for the
     * same code read successive responses.
     */
    private Frame.Status status(Frame.Code response) throws InterruptedException {
        return reader.awaitFrame(response).getStatus();
    }

    /**
     * Binding to port 0 takes a free port, and closing the socket straight away leaves a port with
     * nothing listening on it.
     */
    private static int closedPort() throws Exception {
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * ReceiveResponse data is a 4-byte length followed by that many bytes. For "ANSWER PAY 100"
     * that is 14 bytes, so data is 18 long and the prefix reads 14.
     */
    private String received() throws InterruptedException {
        final Frame response = reader.awaitFrame(Frame.Code.ReceiveResponse);
        assertEquals(Frame.Status.EFT_SUCCESS, response.getStatus());
        final byte[] data = response.getData();
        assertEquals(data.length - 4, Util.binaryToInt(Arrays.copyOf(data, 4)));
        return new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
    }

    @Test
    public void connectSucceedsOnlyWhereTheAcquirerListens() throws Exception {
        // A refused connect gives EFT_CONNECT_ERROR, and the same reader can then connect
        // successfully to a live port.
        reader.hostConnect("localhost", closedPort(), 1);
        assertEquals(Frame.Status.EFT_CONNECT_ERROR, status(Frame.Code.ConnectResponse));
        reader.hostConnect("localhost", acquirer.startTls(), 2);
        assertEquals(Frame.Status.EFT_SUCCESS, status(Frame.Code.ConnectResponse));
    }

    @Test
    public void sendAndReceiveReachTheAcquirer() throws Exception {
        // With no link yet, send fails with EFT_SENDING_ERROR, but receive fails with
        // EFT_PROCESSING_ERROR.
        reader.hostSend("PAY 100".getBytes(StandardCharsets.UTF_8), 1);
        assertEquals(Frame.Status.EFT_SENDING_ERROR, status(Frame.Code.SendResponse));
        reader.hostReceive(1024, 1);
        assertEquals(Frame.Status.EFT_PROCESSING_ERROR, status(Frame.Code.ReceiveResponse));

        reader.hostConnect("localhost", acquirer.startTls(), 2);
        assertEquals(Frame.Status.EFT_SUCCESS, status(Frame.Code.ConnectResponse));
        reader.hostSend("PAY 100".getBytes(StandardCharsets.UTF_8), 1);
        assertEquals(Frame.Status.EFT_SUCCESS, status(Frame.Code.SendResponse));
        reader.hostReceive(1024, 1);
        // The TLS acquirer echoes each chunk it reads with "ANSWER " in front.
        assertEquals("ANSWER PAY 100", received());
        // Nothing more is queued, so after the 1 s timeout the phone answers EFT_RECEIVING_ERROR,
        // with a zero length in the data.
        reader.hostReceive(1024, 1);
        final Frame nothing = reader.awaitFrame(Frame.Code.ReceiveResponse);
        assertEquals(Frame.Status.EFT_RECEIVING_ERROR, nothing.getStatus());
        assertEquals(0, Util.binaryToInt(nothing.getData()));
    }

    @Test
    public void disconnectEndsTheLinkToTheAcquirer() throws Exception {
        reader.hostConnect("localhost", acquirer.startTls(), 2);
        assertEquals(Frame.Status.EFT_SUCCESS, status(Frame.Code.ConnectResponse));
        reader.hostDisconnect();
        assertEquals(Frame.Status.EFT_SUCCESS, status(Frame.Code.DisconnectResponse));
        // After a disconnect, send and receive fail exactly as they do before any connect, and a
        // second disconnect gives EFT_PROCESSING_ERROR.
        reader.hostSend("PAY 100".getBytes(StandardCharsets.UTF_8), 1);
        assertEquals(Frame.Status.EFT_SENDING_ERROR, status(Frame.Code.SendResponse));
        reader.hostReceive(1024, 1);
        assertEquals(Frame.Status.EFT_PROCESSING_ERROR, status(Frame.Code.ReceiveResponse));
        reader.hostDisconnect();
        assertEquals(Frame.Status.EFT_PROCESSING_ERROR, status(Frame.Code.DisconnectResponse));
    }

    @Test
    public void postGoesOverHttpsToTheRequestsHostAndPath() throws Exception {
        final int port = acquirer.startHttps();
        final String request = "POST /authorise HTTP/1.1\r\nHost: acquirer\r\nContent-Type: text/plain\r\n\r\namount=100";
        // The connection goes to the host and port given in the command, not to the Host header.
        // The acquirer echoes the request path and body. The phone's answer comes back as a
        // ReceiveResponse holding the status line, a blank line and the body, with no headers
        // between them.
        reader.hostPost("localhost", port, request.getBytes(StandardCharsets.UTF_8), 5);
        assertEquals("HTTP/1.1 200 OK\r\n\r\nANSWER /authorise amount=100", received());

        // A request that stops after its headers, with no blank line or body, fails as
        // EFT_PROCESSING_ERROR. So does a post to a closed port, unlike hostConnect, which reports
        // EFT_CONNECT_ERROR there.
        reader.hostPost("localhost", port, "POST /authorise HTTP/1.1\r\nHost: acquirer".getBytes(StandardCharsets.UTF_8), 5);
        assertEquals(Frame.Status.EFT_PROCESSING_ERROR, status(Frame.Code.ReceiveResponse));
        reader.hostPost("localhost", closedPort(), request.getBytes(StandardCharsets.UTF_8), 5);
        assertEquals(Frame.Status.EFT_PROCESSING_ERROR, status(Frame.Code.ReceiveResponse));
    }
}
