/*
 * Runs two card sales end to end under Robolectric. The printer listener is registered on the
 * EventHandler singleton. It prints every connection, status, transaction-end and log event, and
 * it releases a latch when a transaction ends. Each sale builds a request map, sends it with
 * sendToDevice, and waits up to ten seconds on that latch. The simulated device comes from
 * listDevices. The TLS device is built by hand from the port that CardReaderStandIn.startTls
 * returns, and it is given the same secret that the reader was built with.
 */
package com.braberix.api;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the EFT SDK, with Robolectric as the Android host: it sells on the simulated
 * reader, then on the stand-in card reader over TLS. Run: mvn -q test -Dtest=EftExample
 */
@RunWith(RobolectricTestRunner.class)
public class EftExample {

    /**
     * Hex text given both to CardReaderStandIn and, through setSharedSecret, to the manager for
     * the TLS device, so both ends of that connection hold the same value.
     */
    private static final String SECRET = "0F990EDB3DFB4DA61846ACE75EA20F85";

    /**
     * A fresh one-count latch is set before each sale. It is volatile because endOfTransaction
     * counts it down on an SDK thread while the test thread waits on it.
     */
    private volatile CountDownLatch ended;

    /**
     * Must be registered before the first sale; otherwise nothing counts the latch down and each
     * wait runs to its timeout.
     */
    private final EventHandler.Listener printer = new EventHandler.Listener() {
        @Override
        public void connectionStatusChanged(ConnectionStatus status, Device device) {
            System.out.println("  " + device.getName() + ": " + status);
        }

        @Override
        public void currentTransactionStatus(StatusInfo statusInfo, Device device) {
            System.out.println("  " + device.getName() + ": " + statusInfo);
        }

        @Override
        public void endOfTransaction(TransactionResult result, Device device) {
            System.out.println("  " + device.getName() + ": end of transaction " + result);
            ended.countDown();
        }

        @Override
        public void deviceLogsReady(String log, Device device) {
            // Newlines in the log are replaced with spaces so that each log prints on one line.
            System.out.println("  " + device.getName() + ": log " + log.replace('\n', ' '));
        }
    };

    /**
     * Builds the request fields of a card-present sale; the amount text is passed on unchanged,
     * for example "1250" for the first sale.
     */
    private static Map sale(String amount) {
        final Map sale = new HashMap();
        sale.put("CURRENCY_CODE", "978");
        sale.put("TRANS_AMOUNT", amount);
        sale.put("CARD_PRESENT", "true");
        sale.put("Reference", "Order 17");
        return sale;
    }

    /**
     * The latch is replaced before sending, so an end-of-transaction event that arrives before
     * await is reached still counts it down. await gives up after ten seconds without failing the
     * test.
     */
    private void sell(AndroidConnectionManager manager, Device device, String amount) throws InterruptedException {
        ended = new CountDownLatch(1);
        System.out.println("sale of " + amount + " on " + device.getName() + ": " + manager.sendToDevice(device, Frame.Code.SaleRequest, sale(amount)));
        ended.await(10, TimeUnit.SECONDS);
    }

    @Test
    public void app() throws Exception {
        EventHandler.getInstance().addListener(printer);
        final AndroidConnectionManager manager = new AndroidConnectionManager(RuntimeEnvironment.getApplication());

        // get(0) takes the single device that listDevices gives for SIMULATOR.
        final Device simulator = manager.listDevices(ConnectionMethod.SIMULATOR).get(0);
        System.out.println("connect the simulator: " + manager.connect(simulator));
        sell(manager, simulator, "1250");

        final CardReaderStandIn reader = new CardReaderStandIn(SECRET);
        reader.withReceipts = true;
        // startTls returns the port the reader listens on, which is turned into the port text that
        // Device needs. The 5000 is the connect timeout in milliseconds.
        final Device device = new Device("Counter reader", "localhost", String.valueOf(reader.startTls()), ConnectionMethod.HTTPS, 5000);
        manager.setSharedSecret(device, SECRET);
        System.out.println("connect the reader over TLS: " + manager.connect(device));
        // Pauses so the TLS connection can settle before the sale, and so the last events can
        // print before the disconnect.
        Thread.sleep(500);
        sell(manager, device, "4999");
        Thread.sleep(500);
        System.out.println("disconnect: " + manager.disconnect(device));
        // Removed because EventHandler is process-wide; a listener left registered would keep
        // receiving events after this test.
        EventHandler.getInstance().removeListener(printer);
        reader.stop();
    }
}
