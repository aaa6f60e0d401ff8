package com.example.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A bridge client that hands each page on to another client, which it creates itself. */
public class BridgeWebViewClient extends WebViewClient {
    WebViewClient other = new WebViewClient();

    WebViewClient getAnotherImpl() {
        return other;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        getAnotherImpl().onPageFinished(view, url);
        other.onPageStarted(view, url, null);
    }
}
