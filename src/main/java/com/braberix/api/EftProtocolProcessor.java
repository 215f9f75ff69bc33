package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Turns the raw bytes read from the card reader into frames. Parts may arrive split over several
 * reads or several in one read; the parts of a multi-part frame are joined before the frame is
 * handed to the postman.
 */
class EftProtocolProcessor {

    private final EftPostman postman;
    private final Charset encoding;
    /**
     * Bytes read but not yet making a whole part.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * The frame whose first part has come and whose last part has not.
     */
    private Frame partialFrame;

    EftProtocolProcessor(EftPostman postman, Charset encoding) {
        this.postman = postman;
        this.encoding = encoding;
    }

    synchronized void processRawData(byte[] input, int bytesRead) {
        pending.write(input, 0, bytesRead);
        byte[] buffer = pending.toByteArray();
        int offset = 0;
        while (buffer.length - offset >= Frame.HEADER_SIZE) {
            final int length = Util.binaryToInt(new byte[]{buffer[offset + 5], buffer[offset + 6]});
            if (buffer.length - offset < Frame.HEADER_SIZE + length) {
                break;
            }
            final Frame.Code code = Frame.Code.getCode(Util.binaryToInt(new byte[]{buffer[offset], buffer[offset + 1]}));
            final Frame.Status status = Frame.Status.getStatus(Util.binaryToInt(new byte[]{buffer[offset + 2], buffer[offset + 3]}));
            final Frame.Type type = Frame.Type.getType(buffer[offset + 4]);
            final byte[] data = new byte[length];
            System.arraycopy(buffer, offset + Frame.HEADER_SIZE, data, 0, length);
            offset += Frame.HEADER_SIZE + length;
            processPart(new Frame(code, data, status, type));
        }
        pending.reset();
        pending.write(buffer, offset, buffer.length - offset);
    }

    private void processPart(Frame part) {
        switch (part.getType()) {
            case SingleFrame:
                partialFrame = null;
                deliver(part);
                break;
            case FirstFrame:
                partialFrame = part;
                break;
            default:
                if (partialFrame == null) {
                    Logger.Log(LogLevel.Debug, "Dropping a " + part.getType() + " of " + part.getCode() + " without its first part");
                } else {
                    partialFrame.appendData(part.getData());
                    if (part.getType() == Frame.Type.LastFrame) {
                        final Frame whole = new Frame(partialFrame.getCode(), partialFrame.getData(), part.getStatus(), Frame.Type.SingleFrame);
                        partialFrame = null;
                        deliver(whole);
                    }
                }
                break;
        }
    }

    private void deliver(Frame frame) {
        Logger.Log(LogLevel.Full, "Received " + frame.getCode() + ": " + new String(frame.getData(), encoding));
        postman.handleIncomingFrame(frame);
    }

    /**
     * Drops a half-read frame.
     */
    synchronized void resetState() {
        pending.reset();
        partialFrame = null;
    }
}
