/*
 * Receives the callback intent that WeChat sends after an auth request and turns it into the
 * result for WechatBridge. The activity hands each intent, first from onCreate and later from
 * onNewIntent, to the SDK, which then calls onReq or onResp on this object. onResp reduces a
 * SendAuth response to a code and error pair and passes it to WechatBridge.deliverAuthResult,
 * which forwards it to the static listener if one is registered.
 */
package com.privetix.app.test.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.privetix.app.WechatBridge;

/**
 * 微信登录回调入口 Activity —— 微信 App 会拉起此 Activity 回传授权结果。
 *
 * <p>结果链路：WXEntryActivity.onResp → {@link WechatBridge#deliverAuthResult}</p>
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * Created in onCreate and reused by onNewIntent, which skips handling while it is still null.
     */
    private IWXAPI api;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            api = WXAPIFactory.createWXAPI(this, WechatBridge.APP_ID, false);
            if (api == null) {
                Log.e(TAG, "createWXAPI 返回 null");
                finish();
                return;
            }
            // The SDK reads the intent and calls back onResp or onReq synchronously with this
            // activity as handler.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Log.e(TAG, "onCreate 异常: " + e.getMessage(), e);
            finish();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback.
        setIntent(intent);
        if (api != null) {
            try {
                api.handleIntent(intent, this);
            } catch (Exception e) {
                Log.e(TAG, "onNewIntent 异常: " + e.getMessage(), e);
                finish();
            }
        }
    }

    /** 微信请求（本 App 不处理） */
    @Override public void onReq(BaseReq req) { }

    /**
     * 微信授权结果 —— 核心回调。
     * <p>将 code/err 通过 {@link WechatBridge#deliverAuthResult} 交付。</p>
     */
    @Override public void onResp(BaseResp resp) {
        try {
            if (resp == null) {
                Log.e(TAG, "onResp: resp 为 null");
                finish();
                return;
            }
            if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp r = (SendAuth.Resp) resp;
                // Exactly one of the pair is filled: a code on success, a message otherwise;
                // errCode -2 for example yields ("", "微信授权失败(-2)") unless it equals
                // ERR_USER_CANCEL.
                String code = "", errMsg = "";
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // A null code on success is passed on as an empty string, so
                        // deliverAuthResult can call isEmpty without a null check.
                        code = r.code != null ? r.code : "";
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        errMsg = "用户取消了微信授权";
                        break;
                    default:
                        errMsg = "微信授权失败(" + resp.errCode + ")";
                        break;
                }

                Log.d(TAG, "onResp: errCode=" + resp.errCode
                        + " code非空=" + !code.isEmpty());

                WechatBridge.deliverAuthResult(code, errMsg);
            } else {
                Log.w(TAG, "onResp: 非 SEND_AUTH 类型 type=" + resp.getType());
            }
        } catch (Exception e) {
            Log.e(TAG, "onResp 异常: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the null, non-auth and exception cases, so this
            // activity always closes after a response.
            finish();
        }
    }
}
