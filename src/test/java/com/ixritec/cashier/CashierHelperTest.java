package com.ixritec.cashier;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each call a merchant app makes to CashierHelper, answered by the stand-in cashier service.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierHelperTest {

    private Application app;
    private CashierServiceStandIn service;
    private String success;
    private String failed;
    /**
     * Each call in these tests sets exactly one of the two fields. consume and succeeded clear
     * them, so an earlier answer cannot be read by mistake.
     */
    private final CashierHelper.PayCallBack callBack = new CashierHelper.PayCallBack() {
        @Override
        public void success(String data) {
            success = data;
        }

        @Override
        public void failed(String errInfo) {
            failed = errInfo;
        }
    };

    @Before
    public void setUp() {
        // Messages follow the JVM-wide default locale, which outlives a test. tearDown resets it
        // too, so a Chinese locale left by one test does not leak into the next.
        Locale.setDefault(Locale.US);
        app = RuntimeEnvironment.getApplication();
        service = CashierServiceStandIn.install(app);
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /**
     * Takes arguments as key, value pairs: params("a", "1") maps a to 1. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     */
    private static HashMap<String, String> params(String... keysAndValues) {
        final HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Lets the binding, the call and the delayed delivery on the main looper run.
     */
    private void deliver() {
        // Only tasks due within one second of looper time run, so an answer delayed longer would
        // still be pending afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private JSONObject consume(String transNo, String amount) throws Exception {
        success = failed = null;
        CashierHelper.consume(app, params("third_trans_no", transNo, "pay_type", "card", "order_amount", amount), callBack);
        deliver();
        // Returns whichever answer arrived, preferring success, so callers can check failures
        // through the same JSONObject.
        return new JSONObject(success != null ? success : failed);
    }

    /**
     * Asserts that no failure arrived, then clears success so the next call's answer is not
     * confused with this one.
     */
    private JSONObject succeeded() throws Exception {
        assertNull(failed);
        final JSONObject answer = new JSONObject(success);
        success = null;
        return answer;
    }

    @Test
    public void consumeIsUnpaidUnlessApproved() throws Exception {
        // Until approvePayments(true), the service refuses payment: code -1 and a msg beginning
        // "unpaid".
        JSONObject answer = consume("T1", "12.50");
        assertNull(success);
        assertEquals(-1, answer.getInt("code"));
        assertTrue(answer.getString("msg").startsWith("unpaid"));

        service.approvePayments(true);
        answer = consume("T2", "12.50");
        assertEquals(0, succeeded().getInt("code"));
        // The amount comes back as the same string that was sent, "12.50", not as a reformatted
        // number.
        assertEquals("12.50", new JSONObject(answer.getString("data")).getString("order_amount"));
    }

    @Test
    public void queryAnswersFromTheRecordedConsume() throws Exception {
        service.approvePayments(true);
        consume("T1", "30");
        // The query finds T1 by its third_trans_no among the consumes the service recorded. An
        // unknown number fails with "no such transaction".
        CashierHelper.query(app, params("third_trans_no", "T1"), callBack);
        deliver();
        final JSONObject answer = succeeded();
        assertEquals("paid", answer.getString("msg"));
        assertEquals("30", new JSONObject(answer.getString("data")).getString("order_amount"));

        CashierHelper.query(app, params("third_trans_no", "nope"), callBack);
        deliver();
        assertTrue(new JSONObject(failed).getString("msg").startsWith("no such transaction"));
    }

    @Test
    public void refundIsLimitedToThePaidAmount() throws Exception {
        service.approvePayments(true);
        consume("T1", "30");
        // A refund of 20 against a paid 30 succeeds. Another 20 would bring the refunded total to
        // 40, above 30, so the second call fails.
        CashierHelper.refund(app, params("third_trans_no", "T1", "refund_amount", "20", "bank", "ICBC"), callBack);
        deliver();
        assertEquals("20", new JSONObject(succeeded().getString("data")).getString("refunded"));

        CashierHelper.refund(app, params("third_trans_no", "T1", "refund_amount", "20", "bank", "ICBC"), callBack);
        deliver();
        assertEquals("refund exceeds the paid amount", new JSONObject(failed).getString("msg"));
    }

    @Test
    public void printPrintsTheTransactionAskedFor() throws Exception {
        service.approvePayments(true);
        consume("T7", "9.99");
        CashierHelper.print(app, params("third_trans_no", "T7"), callBack);
        deliver();
        assertEquals("Order T7 9.99 paid, refunded 0", succeeded().getString("data"));
    }

    @Test
    public void settleSumsThePaidTransactions() throws Exception {
        // T0 is consumed before approval and stays unpaid, so settle counts only T1 and T2: 2
        // transactions totalling 10 + 5.5 = 15.5.
        consume("T0", "100");
        service.approvePayments(true);
        consume("T1", "10");
        consume("T2", "5.5");
        CashierHelper.settle(app, params(), callBack);
        deliver();
        final JSONObject data = new JSONObject(succeeded().getString("data"));
        assertEquals("2", data.getString("count"));
        assertEquals("15.5", data.getString("total"));
    }

    @Test
    public void missingFieldsAreReportedAtOnceInTheLocalesLanguage() throws Exception {
        // No deliver() is needed: each call lacks one required field and is answered during the
        // call itself, naming that field.
        CashierHelper.consume(app, params("pay_type", "card", "order_amount", "1"), callBack);
        assertEquals("Missing parameter: third_trans_no", new JSONObject(failed).getString("msg"));
        CashierHelper.consume(app, params("third_trans_no", "T1", "order_amount", "1"), callBack);
        assertEquals("Missing parameter: pay_type", new JSONObject(failed).getString("msg"));
        CashierHelper.consume(app, params("third_trans_no", "T1", "pay_type", "card"), callBack);
        assertEquals("Missing parameter: order_amount", new JSONObject(failed).getString("msg"));
        CashierHelper.refund(app, params("third_trans_no", "T1", "bank", "ICBC"), callBack);
        assertEquals("Missing parameter: refund_amount", new JSONObject(failed).getString("msg"));
        CashierHelper.refund(app, params("third_trans_no", "T1", "refund_amount", "1"), callBack);
        assertEquals("Missing parameter: bank", new JSONObject(failed).getString("msg"));
        assertEquals(-1, new JSONObject(failed).getInt("code"));

        // Both zh_CN and the script-tagged zh-Hans-CN produce the Chinese message, with its
        // full-width colon.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        CashierHelper.print(app, params(), callBack);
        assertEquals("缺少参数：third_trans_no", new JSONObject(failed).getString("msg"));
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        CashierHelper.print(app, params(), callBack);
        assertEquals("缺少参数：third_trans_no", new JSONObject(failed).getString("msg"));
    }

    @Test
    public void cashierAppNotInstalled() throws Exception {
        // With the service's package removed, consume reports that the cashier app is not
        // installed instead of calling the service.
        shadowOf(app.getPackageManager()).removePackage(CashierServiceStandIn.PACKAGE);
        final JSONObject answer = consume("T1", "1");
        assertEquals("The cashier app is not installed", answer.getString("msg"));
    }

    @Test
    public void serviceDyingDuringACallIsReported() throws Exception {
        // The service is killed before the call, so the helper's disconnect is reported through
        // failed.
        service.kill();
        final JSONObject answer = consume("T1", "1");
        assertEquals("The cashier service has disconnected", answer.getString("msg"));
    }

    @Test
    public void resultReturnsToTheCallersActivity() throws Exception {
        service.approvePayments(true);
        // With activity_path set, the result also starts that activity in the caller's own
        // package. Its extras carry the same JSON as the callback, split out into code, msg and
        // data.
        CashierHelper.consume(app, params("third_trans_no", "T1", "pay_type", "card", "order_amount", "3",
                "activity_path", "com.merchant.ResultActivity"), callBack);
        deliver();
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.merchant.ResultActivity", intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
        assertEquals(success, intent.getStringExtra("result"));
        assertEquals(0, intent.getIntExtra("code", -9));
        assertEquals("paid", intent.getStringExtra("msg"));
        assertEquals("3", new JSONObject(intent.getStringExtra("data")).getString("order_amount"));

        // getNextStartedActivity consumes what it returns, so null here means a consume without
        // activity_path started no activity.
        consume("T2", "3");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
