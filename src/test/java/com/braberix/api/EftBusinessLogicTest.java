package com.braberix.api;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each frame the stand-in card reader sends, decoded into the event the app gets.
 */
@RunWith(RobolectricTestRunner.class)
public class EftBusinessLogicTest extends EftTestBase {

    /**
     * Valid only after connect: it casts the active connection, which must exist and be an
     * EftConnection.
     */
    private EftBusinessLogic logic() {
        return ((EftConnection) manager.activeConnection).getLogic();
    }

    /**
     * Sends, takes the end event and waits for idle, so calls can follow one another in the same
     * session.
     */
    private TransactionResult send(Frame.Code code, Map args) throws Exception {
        assertTrue(manager.sendToDevice(device, code, args));
        final TransactionResult result = (TransactionResult) await("end");
        idle();
        return result;
    }

    @Test
    public void refundReversalsAndFinancialInitialisationEndTheTransaction() throws Exception {
        connect();
        // The reader numbers transactions within the session, so the reversals name TX1 as
        // original and get TX2 and TX3, and the initialisation gets TX4.
        assertEquals("Refund 300 826 AUTHORISED TX1", send(Frame.Code.RefundRequest, sale("300")).getStatusMessage());
        final Map reversal = sale("300");
        reversal.put("ORIG_TRANS_ID", "TX1");
        assertEquals("SaleReversal 300 826 of TX1 AUTHORISED TX2", send(Frame.Code.SaleReversalRequest, reversal).getStatusMessage());
        assertEquals("RefundReversal 300 826 of TX1 AUTHORISED TX3", send(Frame.Code.RefundReversalRequest, reversal).getStatusMessage());
        assertEquals("TX4", send(Frame.Code.FinancialInitialisationRequest, new HashMap()).getTransactionId());
    }

    @Test
    public void cancelGoesOutOnlyWhileTheReaderAllowsIt() throws Exception {
        reader.answerAtOnce = false;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("100")));
        // Cancel is refused until the reader has reported that cancelling is allowed.
        assertFalse(manager.sendToDevice(device, Frame.Code.IdleStateRequest, new HashMap()));
        // The true argument sets the cancel flag read below.
        reader.sendEventInfo("Insert card", true);
        final StatusInfo status = (StatusInfo) await("transactionStatus");
        assertEquals("Insert card", status.getStatusMessage());
        // The status code is the EFT_SUCCESS value as a decimal string.
        assertEquals(String.valueOf(Frame.Status.EFT_SUCCESS.getValue()), status.getStatusCode());
        assertTrue(status.isCancelAllowed());
        assertTrue(manager.sendToDevice(device, Frame.Code.IdleStateRequest, new HashMap()));
        assertNotNull(reader.awaitFrame(Frame.Code.IdleStateRequest));
        idle();
        // The cancel ends the transaction, so the connection is no longer communicating.
        assertFalse(manager.activeConnection.isCommunicating());
    }

    @Test
    public void signatureIsAnsweredOnceAndTheResultGoesThroughTheChallenge() throws Exception {
        connect();
        // Runs once accepting and once refusing the signature, in the same session.
        for (boolean accepted : new boolean[]{true, false}) {
            // The sale is held open so the signature request comes in before any result.
            reader.answerAtOnce = false;
            assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("80")));
            assertNotNull(reader.awaitFrame(Frame.Code.SaleRequest));
            // Answering at once again lets the reader finish the sale after the signature
            // response.
            reader.answerAtOnce = true;
            reader.requestSignature("Sign here");
            assertEquals("Sign here", ((SignatureRequest) await("signature")).getMerchantReceipt());
            assertTrue(manager.sendToDevice(device, Frame.Code.SignatureRequiredResponse, Util.simpleDataMap(accepted)));
            // Only one signature response is taken per request; the second is refused.
            assertFalse(manager.sendToDevice(device, Frame.Code.SignatureRequiredResponse, Util.simpleDataMap(accepted)));
            assertNotNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeRequest));
            // An accepted signature gives financial status "0" and a refused one "1"; either way
            // the result waits for our challenge.
            assertEquals(accepted ? "0" : "1", ((TransactionResult) await("end")).getFinancialStatus());
            idle();
        }
    }

    @Test
    public void readersChallengeIsAnsweredWithOurSecret() throws Exception {
        reader.answerAtOnce = false;
        connect();
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("60")));
        // The reader challenges the phone mid-sale; the answer built from SECRET verifies on the
        // reader.
        reader.challengePhone();
        assertNotNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeResponse));
        assertTrue(reader.isPhoneAuthenticated());
        reader.answerTransaction();
        assertEquals("60", ((TransactionResult) await("end")).getAuthorisedAmount());
        idle();

        // With a different secret the answer fails on the reader, and the sale ends with the
        // invalid-shared-secret result instead of the reader's.
        device.setSharedSecret("FF112233445566778899AABBCCDDEEFF");
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("60")));
        reader.challengePhone();
        assertNotNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeResponse));
        assertFalse(reader.isPhoneAuthenticated());
        reader.answerTransaction();
        assertEquals(Util.InvalidSSResult().get("StatusMessage"), ((TransactionResult) await("end")).getStatusMessage());
    }

    @Test
    public void pendingResultIsRecoveredAutomaticallyThroughTheChallenge() throws Exception {
        // With auto recovery on, connect itself challenges the reader and then fetches the pending
        // result, which arrives as ready, not as end.
        HapiManager.Settings.autoRecoverTransactionResult = true;
        reader.resultPending = true;
        reader.withReceipts = true;
        connect();
        assertNotNull(reader.awaitFrame(Frame.Code.SharedSecretChallengeRequest));
        final TransactionResult result = (TransactionResult) await("ready");
        assertEquals("500", result.getAuthorisedAmount());
        assertTrue(result.getMerchantReceipt().contains("Sale 500 826"));
    }

    @Test
    public void pendingResultIsLeftToTheAppWithoutAutomaticRecovery() throws Exception {
        reader.resultPending = true;
        connect();
        // Without auto recovery the app gets a pending event for the device and must ask with
        // RecoverLostTransactionRequest.
        assertEquals(device, await("pending"));
        assertTrue(manager.sendToDevice(device, Frame.Code.RecoverLostTransactionRequest, new HashMap()));
        assertEquals("500", ((TransactionResult) await("ready")).getAuthorisedAmount());
    }

    @Test
    public void commandsReportTheReadersAnswers() throws Exception {
        connect();
        // Each command with the prefix its report must start with; reportResult in EftTestBase
        // joins the result type and the text or device status with a colon.
        final String[][] commands = {
                {"<getReport/>", "EMVCONFIGURATION:EMV configuration of SN00012345"},
                {"<getStatus/>", "STATUS:DeviceStatus{serialNumber='SN00012345', batteryStatus='OK', batterymV='4100'"},
                {"<getBluetoothName/>", "BLUETOOTHNAME:DeviceStatus{serialNumber=''"},
        };
        for (String[] command : commands) {
            assertTrue(manager.sendToDevice(device, Frame.Code.CommandRequest, Util.simpleDataMap(command[0])));
            final String report = (String) await("report");
            assertTrue(report, report.startsWith(command[1]));
            idle();
        }
        // Answers with a Failure status message or unclosed XML are not handled, so
        // handleCommandResponse returns false.
        assertFalse(logic().handleCommandResponse(new Frame(Frame.Code.CommandResponse,
                "<getReportResponse><StatusMessage>Failure</StatusMessage><Data>x</Data></getReportResponse>".getBytes(StandardCharsets.UTF_8))));
        assertFalse(logic().handleCommandResponse(new Frame(Frame.Code.CommandResponse, "<getStatusResponse>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void financialResponseThatCannotBeParsedGivesTheInvalidResponseResult() throws Exception {
        connect();
        // Two zero bytes cannot be parsed as a financial response; decodeFrame then reports the
        // invalid-response result as the end event.
        logic().decodeFrame(new Frame(Frame.Code.SaleResponse, new byte[]{0, 0}, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals(Util.FAILED_STATUS, result.getFinancialStatus());
        assertEquals(Util.InvalidFinResponse().get("StatusMessage"), result.getStatusMessage());
    }
}
