/*
 * Stands in for a card reader without any I/O. Writes and reads do nothing, and open and close
 * only move the connection status. Each financial request is answered at once through the event
 * handler, with a transaction id built from a counter held by this instance.
 */
package com.braberix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A simulated card reader. Opening and closing only set the status; a financial request ends at
 * once in endOfTransaction, with a result computed from the request: authorised for a positive
 * amount, declined otherwise.
 */
class SimulationConnection extends Connection {

    /**
     * Counts the simulated financial results of this connection, so the first result gets the id
     * SIM1 and the second SIM2.
     */
    private int transactionCount;

    SimulationConnection(Device device, Mode mode) {
        super(device, mode);
    }

    @Override
    public boolean write(byte[] data) {
        return true;
    }

    @Override
    public int read(byte[] data) {
        return 0;
    }

    @Override
    public boolean open() {
        // Goes through Initializing before Connected, the same two steps that
        // SocketConnection.open takes after its socket connects.
        setConnectionStatus(ConnectionStatus.Initializing);
        setConnectionStatus(ConnectionStatus.Connected);
        return true;
    }

    @Override
    public boolean close() {
        setConnectionStatus(ConnectionStatus.Disconnected);
        return true;
    }

    @Override
    protected boolean isHandleValid() {
        return connectionStatus != ConnectionStatus.Disconnected;
    }

    @Override
    public boolean isCommunicating() {
        return false;
    }

    @Override
    public boolean enqueue(Frame.Code code, Map args) {
        switch (code) {
            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                // The result is reported before enqueue returns true. Any other code is not queued
                // and gives false.
                EventHandler.getInstance().endOfTransaction(new TransactionResult(simulateResult(code, args)), device);
                return true;
            default:
                Logger.Log(LogLevel.Info, code + " is not simulated");
                return false;
        }
    }

    private Map<String, String> simulateResult(Frame.Code code, Map args) {
        final String amount = String.valueOf(args.get(ParsingRule.TRANS_AMOUNT.getName()));
        final String currency = String.valueOf(args.get(ParsingRule.CURRENCY_CODE.getName()));
        // Authorised only when the amount is all digits and above zero. "500" is authorised, while
        // "0", "-5", "5.00" or a missing amount are declined; for a missing amount String.valueOf
        // gives "null".
        final boolean authorised = amount.matches("\\d+") && Long.parseLong(amount) > 0;
        // SaleReversalRequest becomes SaleReversal in the status message.
        final String type = code.name().replace("Request", "");
        final Map<String, String> result = new HashMap<String, String>();
        result.put(ParsingRule.FINANCIAL_STATUS.getName(), authorised ? "0" : "1");
        result.put(ParsingRule.AUTHORISED_AMOUNT.getName(), authorised ? amount : "0");
        result.put(ParsingRule.TRANSACTION_ID.getName(), "SIM" + (++transactionCount));
        result.put(XmlTags.StatusMessage.getTag(), type + " of " + amount + " in currency " + currency + (authorised ? " authorised" : " declined"));
        return result;
    }
}
