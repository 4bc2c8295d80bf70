package com.privetix.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信 JS Bridge —— 供 WebView 内的 JS 调用微信 SDK。
 * <p>
 * 暴露给 WebView 的方法：
 * <ul>
 *   <li>{@link #isWechatInstalled()} —— 返回 boolean</li>
 *   <li>{@link #sendAuth()} —— 拉起微信 App 发送授权请求，
 *       授权结果经 WXEntryActivity#onResp → {@link #deliverAuthResult} → {@link OnAuthResultListener} 回传。</li>
 * </ul>
 */
public class WechatBridge {

    private static final String TAG = "WechatBridge";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /** 开放平台 AppID */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private final Context context;

    public WechatBridge(Context ctx) {
        this.context = ctx;
    }

    // ══════════════════════════════════════════════════════════════
    //  授权结果回调接口（WXEntryActivity → WebView JS）
    // ══════════════════════════════════════════════════════════════

    /** 授权结果监听器 —— 通过 {@link #setAuthListener} 注册 */
    public interface OnAuthResultListener {
        /** @param code 微信返回的授权码（取消/失败时为空串）
         *  @param err  错误描述（"" 表示成功，否则含错误原因）
         */
        void onAuthResult(String code, String err);
    }

    /**
     * Static so WXEntryActivity, which holds no bridge instance, can reach it through
     * deliverAuthResult. Only one listener is kept, and each setAuthListener call replaces the
     * previous one.
     */
    private static OnAuthResultListener authListener;

    /** 注册授权结果监听器 */
    public static void setAuthListener(OnAuthResultListener l) { authListener = l; }

    // ══════════════════════════════════════════════════════════════
    //  JS 可调用方法
    // ══════════════════════════════════════════════════════════════

    /** 微信是否已安装 */
    @JavascriptInterface
    public boolean isWechatInstalled() {
        try {
            // Only the package's existence matters. A missing package throws
            // NameNotFoundException, which maps to false.
            context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 拉起微信 App 发起授权请求（微信OAuth登录）。<br>
     * 授权结果异步经 WXEntryActivity 返回到 {@link #authListener}。
     */
    @JavascriptInterface
    public void sendAuth() {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, false);
            api.registerApp(APP_ID);

            if (!api.isWXAppInstalled()) {
                // Without a registered listener this failure is dropped, because sendAuth returns
                // nothing to the JS caller.
                if (authListener != null) {
                    authListener.onAuthResult("", "微信未安装");
                }
                return;
            }

            // 构造授权请求
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat echoes state back unchanged in SendAuth.Resp.
            req.state = "zcgl_app_login";
            api.sendReq(req);
            Log.d(TAG, "sendAuth: 已拉起微信授权");
        } catch (Exception e) {
            Log.e(TAG, "sendAuth 失败: " + e.getMessage());
            if (authListener != null) {
                authListener.onAuthResult("", "唤起微信失败: " + e.getMessage());
            }
        }
    }

    /**
     * 兼容方法：供旧版 JS 调用，忽略 url，转发给 sendAuth。
     */
    @JavascriptInterface
    public void openWechatAuth(String url) {
        Log.d(TAG, "openWechatAuth(兼容层): 旧版JS调用，转发 sendAuth");
        // The url argument is ignored, so every call behaves exactly like sendAuth.
        sendAuth();
    }

    // ══════════════════════════════════════════════════════════════
    //  供 WXEntryActivity 调用的静态方法
    // ══════════════════════════════════════════════════════════════

    /**
     * 将微信授权结果交付给已注册的监听器 —— 由 WXEntryActivity#onResp 调用。
     * @param code 授权码（成功时非空）
     * @param err  错误描述（"" 表示无错误）
     */
    public static void deliverAuthResult(String code, String err) {
        // code must be non-null, with "" meaning no code. Only its presence is logged, never its
        // value.
        Log.d(TAG, "deliverAuthResult: code=" + (code.isEmpty() ? "(空)" : "有") + " err=" + err);
        if (authListener != null) {
            authListener.onAuthResult(code, err);
        }
    }
}
