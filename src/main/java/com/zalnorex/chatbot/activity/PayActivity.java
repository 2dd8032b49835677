/*
 * Runs one payment attempt. onCreate posts a VIP or key order to the server and loads the returned
 * payment URL into a WebView that is never added to a layout. The WebView client hands
 * payment-scheme URLs to external apps and marks the attempt for a status check. onResume then
 * schedules a single order query whose result goes to a static listener before the activity
 * finishes. A 10-second timeout fails the attempt unless the page starts navigating first, so
 * callers must set the listener with setOnPayListener before starting this activity.
 */
package com.zalnorex.chatbot.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.zalnorex.chatbot.MainApplication;
import com.zalnorex.chatbot.R;
import com.zalnorex.chatbot.bean.PayBackResponse;
import com.zalnorex.chatbot.network.Constants;
import com.zalnorex.chatbot.utils.ChatAppUtils;
import com.zalnorex.chatbot.utils.PayUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mmkv.MMKV;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
    private WebView mWebview;
    private ProgressDialog dialog;
    public static final String ARG_PARAMS = "arg_params";
    public static final String TAG = "PayActivity";
    /**
     * Replaced by the "payType" extra in onCreate; it decides which response field holds the
     * payment address and how intercepted URLs are routed.
     */
    private int mPayType = Constants.PAYTYPE_WEIXIN;
    private String mPayContent = "vip";
    private String mPayTag = "wap";
    /**
     * Becomes true only once a navigation has been intercepted; until then onResume, including its
     * first call after onCreate, schedules no order query.
     */
    private boolean isQuery = false;
    private int mVipType = 0;
    /**
     * Filled from data.order_no in the order response; while it is still empty, queryOrder reports
     * failure without contacting the server.
     */
    private String mOrderNo = "";
    /**
     * Replaced by the "vipId" extra; if that extra is missing this becomes null, and
     * JSONObject.put then leaves vip_id out of the request body.
     */
    private String mVipId = "1844";
    /**
     * Chooses the buy_vip endpoint when true and buy_key when false.
     */
    private boolean mIsBuyVip = true;
    /*******************微信支付参数******************/
    private IWXAPI api;
    private static final int MSG_TIMEOUT = 0;
    private static final int MSG_QUERY = 1;
    private static final int MSG_ALIPAY_RESULT = 2;
    /**
     * Static, so it is shared by every instance and outlives each one; only the order-request
     * error paths reset it to null.
     */
    private static PayUtils.IPayUtilCallback mOnPayListener = null;

    private String mOrderPrice;

    private String mOrderName;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity,
     * normally the main thread; every case below touches UI or finishes the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by onCreate with a 10-second delay and removed by the first intercepted
                // navigation, so it fires only if the page never navigates.
                case MSG_TIMEOUT:
                    Toast.makeText(PayActivity.this, "网络连接失败，请稍候重试！", Toast
                            .LENGTH_SHORT)
                            .show();
                    finish();
                    if (mOnPayListener != null) {
                        mOnPayListener.onPayFailure();
                    }
                    break;
                // Posted by onResume five seconds after the user returns, and cancelled by onPause
                // if they leave again first.
                case MSG_QUERY:
                    queryOrder();
                    break;
                // Dismisses the loading dialog, then reports success only when msg.obj is a map
                // whose resultStatus is "9000"; any other status, or a null map, counts as
                // failure.
                case MSG_ALIPAY_RESULT:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    final Map<String, String> resultMap = (Map<String, String>) msg.obj;
                    if (resultMap != null) {
                        if (resultMap.get("resultStatus").equals("9000")) {
                            payCount("success", mPayContent, mPayType + " " + mPayTag);
                            if (mOnPayListener != null) {
                                mOnPayListener.onPaySuccess();
                            }
                        } else {
                            if (mOnPayListener != null) {
                                mOnPayListener.onPayFailure();
                            }
                        }
                    } else {
                        if (mOnPayListener != null) {
                            mOnPayListener.onPayFailure();
                        }
                    }
                    finish();
                    break;
            }
        }
    };

    private void payCount(String payResult, String paycontent, String payWay) {
    }


    /**
     * Asks the server whether the stored order was paid. Any response with code 200 reports
     * success; an empty body, another code or a network error reports failure, and the activity
     * finishes in every case.
     */
    private void queryOrder() {
        if (TextUtils.isEmpty(mOrderNo)) {
            if (mOnPayListener != null) {
                mOnPayListener.onPayFailure();
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("order_no", mOrderNo);
                // The token comes from the application's current user; the same key is sent with
                // the order request in onCreate.
                jsonObject.put("token", MainApplication.getiApplication().getUserInfor().getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The channel is read from the manifest meta-data entry VOL_CHANNEL and is sent as a
            // header alongside the product id and app version.
            String channel = ChatAppUtils.getMetaData(PayActivity.this, "VOL_CHANNEL");

            OkHttpUtils.postString().url(Constants.BASEURL + "api/v1/find_order").content(jsonObject.toString())
                    .addHeader("product-id", Constants.PRODUCT_NUM).addHeader("channel", channel).addHeader("version-code", ChatAppUtils.getAPPVersionCode() + "").addHeader("version-name", ChatAppUtils.getVersionName()).mediaType(MediaType.parse("application/json; charset=utf-8")).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    if (mOnPayListener != null) {
                        mOnPayListener.onPayFailure();
                    }
                    finish();
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtils.e(response);
                    if (!TextUtils.isEmpty(response)) {
                        PayBackResponse payBackResponse = GsonUtils.fromJson(response, PayBackResponse.class);
                        if (payBackResponse.getCode() == 200) {
                            if (mOnPayListener != null) {
                                mOnPayListener.onPaySuccess();
                            }
                        } else {
                            if (mOnPayListener != null) {
                                mOnPayListener.onPayFailure();
                            }
                        }
                    } else {
                        if (mOnPayListener != null) {
                            mOnPayListener.onPayFailure();
                        }
                    }
                    // Reached after either outcome, so each query ends the activity.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance always starts with a null dialog, so the non-cancelable loading dialog
        // always shows; it stays up until MSG_ALIPAY_RESULT or onDestroy dismisses it.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        mVipType = getIntent().getIntExtra("vipType", 0);
        mPayType = getIntent().getIntExtra("payType", Constants.PAYTYPE_WEIXIN);
        mVipId = getIntent().getStringExtra("vipId");
        mIsBuyVip = getIntent().getBooleanExtra("isBuyVip", true);
        // The WebView must exist before either request goes out, because both response callbacks
        // load into mWebview.
        initWebView();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vip_type", mVipType);
            jsonObject.put("pay_type", mPayType);
            jsonObject.put("vip_id", mVipId);
            jsonObject.put("token", MainApplication.getiApplication().getUserInfor().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String host;

        // mIsBuyVip defaults to true, so a missing extra buys a VIP rather than a key.
        if (!mIsBuyVip) {
            host = Constants.BASEURL + "api/v1_16/buy_key";
        } else {
            host = Constants.BASEURL + "api/v1_16/buy_vip";
        }
        Log.i(TAG, host);
        // Armed before the request so that a slow server or a page that never navigates ends the
        // attempt after 10 seconds.
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 10000);
        // Both branches post the same body and headers; they differ only in the response field
        // used as the payment address and in whether the order number is persisted.
        if (mPayType == Constants.PAYTYPE_WEIXIN) {
            String channel = ChatAppUtils.getMetaData(PayActivity.this, "VOL_CHANNEL");

            OkHttpUtils.postString().url(host).addHeader("product-id", Constants.PRODUCT_NUM).addHeader("channel", channel).addHeader("version-code", ChatAppUtils.getAPPVersionCode() + "").addHeader("version-name", ChatAppUtils.getVersionName()).mediaType(MediaType.parse("application/json; charset=utf-8")).content(jsonObject.toString()).tag(this).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    if (mOnPayListener != null) {
                        mOnPayListener.onPayFailure();
                    }
                    // Clearing the listener means the still-pending timeout can only show a toast
                    // and finish again; it cannot report a second failure.
                    mOnPayListener = null;
                    finish();
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtils.e(response);
                    try {
                        JSONObject result = new JSONObject(response);
                        String wxPayUrl = result.optJSONObject("data").optString("pay_url");
                        mOrderNo = result.optJSONObject("data").optString("order_no");
                        // The order number is also stored in MMKV under SPF_ORDERNO, so it stays
                        // available after this activity is gone.
                        MMKV.defaultMMKV().encode(Constants.SPF_ORDERNO, mOrderNo);
                        Map<String, String> extraHeaders = new HashMap<>();
                        // The server supplies the Referer value, and it is sent with the first
                        // page load.
                        extraHeaders.put("Referer", result.optJSONObject("data").optString
                                ("referer"));
                        LogUtils.e(wxPayUrl);
                        mWebview.loadUrl(wxPayUrl, extraHeaders);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            String channel = ChatAppUtils.getMetaData(PayActivity.this, "VOL_CHANNEL");

            OkHttpUtils.postString().url(host).addHeader("product-id", Constants.PRODUCT_NUM).addHeader("channel", channel).addHeader("version-code", ChatAppUtils.getAPPVersionCode() + "").addHeader("version-name", ChatAppUtils.getVersionName()).mediaType(MediaType.parse("application/json; charset=utf-8")).content(jsonObject.toString()).tag(this).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    e.printStackTrace();
                    if (mOnPayListener != null) {
                        mOnPayListener.onPayFailure();
                    }
                    mOnPayListener = null;
                    finish();
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtils.e(response);
                    try {
                        JSONObject result = new JSONObject(response);
                        // In this branch the payment address comes from pay_form, and the order
                        // number is kept only in the field and is not written to MMKV.
                        String aliPayUrl = result.optJSONObject("data").optString("pay_form");
                        mOrderNo = result.optJSONObject("data").optString("order_no");
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", result.optJSONObject("data").optString
                                ("referer"));
                        LogUtils.e(aliPayUrl);
                        mWebview.loadUrl(aliPayUrl, extraHeaders);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private double mul(String v1, String v2) {
        BigDecimal b1 = new BigDecimal(v1);
        BigDecimal b2 = new BigDecimal(v2);
        return b1.multiply(b2).doubleValue();
    }


    /**
     * Must be called before the activity starts; the listener is stored statically and replaces
     * any earlier one.
     */
    public static void setOnPayListener(PayUtils.IPayUtilCallback mOnPayListener) {
        PayActivity.mOnPayListener = mOnPayListener;
    }

    /**
     * JavaScript, DOM storage and script-opened windows are enabled, and MyWebViewClient sees
     * every navigation the page makes after the first load.
     */
    private void initWebView() {
        mWebview = new WebView(this);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new MyWebViewClient());
    }

    /**
     * WebViewClient 子类
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.e(url);
            if (mHandler.hasMessages(MSG_TIMEOUT)) {
                mHandler.removeMessages(MSG_TIMEOUT);
            }
            if (mPayType == Constants.PAYTYPE_WEIXIN) {
                if (url.startsWith("weixin://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", view.getUrl());
                    mWebview.loadUrl(url, extraHeaders);
                }
                isQuery = true;
                return true;
            }
            if (!url.startsWith("http") && url.startsWith("https")) {
                return true;
            }
            // Every URL for a non-weixin pay type goes to startAlipay.
            startAlipay(view, url);
            return true;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the payment app resumes the activity; the five-second delay gives the
        // server time to record the payment before it is asked.
        if (isQuery) {
            mHandler.sendEmptyMessageDelayed(PayActivity.MSG_QUERY, 5000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The query is only sent while the activity is in front; a later onResume posts it again
        // because isQuery stays true.
        if (mHandler.hasMessages(MSG_QUERY)) {
            mHandler.removeMessages(PayActivity.MSG_QUERY);
        }
    }

    /**
     * 唤起微信的方法
     */
    private void startWX(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (url.startsWith("weixin://")) {
            intent.setData(Uri.parse(url));
        } else if (url.startsWith("intent://")) {
            String weixinUrl = url.replace("intent://", "weixin://");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity"));
            intent.setData(Uri.parse(weixinUrl + "&scene=WXSceneSession"));
            intent.putExtra("translate_link_scene", 1);
        } else {
            mWebview.loadUrl(url);
            return;
        }
        startActivity(intent);
    }

    private void startAlipay(WebView view, String url) {
        if (url.startsWith("alipays://") || url.startsWith("alipayqr://")
                || url.startsWith("intent://platformapi/startapp")) {
            if (url.startsWith("intent://platformapi/startapp")) {
                url = url.replaceFirst("intent://platformapi/startapp", "alipays://platformapi/startApp");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            isQuery = true;
        } else {
            view.loadUrl(url);
        }
    }

    @Override
    public void finish() {
        if (mWebview != null) {
            mWebview.stopLoading();
            mWebview.removeAllViews();
            mWebview.destroy();
            mWebview = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity, since no earlier
        // step dismisses it on the weixin path.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }
}
