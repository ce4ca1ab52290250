/*
 * Shows one JavaScript-enabled WebView as the whole screen and ties the JsBridge's lifetime to the
 * activity, destroying the bridge in onDestroy.
 */
package com.welvozo.nextbot;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 启动页：WebView 加载 assets 中的页面，并注册原生桥接 NativeBridge
 */
public class MainActivity extends Activity {

    private JsBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new JsBridge(webView);
        // The bridge is registered before loadUrl, so the interface already exists when the page's
        // scripts first run.
        webView.addJavascriptInterface(bridge, "NativeBridge");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        bridge.destroy();
        super.onDestroy();
    }
}
