package com.braberix.api;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Connect, sell and disconnect through AndroidConnectionManager, on the simulator and on the
 * stand-in card reader over TLS.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest extends EftTestBase {

    @Test
    public void simulatorConnectsAndSells() throws Exception {
        // The simulator needs no setup and is listed as exactly one device.
        final List<Device> simulated = manager.listDevices(ConnectionMethod.SIMULATOR);
        assertEquals(1, simulated.size());
        device = simulated.get(0);
        assertTrue(manager.connect(device));
        assertEquals(ConnectionStatus.Initializing, await("status"));
        assertEquals(ConnectionStatus.Connected, await("status"));
        assertTrue(manager.sendToDevice(device, Frame.Code.RefundRequest, sale("250")));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals("0", result.getFinancialStatus());
        assertEquals("250", result.getAuthorisedAmount());
        // The simulator builds its message from the request, so the amount and the 826 currency
        // from sale come back in it.
        assertEquals("Refund of 250 in currency 826 authorised", result.getStatusMessage());
        assertTrue(manager.disconnect(device));
        assertEquals(ConnectionStatus.Disconnected, await("status"));
    }

    @Test
    public void readerConnectsAndSellsWithoutReceipts() throws Exception {
        // Set before connect, whose init sends SetLogLevelRequest; the reader then holds the Debug
        // level, and switching to Info afterwards does not change it.
        HapiManager.setLogLevel(LogLevel.Debug);
        connect();
        assertEquals(LogLevel.Debug.getLevel(), reader.logLevel);
        HapiManager.setLogLevel(LogLevel.Info);
        // Connecting again to the device already connected still returns true.
        assertTrue(manager.connect(device));
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("1000")));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals("0", result.getFinancialStatus());
        assertEquals("1000", result.getAuthorisedAmount());
        assertEquals("TX1", result.getTransactionId());
        assertTrue(((String) await("logs")).contains("SaleRequest"));
        // Without receipts no challenge is sent: none reaches the reader within 100 ms.
        assertNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeRequest, 100));
        idle();
        assertTrue(manager.disconnect(device));
        assertEquals(ConnectionStatus.Disconnected, await("status"));
        // A completed disconnect leaves no active connection.
        assertNull(manager.activeConnection);
    }

    @Test
    public void saleWithReceiptsIsReleasedAfterTheReaderAnswersOurChallenge() throws Exception {
        // With the device's secret empty, the manager's default is used, so the challenge is still
        // made with SECRET and passes.
        device.setSharedSecret("");
        manager.defaultSharedSecret(SECRET);
        reader.withReceipts = true;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("700")));
        // The challenge goes out after the sale and before its result is released as the end
        // event.
        assertNotNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeRequest));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals("700", result.getAuthorisedAmount());
        assertTrue(result.getMerchantReceipt().startsWith("MERCHANT COPY"));
        assertTrue(result.getCustomerReceipt().startsWith("CUSTOMER COPY"));
        assertNotNull(reader.awaitFrame(Frame.Code.GetLogInfoRequest));
    }

    @Test
    public void readerFailingOurChallengeIsReportedAndIgnored() throws Exception {
        // A secret the reader does not share makes the reader's answer fail, so the sale ends with
        // the tampered-reader result instead of the reader's own.
        manager.setSharedSecret(device, "FF112233445566778899AABBCCDDEEFF");
        reader.withReceipts = true;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("700")));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals(Util.FAILED_STATUS, result.getFinancialStatus());
        assertEquals(Util.tamperedCardReader().get("StatusMessage"), result.getStatusMessage());
        // After that failure, later reader events for the transaction are dropped: no
        // transactionStatus within 500 ms.
        reader.sendEventInfo("Remove card", false);
        assertTrue(none("transactionStatus", 500));
    }

    @Test
    public void secondCommandIsRefusedDuringATransactionAndSoAreDisconnectAndConnect() throws Exception {
        // answerAtOnce false keeps the sale open until answerTransaction, so the following calls
        // meet a transaction in progress.
        reader.answerAtOnce = false;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("100")));
        final long start = System.currentTimeMillis();
        assertFalse(manager.sendToDevice(device, Frame.Code.RefundRequest, sale("100")));
        // The refusal is not immediate: the second send returns false only after at least 900 ms.
        assertTrue(System.currentTimeMillis() - start >= 3 * 300);
        assertFalse(manager.disconnect(device));
        // Connecting to another device is refused too, and the reader's connection stays the
        // active one.
        assertFalse(manager.connect(manager.listDevices(ConnectionMethod.SIMULATOR).get(0)));
        assertEquals(device, manager.activeConnection.getDevice());
        reader.answerTransaction();
        assertEquals("100", ((TransactionResult) await("end")).getAuthorisedAmount());
        // The refused refund never reached the reader.
        assertNull(reader.awaitFrame(Frame.Code.RefundRequest, 100));
    }

    @Test
    public void sendToDeviceConnectsFirstAndUnbuildableRequestsAreNotSent() throws Exception {
        // No connect beforehand: sendToDevice opens the connection itself, seen as Initializing
        // before the result.
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("42")));
        assertEquals(ConnectionStatus.Initializing, await("status"));
        assertEquals("42", ((TransactionResult) await("end")).getAuthorisedAmount());
        assertNotNull(reader.awaitFrame(Frame.Code.SaleRequest));
        idle();
        // "forty" is no amount, so the request cannot be built; the call returns false and no
        // SaleRequest reaches the reader within 300 ms.
        assertFalse(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("forty")));
        assertNull(reader.awaitFrame(Frame.Code.SaleRequest, 300));
    }

    @Test
    public void connectingToAnotherDeviceDisconnectsTheFirst() throws Exception {
        connect();
        // A new Device object with the same host and port counts as the connected one: connect
        // returns true and the reader keeps a single session.
        assertTrue(manager.connect(new Device("Reader", "localhost", device.getPort(), ConnectionMethod.HTTPS, 5000)));
        assertEquals(1, reader.getSessions());
        final Device simulator = manager.listDevices(ConnectionMethod.SIMULATOR).get(0);
        // Switching to the simulator first disconnects the reader, which reports Disconnected for
        // the test's device.
        assertTrue(manager.connect(simulator));
        assertEquals(ConnectionStatus.Disconnected, await("status"));
        assertEquals(simulator, manager.activeConnection.getDevice());
    }

    @Test
    public void sendingToAnotherDeviceReplacesAConnectionThatIsDown() throws Exception {
        connect();
        // The reader closes the link; the test then sends to another device while the first
        // connection is down.
        reader.dropLink();
        assertEquals(ConnectionStatus.Disconnected, await("status"));
        device = manager.listDevices(ConnectionMethod.SIMULATOR).get(0);
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("5")));
        assertEquals("5", ((TransactionResult) await("end")).getAuthorisedAmount());
        assertEquals(device, manager.activeConnection.getDevice());
        // Replacing the down connection brought no second session on the reader.
        assertEquals(1, reader.getSessions());
    }

    @Test
    public void disconnectDuringTheReconnectionDelayEndsTheThreadAndOpensNothing() throws Exception {
        // Threads present before connect are subtracted, leaving exactly the one connect started.
        final Set<Thread> before = reconnectionThreads();
        connect();
        final Set<Thread> started = reconnectionThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        // Full level makes the reconnection message get logged; the loop polls every 50 ms for at
        // most 300 rounds, about 15 s.
        HapiManager.setLogLevel(LogLevel.Full);
        reader.dropLink();
        for (int i = 0; i < 300 && !logged("Attempting to reconnect."); i++) {
            Thread.sleep(50);
        }
        HapiManager.setLogLevel(LogLevel.Info);
        assertTrue(logged("Attempting to reconnect."));
        // Disconnecting while the thread waits out its reconnection delay ends that thread within
        // 2 s and opens no second session.
        assertTrue(manager.disconnect(device));
        final Thread thread = started.iterator().next();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(1, reader.getSessions());
    }

    /**
     * Collects each thread with any stack frame in a class nested in Connection, whose binary name
     * is Connection's name followed by '$'; a set keeps a thread once even when several frames
     * match.
     */
    private static Set<Thread> reconnectionThreads() {
        final Set<Thread> threads = new HashSet<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(Connection.class.getName() + "$")) {
                    threads.add(thread.getKey());
                }
            }
        }
        return threads;
    }

    /**
     * True when any message under the library's log tag starts with start; ShadowLog keeps what
     * Robolectric captured from android.util.Log.
     */
    private static boolean logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Braberix")) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readerDroppingTheLinkIsReconnected() throws Exception {
        connect();
        // With automatic reconnection, a drop gives Disconnected, Initializing and Connected in
        // order, a fresh SetLogLevelRequest and a second session on the reader.
        reader.dropLink();
        assertEquals(ConnectionStatus.Disconnected, await("status"));
        assertEquals(ConnectionStatus.Initializing, await("status"));
        assertEquals(ConnectionStatus.Connected, await("status"));
        assertNotNull(reader.awaitFrame(Frame.Code.SetLogLevelRequest));
        assertEquals(2, reader.getSessions());
    }

    @Test
    public void manualModeStaysDownWhenTheReaderDropsTheLink() throws Exception {
        // A static setting, set on again by EftTestBase before the next test.
        HapiManager.Settings.AutomaticReconnection = false;
        connect();
        reader.dropLink();
        Thread.sleep(500);
        // After 500 ms the connection is not reconnecting and the reader saw no second session.
        assertFalse(manager.activeConnection.isReconnecting);
        assertEquals(1, reader.getSessions());
    }
}
