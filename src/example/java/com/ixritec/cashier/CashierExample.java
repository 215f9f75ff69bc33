/*
 * Drives CashierHelper through a merchant's calls against CashierServiceStandIn, installed in the
 * Robolectric application. The sequence is a consume before payments are approved, then a paid
 * consume, query, partial refund, print and settle of order A-2, and finally a refund with no bank
 * field. Each call reports through the printer callback. waitForResult idles the main looper so
 * that results posted there print under the job's label before the next call.
 */
package com.ixritec.cashier;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A merchant app using CashierHelper, with Robolectric as the Android host and the stand-in
 * cashier service as the cashier app. Run: mvn -q test -Dtest=CashierExample
 */
@RunWith(RobolectricTestRunner.class)
public class CashierExample {

    private final CashierHelper.PayCallBack printer = new CashierHelper.PayCallBack() {
        @Override
        public void success(String data) {
            System.out.println("  success: " + data);
        }

        @Override
        public void failed(String errInfo) {
            System.out.println("  failed:  " + errInfo);
        }
    };

    /**
     * Reads the arguments in pairs as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     * order() with no arguments gives the empty map that settle uses.
     */
    private static HashMap<String, String> order(String... keysAndValues) {
        final HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * idleFor advances the main looper's clock by one second and runs the tasks that fall due
     * within it.
     */
    private static void waitForResult(String job) {
        System.out.println(job);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void merchantApp() {
        final Application app = RuntimeEnvironment.getApplication();
        final CashierServiceStandIn cashier = CashierServiceStandIn.install(app);

        CashierHelper.consume(app, order("third_trans_no", "A-1", "pay_type", "wechat", "order_amount", "25.00"), printer);
        waitForResult("consume A-1 before the customer pays");

        // Approval is switched on only after A-1, so the first consume shows the outcome of an
        // unpaid order.
        cashier.approvePayments(true);
        CashierHelper.consume(app, order("third_trans_no", "A-2", "pay_type", "card", "order_amount", "40.00"), printer);
        waitForResult("consume A-2, paid");
        CashierHelper.query(app, order("third_trans_no", "A-2"), printer);
        waitForResult("query A-2");
        CashierHelper.refund(app, order("third_trans_no", "A-2", "refund_amount", "15.00", "bank", "ICBC"), printer);
        waitForResult("refund 15.00 of A-2");
        CashierHelper.print(app, order("third_trans_no", "A-2"), printer);
        waitForResult("print A-2");
        CashierHelper.settle(app, order(), printer);
        waitForResult("settle");
        System.out.println("refund without a bank");
        // No waitForResult follows, so the test ends without idling the looper. Only output
        // produced during the call itself is certain to print.
        CashierHelper.refund(app, order("third_trans_no", "A-2", "refund_amount", "1.00"), printer);
    }
}
