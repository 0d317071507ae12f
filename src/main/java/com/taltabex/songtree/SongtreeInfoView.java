/*
 * A WebView that opens the help page at a fixed path on the community web server, painted in the
 * community background colour.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltabex.studio.R;

/**
 * The community's help page, loaded from the web server.
 */
public class SongtreeInfoView extends WebView {
    private static final String INFOWEBVIEW = "/app/apphelp.html";

    public SongtreeInfoView(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.songtree_background));
        // A plain WebViewClient keeps link clicks inside this view instead of handing them to a
        // browser.
        setWebViewClient(new WebViewClient());
        loadUrl(SongtreeUrl.GetWeb() + INFOWEBVIEW);
    }
}
