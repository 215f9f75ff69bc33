/*
 * Couples one EftConnection's outgoing writes with its incoming frames. addToWriteQueue queues the
 * wire parts of an outgoing frame and sets the in-transaction flag. The thread started by
 * startThread takes the parts one at a time and writes them in queue order. handleIncomingFrame
 * passes each received frame to the connection's logic for decoding. stopThread ends the writer by
 * clearing the thread field and then interrupting the thread.
 */
package com.braberix.api;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the queued frame parts to the card reader on its own thread, and hands each complete
 * incoming frame to the business logic. A queued frame marks a transaction as in progress until
 * the logic clears it on the reader's closing response.
 */
class EftPostman {

    private final EftConnection connection;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Volatile because the flag is set by the sending thread and read or cleared by others.
     */
    private volatile boolean inTransaction;
    private volatile Thread writingThread;

    EftPostman(EftConnection connection) {
        this.connection = connection;
    }

    /**
     * The flag is set before queuing, so a check made while the write is still pending already
     * sees a transaction. The queue has no bound, so addAll returns false only for an empty list
     * of parts.
     */
    boolean addToWriteQueue(List<byte[]> parts) {
        inTransaction = true;
        return writeQueue.addAll(parts);
    }

    void handleIncomingFrame(Frame frame) {
        connection.getLogic().decodeFrame(frame);
    }

    boolean isInTransaction() {
        return inTransaction;
    }

    void setInTransaction(boolean inTransaction) {
        this.inTransaction = inTransaction;
    }

    /**
     * Does nothing while a writer is alive. Otherwise it drops any parts left from before, so the
     * new writer starts with an empty queue.
     */
    synchronized void startThread() {
        if (writingThread != null && writingThread.isAlive()) {
            return;
        }
        writeQueue.clear();
        writingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while this thread is still the recorded writer. Interrupting
                // alone just goes round again; stopThread must also clear the field for the thread
                // to exit.
                while (writingThread == Thread.currentThread()) {
                    try {
                        final byte[] part = writeQueue.take();
                        // A part that cannot be written is logged and dropped, and the loop moves
                        // on to the next part.
                        if (!connection.write(part)) {
                            Logger.Log(LogLevel.Debug, "Unable to write to the card reader");
                        }
                    } catch (InterruptedException e) {
                        Logger.Log(LogLevel.Full, "Postman interrupted");
                    } catch (IOException e) {
                        Logger.Log(LogLevel.Debug, "Unable to write to the card reader. Reason: " + e.getMessage());
                    }
                }
                Logger.Log(LogLevel.Full, "Postman stopped");
            }
        });
        writingThread.start();
    }

    synchronized void stopThread() {
        // Cleared before the interrupt so the woken thread sees it is no longer the writer and
        // leaves the loop.
        final Thread thread = writingThread;
        writingThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
