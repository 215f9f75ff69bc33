package com.braberix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * An app's part for the EFT tests: an AndroidConnectionManager, a listener that records the events
 * of this test's device, and the stand-in card reader over TLS.
 */
abstract class EftTestBase implements EventHandler.Listener {

    /**
     * 32 hex digits, which Util.hexToBytes turns into the 16-byte key the reader shares.
     */
    static final String SECRET = "00112233445566778899AABBCCDDEEFF";

    /**
     * Built with the same secret, so challenges pass unless a test changes the device's secret.
     */
    final CardReaderStandIn reader = new CardReaderStandIn(SECRET);
    AndroidConnectionManager manager;
    Device device;
    /**
     * Pairs of event name and value, appended by record and removed by await, guarded by this
     * object's monitor.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();

    @Before
    public void startReader() throws Exception {
        // These settings are static, so values a test changed are reset here before the next test.
        HapiManager.Settings.AutomaticReconnection = true;
        HapiManager.Settings.autoRecoverTransactionResult = false;
        manager = new AndroidConnectionManager(RuntimeEnvironment.getApplication());
        // Points at localhost on the port startTls returns.
        device = new Device("Reader", "localhost", String.valueOf(reader.startTls()), ConnectionMethod.HTTPS, 5000);
        device.setSharedSecret(SECRET);
        EventHandler.getInstance().addListener(this);
    }

    @After
    public void stopReader() throws Exception {
        EventHandler.getInstance().removeListener(this);
        if (manager.activeConnection != null) {
            // Reconnection is cleared before the close so no reconnect follows into the next test.
            manager.activeConnection.stopWorking(true);
            manager.activeConnection.isReconnecting = false;
            manager.activeConnection.close();
        }
        reader.stop();
    }

    /**
     * Connects and waits until the reader's init is done.
     */
    void connect() throws Exception {
        // Init shows as Initializing, Connected, a transactionStatus with code 39321 and a
        // SetLogLevelRequest at the reader; all are consumed here so tests begin past init.
        assertTrue(manager.connect(device));
        assertEquals(ConnectionStatus.Initializing, await("status"));
        assertEquals(ConnectionStatus.Connected, await("status"));
        assertEquals("39321", ((StatusInfo) await("transactionStatus")).getStatusCode());
        assertNotNull(reader.awaitFrame(Frame.Code.SetLogLevelRequest));
        idle();
    }

    /**
     * Waits until the connection has no transaction in progress.
     */
    void idle() throws InterruptedException {
        // Polls every 20 ms for up to 500 rounds, about 10 s, and returns without failing if the
        // connection is still busy.
        for (int i = 0; i < 500 && manager.activeConnection.isCommunicating(); i++) {
            Thread.sleep(20);
        }
    }

    /**
     * A raw HashMap of the kind sendToDevice takes; tests add fields such as ORIG_TRANS_ID to it.
     */
    static Map sale(String amount) {
        final Map map = new HashMap();
        map.put("CURRENCY_CODE", "826");
        map.put("TRANS_AMOUNT", amount);
        map.put("CARD_PRESENT", "true");
        return map;
    }

    /**
     * Removes and returns the oldest event with this name, waiting up to 30 s; wait releases the
     * monitor so record can add events, and each notifyAll reruns the search. On timeout fail
     * throws, so nothing is returned.
     */
    synchronized Object await(String name) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
                final Object[] event = it.next();
                if (event[0].equals(name)) {
                    it.remove();
                    return event[1];
                }
            }
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("No " + name + " event");
            }
            wait(left);
        }
    }

    /**
     * True when no event of this name comes within millis.
     */
    synchronized boolean none(String name, long millis) throws InterruptedException {
        // Returns early when any event is recorded, not only one with this name; an earlier
        // unconsumed event with the name also makes it false.
        wait(millis);
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                return false;
            }
        }
        return true;
    }

    private synchronized void record(Device from, String name, Object value) {
        // Compared by reference: only events from this test's device instance, or with no device,
        // are kept, so another device's events are dropped unless device is reassigned to it.
        if (from == null || from == device) {
            events.add(new Object[]{name, value});
            notifyAll();
        }
    }

    @Override
    public void connectionStatusChanged(ConnectionStatus status, Device from) {
        record(from, "status", status);
    }

    @Override
    public void currentTransactionStatus(StatusInfo statusInfo, Device from) {
        record(from, "transactionStatus", statusInfo);
    }

    @Override
    public void endOfTransaction(TransactionResult result, Device from) {
        record(from, "end", result);
    }

    @Override
    public void transactionResultReady(TransactionResult result, Device from) {
        record(from, "ready", result);
    }

    @Override
    public void signatureRequired(SignatureRequest request, Device from) {
        record(from, "signature", request);
    }

    @Override
    public void pendingTransactionResult(Device from) {
        record(from, "pending", from);
    }

    @Override
    public void deviceLogsReady(String log, Device from) {
        record(from, "logs", log);
    }

    @Override
    public void reportResult(TypeOfResult type, String report, DeviceStatus status, Device from) {
        // The report text, or the device status string when no text came, after the result type.
        record(from, "report", type + ":" + (report != null ? report : status.toString()));
    }

    @Override
    public void deviceDiscoveryFinished(List<Device> devices) {
        // Discovery has no device, so it is always recorded.
        record(null, "devices", devices);
    }
}
