/*
 * Exercises WechatBridge's WeChat login against Robolectric's package manager and activity
 * tracking. Installation is detected from an installed com.tencent.mm package, and a login request
 * is captured as the intent started toward that package. WeChat's reply is replayed through the
 * SDK's MMessageActV2.send into WXEntryActivity, and each outcome is checked as the
 * onWechatAuthResult(code, error) call last evaluated in MainActivity's WebView.
 */
package com.privetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.privetix.app.test.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19 and 20: WeChat is the package com.tencent.mm in Robolectric's package manager. */
@RunWith(RobolectricTestRunner.class)
public class WechatTest extends AppTest {

    private void installWechat() {
        // A bare PackageInfo with only the package name is enough for the bridge to count WeChat
        // as installed.
        PackageInfo wechatApp = new PackageInfo();
        wechatApp.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechatApp);
    }

    @Test
    public void wechatInstalledFollowsThePackageManager() {
        assertFalse(wechat.isWechatInstalled());
        installWechat();
        assertTrue(wechat.isWechatInstalled());
    }

    @Test
    public void loginWithoutWechatTellsThePage() {
        // Without WeChat, sendAuth answers the page at once with an empty code and a not-installed
        // message.
        wechat.sendAuth();
        assertEquals("onWechatAuthResult(\"\",\"微信未安装\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void loginRequestGoesToWechatAndItsAnswerReachesThePage() {
        installWechat();
        // The URL argument shows up nowhere in the request checked below.
        wechat.openWechatAuth("https://ignored.example/");
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        Bundle extras = request.getExtras();
        // The request asks for the user-info scope and carries the state that the reply repeats.
        assertEquals("snsapi_userinfo", extras.getString("_wxapi_sendauth_req_scope"));
        assertEquals("zcgl_app_login", extras.getString("_wxapi_sendauth_req_state"));

        // Success passes the code with an empty error; cancel and other errors pass an empty code,
        // the other errors with their numeric errCode, -4 here.
        answer(BaseResp.ErrCode.ERR_OK, "0a1B");
        assertEquals("onWechatAuthResult(\"0a1B\",\"\")", shadowOf(web).getLastEvaluatedJavascript());
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("onWechatAuthResult(\"\",\"用户取消了微信授权\")", shadowOf(web).getLastEvaluatedJavascript());
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("onWechatAuthResult(\"\",\"微信授权失败(-4)\")", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** WeChat's answer, sent as the SDK itself sends it, lands in the app's WXEntryActivity. */
    private void answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "zcgl_app_login";
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The reply is addressed to this app's package, and its content carries the app's APP_ID.
        args.targetPkgName = activity.getPackageName();
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=" + WechatBridge.APP_ID;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", args.token);
        assertTrue(MMessageActV2.send(activity, args));
        Intent delivered = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        // Building WXEntryActivity with the delivered intent makes it handle the reply and forward
        // it to the main WebView; it must then finish itself.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, delivered).setup().get();
        assertTrue(entry.isFinishing());
    }
}
