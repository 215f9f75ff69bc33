package com.ixritec.cashier;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the cashier app's payment service (package com.ixritec.cashier), another program
 * that cannot be had here. It answers each IConsume call from the request and what it has
 * recorded, as JSON with an int "code", a string "msg" and a string "data". It is a payment
 * service, so it answers unpaid unless a test's own call lets it approve.
 */
public class CashierServiceStandIn extends IConsume.Stub {

    public static final String PACKAGE = "com.ixritec.cashier";
    public static final String ACTION = "com.ixritec.cashier.invoke.InvokeService.INVOKE";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".invoke.InvokeService");

    private boolean approvePayments;
    private boolean dead;
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();

    /**
     * Does the host's part under Robolectric: the cashier app, its service and the service's intent
     * filter are installed, and binding the service hands over this stand-in's binder.
     */
    public static CashierServiceStandIn install(Application application) {
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        final CashierServiceStandIn service = new CashierServiceStandIn();
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, service);
        // As on Android, unbinding does not report a disconnection; only a dying service does.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * Only a test's own call lets payments be approved.
     */
    public void approvePayments(boolean approve) {
        approvePayments = approve;
    }

    /**
     * The service's process dies: every later call fails as on a dead binder.
     */
    public void kill() {
        dead = true;
    }

    /**
     * As across processes: no local object, so clients go through IConsume's Proxy and onTransact.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public void consume(Map params, IConsumeCallBack callBack) throws RemoteException {
        final Map<String, String> order = new HashMap<String, String>(params);
        order.put("status", approvePayments ? "paid" : "unpaid");
        order.put("refunded", "0");
        orders.put(order.get("third_trans_no"), order);
        if (approvePayments) {
            callBack.success(answer(0, "paid", orderData(order)));
        } else {
            callBack.failed(answer(-1, "unpaid: " + order.get("order_amount") + " was not paid by " + order.get("pay_type"), orderData(order)));
        }
    }

    @Override
    public void query(Map params, IConsumeCallBack callBack) throws RemoteException {
        final Map<String, String> order = orders.get(params.get("third_trans_no"));
        if (order == null) {
            callBack.failed(answer(-1, "no such transaction: " + params.get("third_trans_no"), "{}"));
        } else {
            callBack.success(answer(0, order.get("status"), orderData(order)));
        }
    }

    @Override
    public void refund(Map params, IConsumeCallBack callBack) throws RemoteException {
        final Map<String, String> order = orders.get(params.get("third_trans_no"));
        final BigDecimal amount = new BigDecimal((String) params.get("refund_amount"));
        if (order == null || !"paid".equals(order.get("status"))) {
            callBack.failed(answer(-1, "no paid transaction: " + params.get("third_trans_no"), "{}"));
        } else if (amount.add(new BigDecimal(order.get("refunded"))).compareTo(new BigDecimal(order.get("order_amount"))) > 0) {
            callBack.failed(answer(-1, "refund exceeds the paid amount", orderData(order)));
        } else {
            order.put("refunded", amount.add(new BigDecimal(order.get("refunded"))).toPlainString());
            callBack.success(answer(0, "refunded " + amount.toPlainString() + " to " + params.get("bank"), orderData(order)));
        }
    }

    @Override
    public void print(Map params, IConsumeCallBack callBack) throws RemoteException {
        final Map<String, String> order = orders.get(params.get("third_trans_no"));
        if (order == null) {
            callBack.failed(answer(-1, "no such transaction: " + params.get("third_trans_no"), "{}"));
        } else {
            callBack.success(answer(0, "printed", "Order " + order.get("third_trans_no") + " " + order.get("order_amount")
                    + " " + order.get("status") + ", refunded " + order.get("refunded")));
        }
    }

    /**
     * Settles everything recorded: the count and net amount of the paid orders.
     */
    @Override
    public void settle(Map params, IConsumeCallBack callBack) throws RemoteException {
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> order : orders.values()) {
            if ("paid".equals(order.get("status"))) {
                count++;
                total = total.add(new BigDecimal(order.get("order_amount"))).subtract(new BigDecimal(order.get("refunded")));
            }
        }
        final Map<String, String> settlement = new HashMap<String, String>();
        settlement.put("count", String.valueOf(count));
        settlement.put("total", total.toPlainString());
        callBack.success(answer(0, "settled", orderData(settlement)));
    }

    private static String orderData(Map<String, String> order) {
        return new JSONObject(order).toString();
    }

    private static String answer(int code, String msg, String data) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
