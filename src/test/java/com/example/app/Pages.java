package com.example.app;

import android.app.Activity;
import android.webkit.WebView;

/** A WebView found in a static method and kept in a static field. */
public class Pages {
    static WebView shared;

    static void share(Activity activity) {
        shared = (WebView) activity.findViewById(1);
    }
}
