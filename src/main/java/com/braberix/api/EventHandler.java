/*
 * Fans each SDK event out to every registered Listener through one process-wide instance. Each
 * package-private event method wraps its call in a lambda, and each runs that lambda against the
 * listeners in registration order. The list is copy-on-write, so adding or removing a listener
 * from any thread, even inside a callback, does not disturb a delivery in progress. That delivery
 * goes on over the list as it stood when it began.
 */
package com.braberix.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands the SDK's events on to the listeners that the app registers. Events come on the SDK's own
 * threads.
 */
public class EventHandler {

    /**
     * What the app is told. Each method does nothing unless the app overrides it.
     */
    public interface Listener {
        default void connectionStatusChanged(ConnectionStatus status, Device device) { }

        default void currentTransactionStatus(StatusInfo statusInfo, Device device) { }

        default void endOfTransaction(TransactionResult result, Device device) { }

        default void transactionResultReady(TransactionResult result, Device device) { }

        default void signatureRequired(SignatureRequest request, Device device) { }

        default void pendingTransactionResult(Device device) { }

        default void deviceLogsReady(String log, Device device) { }

        default void reportResult(TypeOfResult type, String report, DeviceStatus status, Device device) { }

        default void deviceDiscoveryFinished(List<Device> devices) { }
    }

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final EventHandler instance = new EventHandler();

    /**
     * Adding the same listener twice makes it receive each event twice, and one removeListener
     * call removes only one of the copies.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private EventHandler() { }

    public static EventHandler getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs on the thread that raised the event. An exception from one listener ends the loop, so
     * the listeners after it miss that event.
     */
    private void each(Consumer<Listener> event) {
        for (Listener listener : listeners) {
            event.accept(listener);
        }
    }

    /**
     * Package-private, so only SDK code can raise events; the app receives them only through
     * Listener.
     */
    void connectionStatusChanged(ConnectionStatus status, Device device) {
        each(listener -> listener.connectionStatusChanged(status, device));
    }

    void currentTransactionStatus(StatusInfo statusInfo, Device device) {
        each(listener -> listener.currentTransactionStatus(statusInfo, device));
    }

    void endOfTransaction(TransactionResult result, Device device) {
        each(listener -> listener.endOfTransaction(result, device));
    }

    void transactionResultReady(TransactionResult result, Device device) {
        each(listener -> listener.transactionResultReady(result, device));
    }

    void signatureRequired(SignatureRequest request, Device device) {
        each(listener -> listener.signatureRequired(request, device));
    }

    void pendingTransactionResult(Device device) {
        each(listener -> listener.pendingTransactionResult(device));
    }

    void deviceLogsReady(String log, Device device) {
        each(listener -> listener.deviceLogsReady(log, device));
    }

    void reportResult(TypeOfResult type, String report, DeviceStatus status, Device device) {
        each(listener -> listener.reportResult(type, report, status, device));
    }

    /**
     * The same list object is passed to every listener.
     */
    void deviceDiscoveryFinished(List<Device> devices) {
        each(listener -> listener.deviceDiscoveryFinished(devices));
    }
}
