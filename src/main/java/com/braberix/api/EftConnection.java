/*
 * Base for EFT card reader connections, built on a postman, business logic and a protocol
 * processor that are all created in the constructor and share the device encoding. When the status
 * becomes Initializing, the postman thread and a reader thread start; the reader loops, reading up
 * to 1024 bytes at a time and passing them to the processor. Outgoing requests enter through
 * enqueue, which checks signature and cancel requests against flags the logic sets. stopThread and
 * the reader thread coordinate through the readingStopped semaphore.
 */
package com.braberix.api;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Semaphore;

/*
* Base connection for EFT card readers.
* Runs a reading thread that feeds raw input to the protocol processor
* and hands outgoing frames to the business logic.
*/
abstract class EftConnection extends Connection {

    /**
     * This field is volatile because stopThread writes it on one thread while the reader loop
     * reads it on another.
     */
    private volatile boolean keepReading;

    private Thread readingThread;

    /**
     * The semaphore starts with zero permits and gets one only when the reader loop exits, so
     * acquiring it means waiting for that exit; each new reader thread gets a new semaphore.
     */
    protected Semaphore readingStopped;

    private final Charset encoding;

    private final EftPostman postman;

    private final EftBusinessLogic logic;

    private final EftProtocolProcessor processor;

    private boolean isCancelAllowed;

    /**
     * The flag is cleared once a signature response is accepted, so each request lets only one
     * response through.
     */
    private boolean pendingSignatureResponse;

    public EftConnection(Device device, Connection.Mode mode, InternetConnectionFactory internetConnectionFactory) {
        super(device, mode);
        this.encoding = getDevice().getEncoding();
        this.postman = new EftPostman(this);
        this.logic = new EftBusinessLogic(this, internetConnectionFactory);
        // The processor gets the postman, so frames it assembles from raw input reach the postman;
        // this requires the postman to be built first.
        this.processor = new EftProtocolProcessor(postman, encoding);
    }

    @Override
    public final boolean enqueue(Frame.Code code, Map map) {
        boolean dealWithThis = false;
        boolean ignoreConnection = false;
        if (code == Frame.Code.SignatureRequiredResponse) {
            if (pendingSignatureResponse) {
                dealWithThis = true;
                ignoreConnection = true;
                pendingSignatureResponse = false;
            } else {
                Logger.Log(LogLevel.Info, "A signature response was not pending. The response will not be sent to the card reader.");
            }
        } else if (code == Frame.Code.IdleStateRequest) {
            if (isCancelAllowed) {
                dealWithThis = true;
                ignoreConnection = true;
            } else {
                Logger.Log(LogLevel.Info, "Cancel is not allowed at this stage. The response will not be sent to the card reader.");
            }
        } else {
            dealWithThis = true;
        }
        if (dealWithThis && connectionStatus == ConnectionStatus.Connected) {
            // Signature responses and cancel requests skip the isCommunicating check because they
            // are sent mid-transaction; any other code is refused while the postman is in a
            // transaction, and every code needs Connected status.
            return ignoreConnection || !isCommunicating() ? logic.handleFrame(code, map) : false;
        }
        return false;
    }

    public void setCancelAllowed(boolean cancelAllowed) {
        isCancelAllowed = cancelAllowed;
    }

    public void setWaitingForSignature(boolean pendingSignatureResponse) {
        this.pendingSignatureResponse = pendingSignatureResponse;
    }

    private void initThreads() {
        postman.startThread();
        startThread();
    }

    public void processInput(final byte[] input, final int bytesRead) {
        processor.processRawData(input, bytesRead);
    }

    public void resetEFT() {
        // Partial frame state and the transaction flag are both cleared, so isCommunicating reads
        // false afterwards.
        processor.resetState();
        getPostman().setInTransaction(false);
    }

    public Charset getEncoding() {
        return encoding;
    }

    public EftPostman getPostman() {
        return postman;
    }

    public EftBusinessLogic getLogic() {
        return logic;
    }

    @Override
    public void connectionStatusChanged(ConnectionStatus connectionStatus) {
        super.connectionStatusChanged(connectionStatus);
        switch (connectionStatus) {
            case Initializing:
                initThreads();
                logic.init();
                break;
            // Every status other than Initializing, Connected included, resets the logic.
            default:
                logic.reset();
                break;
        }
    }

    @Override
    public boolean isCommunicating() {
        return getPostman().isInTransaction();
    }

    @Override
    public boolean stopWorking(boolean force) {
        boolean result = false;
        // The method refuses while a transaction is running unless force is set, and it returns
        // whether the stop happened.
        if (!getPostman().isInTransaction() || force) {
            super.stopWorking(false);
            stopThread();
            getPostman().stopThread();
            result = true;
        }
        return result;
    }

    private void startThread() {
        // A Thread cannot be restarted once terminated, so a new one is made; the isAlive check
        // keeps a running thread from being started twice.
        if (readingThread == null || readingThread.getState() == Thread.State.TERMINATED){
            readingThread = readerThread();
        }
        if (!readingThread.isAlive()) {
            readingThread.start();
            Logger.Log(LogLevel.Full, "Reading thread started");
        }
    }

    public void stopThread() {
        if (readingThread != null && readingThread.isAlive()) {
            Logger.Log(LogLevel.Full, "Attempting to stop reading thread");
            keepReading = false;
            // Stopping escalates in steps: take the permit at once, or retry after 100 ms, or else
            // call close() to break a blocking read and then wait without limit.
            if (!readingStopped.tryAcquire()) {
                try {
                    Logger.Log(LogLevel.Full, "Unable to acquire the lock. Waiting a bit.");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!readingStopped.tryAcquire()) {
                    Logger.Log(LogLevel.Full, "Unable to acquire the lock. Harder measures...");
                    close();
                    readingStopped.acquireUninterruptibly();
                }
            }
        } else {
            Logger.Log(LogLevel.Full, "Reading thread was not running");
        }
    }

    private Thread readerThread() {
        readingStopped = new Semaphore(0, true);
        keepReading = true;
        return new Thread(new Runnable() {

                @Override
                public void run() {
                    // The buffer is reused on every pass, and the read length tells processInput
                    // how much of it holds new data.
                    byte[] readBytes = new byte[1024];
                    while (keepReading) {
                        try {
                            if (EftConnection.this.isConnected()) {
                                final int length = read(readBytes);
                                processInput(readBytes, length);
                            } else {
                                Logger.Log(LogLevel.Debug, "Invalid socket");
                                // While disconnected, the loop polls once per second instead of
                                // reading.
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException ie) {
                            Logger.Log(LogLevel.Full, "Reading thread interrupted.");
                        } catch (IOException e) {
                            // A read failure resets protocol state, asks for a reconnect, ends
                            // this loop and stops the postman thread.
                            Logger.Log(LogLevel.Debug, "Unable to read from socket. Will disconnect from device");
                            resetEFT();
                            reconnect();
                            keepReading = false;
                            getPostman().stopThread();
                        }
                    }
                    // The release happens after the loop ends, which lets the tryAcquire or
                    // acquire in stopThread succeed.
                    readingStopped.release();
                    Logger.Log(LogLevel.Full, "Reading thread stopped");
                }
            });
    }
}
