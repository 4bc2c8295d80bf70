/*
 * Hosts the web app in a WebView with JavaScript on and exposes PrinterBridge and WechatBridge
 * objects to the page. Each WechatBridge auth result goes back to the page by calling its
 * onWechatAuthResult. The page is loaded from the static PrinterBridge.SERVER_URL, using its value
 * at the time onCreate runs.
 */
package com.privetix.app;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 启动页: WebView 加载 Web 应用, 注册 PrinterBridge / WechatBridge 两个 JS 桥,
 * 微信授权结果经 onWechatAuthResult(code, err) 回传给页面。
 */
public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PrinterBridge(this), "PrinterBridge");
        webView.addJavascriptInterface(new WechatBridge(this), "WechatBridge");
        setContentView(webView);

        // The listener may fire off the main thread, so the call is posted to it. JSONObject.quote
        // turns code and err into escaped string literals, so quotes inside them stay part of the
        // arguments.
        WechatBridge.setAuthListener((code, err) -> runOnUiThread(() -> webView.evaluateJavascript(
                "onWechatAuthResult(" + JSONObject.quote(code) + "," + JSONObject.quote(err) + ")", null)));

        // Android 12+ 蓝牙扫描/连接需运行时授权
        if (Build.VERSION.SDK_INT >= 31) {
            // Request code 1; the page loads right away without waiting for the user's answer.
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
        webView.loadUrl(PrinterBridge.SERVER_URL);
    }
}
