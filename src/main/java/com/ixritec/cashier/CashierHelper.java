/*
 * Lets an app ask a separate cashier service to consume, refund, query, settle or print through a
 * bound Binder interface. Each public static call runs on one shared instance. unifyHandleCall
 * checks the required keys, confirms the service package is installed and adds caller details to
 * the map. bindService then either invokes at once or binds and lets onServiceConnected call
 * startInvoke. The remote success or failure sets result and calls handleRemoteCallBack, which
 * after 500 ms on the main thread calls the caller's PayCallBack, may open the activity named in
 * params, and then finish unbinds and clear resets the per-request fields.
 */
package com.ixritec.cashier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.ixritec.cashier.util.GetStringUtil;
import com.ixritec.cashier.util.InvokeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CashierHelper {

    /**
     * Caller-supplied result sink. Results routed through handleRemoteCallBack arrive on the main
     * thread, but a failed validation in unifyHandleCall calls failed directly on the caller's
     * thread.
     */
    public interface PayCallBack {

        void success(String data);

        void failed(String errInfo);
    }

    private static final String TAG = "CashierHelper";
    /**
     * Bound to the main Looper, so deferred delivery runs on the UI thread whichever thread the
     * service answered on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lazily created single instance shared by every static entry point, so its fields describe
     * only the request in progress.
     */
    private static CashierHelper helper;

    private Context context;
    /**
     * Remote proxy set in onServiceConnected and nulled by clear; when non-null, bindService calls
     * it directly instead of binding again.
     */
    private IConsume consume;
    /**
     * Kept so the deferred invoke in onServiceConnected passes the same callback the direct path
     * would.
     */
    private IConsumeCallBack consumeCallBack;
    /**
     * clear leaves this set, so it keeps the last caller's callback between requests.
     */
    private PayCallBack localCallBack;

    /**
     * Last error object, built by makeErrInfo or parsed from a failure string; nulled by clear.
     */
    private JSONObject errInfo;

    /**
     * Action code waiting for the connection to complete, 0 when none is pending. startInvoke maps
     * 2 to consume, 4 to settle, 5 to query, 9 to refund and 16 to print.
     */
    private int action = 0;
    /**
     * The no-argument Handler attaches to the Looper of the thread that first creates the helper,
     * and it throws if that thread has none.
     */
    private Handler handler = new Handler();
    /**
     * Request map kept for onServiceConnected and goBackToActivity after the asynchronous steps.
     */
    private HashMap<String, String> params;

    private CashierHelper() {
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls end up with one
     * instance.
     */
    private static CashierHelper getHelper() {
        if (helper == null) {
            synchronized (CashierHelper.class) {
                if (helper == null) {
                    helper = new CashierHelper();
                }
            }
        }
        return helper;
    }

    /**
     * checkParams requires third_trans_no, pay_type and order_amount for this action.
     */
    public static void consume(Context context, HashMap<String, String> params, PayCallBack callBack) {
        getHelper().unifyHandleCall(context, 2, params, callBack);
    }


    /**
     * checkParams requires third_trans_no, refund_amount and bank for this action.
     */
    public static void refund(Context context, HashMap<String, String> params, PayCallBack callBack) {
        getHelper().unifyHandleCall(context, 9, params, callBack);
    }


    /**
     * checkParams requires only third_trans_no for this action.
     */
    public static void query(Context context, HashMap<String, String> params, PayCallBack callBack) {
        getHelper().unifyHandleCall(context, 5, params, callBack);
    }


    /**
     * checkParams requires only third_trans_no for this action.
     */
    public static void print(Context context, HashMap<String, String> params, PayCallBack callBack) {
        getHelper().unifyHandleCall(context, 16, params, callBack);
    }


    /**
     * Action 4 falls to the default branch of checkParams, so no keys are required.
     */
    public static void settle(Context context, HashMap<String, String> params, PayCallBack callBack) {
        getHelper().unifyHandleCall(context, 4, params, callBack);
    }


    private void unifyHandleCall(Context context, int action, HashMap<String, String> params, PayCallBack callBack) {
        Log.i(TAG, "unifyHandleCall, action:" + action + ", params:" + params);
        // Stored before validation because checkParams reads context to look up its messages.
        this.context = context;
        this.localCallBack = callBack;
        //前置参数验证
        if (!checkParams(action, params)) {
            // Reported at once, with no finish and no activity jump. Example: a refund with
            // third_trans_no set and refund_amount empty yields {"code":-1,"msg":<message for key
            // 10004>,"data":"{}"}.
            callBack.failed(errInfo.toString());
        } else {

            //1.检查收银服务是否可用
            if (!isAvilible(context, "com.ixritec.cashier")) {
                // result is set before posting because the runnable reads it when it runs, not
                // when it is posted.
                result = -1;
                makeErrInfo(GetStringUtil.getString(context, "20002"));
                handleRemoteCallBack(errInfo.toString());
                return;
            }

            //2.填充客户端App名称、包名、进程名、执行线程以及调用时间信息、SDK版本信息
            try {
                // If the lookup fails, these three keys keep whatever the caller put in and the
                // call goes on. Note that the caller's own map is changed in place.
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                params.put("app_name", String.valueOf(appInfo.loadLabel(pm)));
                params.put("app_package", appInfo.packageName);
                params.put("app_process", appInfo.processName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("app_thread", Thread.currentThread().toString());
            params.put("invoke_time", String.valueOf(System.currentTimeMillis()));
            params.put("sdk_version", "");
            this.params = params;
            //3.绑定远程服务，发起调用
            Log.i(TAG, "参数准备完毕，Action:" + action + ", Params:" + params.toString());
            // The service may answer on a binder thread. Each branch sets result first and then
            // defers to handleRemoteCallBack, so the caller is served on the main thread.
            bindService(action, params, new IConsumeCallBack.Stub() {

                @Override
                public void success(String data) throws RemoteException {
                    Log.d(TAG, "远程调用成功：" + data);
                    result = 0;
                    handleRemoteCallBack(data);
                }

                @Override
                public void failed(String errInfo) throws RemoteException {
                    Log.d(TAG, "远程调用失败：" + errInfo);
                    result = -1;
                    //失败也要处理返回数据！
                    handleRemoteCallBack(errInfo);
                }
            });
        }
    }

    /**
     * 参数合法性校验
     */
    private boolean checkParams(int action, HashMap<String, String> params) {
        // Keys are checked in a fixed order per action and the first missing one stops the check,
        // leaving its message in errInfo. InvokeUtil.isEmpty decides what counts as missing.
        Log.i(TAG, "checkParams");
        switch (action) {
            case 2:
                if (InvokeUtil.isEmpty(params.get("third_trans_no"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10001"));
                    return false;
                }

                if (InvokeUtil.isEmpty(params.get("pay_type"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10002"));
                    return false;
                }

                if (InvokeUtil.isEmpty(params.get("order_amount"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10003"));
                    return false;
                }
                break;
            case 5:
                if (InvokeUtil.isEmpty(params.get("third_trans_no"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10001"));
                    return false;
                }
                break;
            case 9:
                if (InvokeUtil.isEmpty(params.get("third_trans_no"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10001"));
                    return false;
                }

                if (InvokeUtil.isEmpty(params.get("refund_amount"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10004"));
                    return false;
                }

                if (InvokeUtil.isEmpty(params.get("bank"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10005"));
                    return false;
                }
                break;
            case 16:
                if (InvokeUtil.isEmpty(params.get("third_trans_no"))) {
                    makeErrInfo(GetStringUtil.getString(context, "10001"));
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 检测App是否可用
     *
     * @param pckName App包名
     */
    private boolean isAvilible(Context context, String pckName) {
        final PackageManager packageManager = context.getPackageManager();
        // Only confirms that the package is installed, by collecting every name
        // getInstalledPackages returns; a null list gives an empty set and therefore false.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        return packageNames.contains(pckName);
    }

    /**
     * Builds the shape {code:-1, msg, data:"{}"} that callers receive and that goBackToActivity
     * parses.
     */
    private void makeErrInfo(String errMsg) {
        try {
            Log.e(TAG, "makeErrInfo:" + errMsg);
            errInfo = new JSONObject();
            errInfo.put("code", -1);
            errInfo.put("msg", errMsg);
            errInfo.put("data", "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //需要同时处理成功和失败回调，保证流程走通
    private int result;

    /**
     * Delivery is deferred 500 ms onto the main thread. result and localCallBack are read when the
     * runnable runs, so they must be set before posting.
     */
    private void handleRemoteCallBack(final String data) {
        Log.i(TAG, "handleRemoteCallBack, " + Thread.currentThread().toString());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, Thread.currentThread().toString());
                    if (localCallBack != null) {
                        switch (result) {
                            case 0:
                                localCallBack.success(data);
                                break;
                            case -1:
                                // A failure string is parsed as JSON into errInfo before the
                                // caller sees it.
                                errInfo = new JSONObject(data);
                                localCallBack.failed(data);
                                break;
                            // A result other than 0 or -1 only logs; the jump and finish below
                            // still run.
                            default:
                                Log.e(TAG, "未知的远程调用返回结果");
                                break;
                        }

                        // Runs for both outcomes, with the same string the caller received.
                        goBackToActivity(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Unbinds and clears even when the callback or jump throws.
                    finish();
                }
            }
        }, 500);
    }

    /**
     * Opens a screen only when params holds both activity_path and app_package. data must be JSON
     * with code as an int plus msg and data, otherwise getInt or getString throws and the outer
     * catch skips the launch.
     */
    private void goBackToActivity(String data) {
        Log.i(TAG, "goBackToActivity");
        try {
            if (params != null) {
                String activity_path = params.get("activity_path");
                String app_package = params.get("app_package");
                if (InvokeUtil.isEmpty(activity_path, app_package)) {
                    Log.i(TAG, "客户端App包名或者Activity路径为空，不跳转界面!");
                } else {
                    ComponentName componentName = new ComponentName(app_package, activity_path);
                    Intent intent = new Intent();
                    // NEW_TASK is required because the stored context need not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The raw string and its three parsed fields are both attached, so the target
                    // can read either form.
                    intent.putExtra("result", data);
                    JSONObject json = new JSONObject(data);
                    intent.putExtra("code", json.getInt("code"));
                    intent.putExtra("msg", json.getString("msg"));
                    intent.putExtra("data", json.getString("data"));
                    intent.setComponent(componentName);
                    // A launch failure, such as an unknown component, is logged and shown as a
                    // long toast.
                    try {
                        context.startActivity(intent);
                        Log.i(TAG, "跳转回调页面成功: " + intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "跳转回调页面失败: " + intent);
                        InvokeUtil.toastLong(context, "回调页面不合法！");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 绑定服务
     */
    private void bindService(final int action, final HashMap<String, String> params, IConsumeCallBack callBack) {
        Log.i(TAG, "bindService");
        // Stored first so the direct path and the deferred path from onServiceConnected use the
        // same callback.
        consumeCallBack = callBack;
        if (consume != null) {
            Log.i(TAG, "服务已绑定，直接发起调用");
            startInvoke(action, params, callBack);
        } else {
            Log.i(TAG, "服务未绑定，绑定服务");
            // params was already saved by unifyHandleCall; only the action must be kept until the
            // connection arrives.
            this.action = action;
            // The action-string intent is made explicit by InvokeUtil.getExplicitIntent, and
            // origin carries the caller's package. BIND_AUTO_CREATE starts the service if it is
            // not running.
            Intent intent = new Intent("com.ixritec.cashier.invoke.InvokeService.INVOKE");
            intent.putExtra("origin", context.getPackageName());
            Intent eIntent = new Intent(InvokeUtil.getExplicitIntent(context, intent));
            context.bindService(eIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 远程服务代理远程IPC代理实例
     */
    private ServiceConnection connection = new ServiceConnection() {
        // Stores the proxy and links deathRecipient, then posts the pending invoke to handler
        // rather than calling it inline. action is reset to 0 before the call, and 0 matches no
        // case in startInvoke.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected");
            try {
                consume = IConsume.Stub.asInterface(service);
                service.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int type = action;
                    action = 0;
                    startInvoke(type, params, consumeCallBack);
                }
            });
        }

        // Called when the bound service goes away, which fails the request in progress.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
            // handleServiceException already unbinds through finish(), which nulls context. This
            // finish() therefore skips unbindService.
            handleServiceException();
            finish();
        }
    };

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
        }
    };

    /**
     * 处理远程代理异常，回调失败结果并释放相关资源
     */
    private void handleServiceException() {
        // Without a caller callback, nothing is reported and the service is only unbound.
        if (localCallBack != null) {
            // result -1 makes the deferred runnable take the failed branch.
            Log.e(TAG, "旺收银服务已断开连接!");
            result = -1;
            makeErrInfo(GetStringUtil.getString(context, "20001"));
            // errInfo is turned into a string before finish() nulls it.
            handleRemoteCallBack(errInfo.toString());
        }
        // This runs before the posted delivery, so that delivery finds params null and opens no
        // activity.
        finish();
    }

    /**
     * Maps the action code to one remote method with the same map and callback. The outcome comes
     * back later through the callback, and an unmatched code sends nothing.
     */
    private void startInvoke(int action, HashMap<String, String> params, IConsumeCallBack callBack) {
        Log.i(TAG, "startInvoke");
        Log.i(TAG, Thread.currentThread().toString());
        if (consume != null) {
            try {
                switch (action) {
                    case 2:
                        consume.consume(params, callBack);
                        break;
                    case 5:
                        consume.query(params, callBack);
                        break;
                    case 9:
                        consume.refund(params, callBack);
                        break;
                    case 16:
                        consume.print(params, callBack);
                        break;
                    case 4:
                        consume.settle(params, callBack);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed transaction is reported to the caller as a lost connection, and the
                // binding is released.
                handleServiceException();
            }
        } else {
            // Without a proxy nothing is sent, and no callback fires from here.
            Log.e(TAG, "consume is null");
        }

    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not registered, and
     * the catch absorbs it. clear runs in finally, so state resets either way.
     */
    private void finish() {
        Log.i(TAG, "finish");
        try {
            if (connection != null && context != null) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            clear();
        }
    }

    /**
     * With consume null the next call binds again. localCallBack and result are left as they were.
     */
    private void clear() {
        Log.i(TAG, "clear");
        context = null;
        params = null;
        consumeCallBack = null;
        action = 0;
        errInfo = null;
        consume = null;
    }
}
