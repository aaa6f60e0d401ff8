/*
 * Fixture WebViewClient whose superclass the JS pass swaps for the agent's CWWebViewClient
 * delegate.
 */
package com.example.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Client extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        view.setTag(url);
    }
}
