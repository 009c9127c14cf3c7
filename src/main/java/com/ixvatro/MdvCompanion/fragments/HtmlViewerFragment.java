/*
 * Builds a WebView page from values set before its view exists: setUrl, setSupportZoom and
 * setBackAction are read only in onCreateView, so a later change does not affect a page already
 * shown. The view applies the zoom flag to both zoom support and the built-in zoom controls,
 * optionally sends the back key into the page's own history, then loads the URL.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Lower page showing a web page (e.g. a stop map) in a WebView.
 */
public class HtmlViewerFragment extends MdvFragment {

    /** What the back key does on this page: GOBACK steps back in the page's history first. */
    public enum BackAction { GOBACK }

    private String url;
    private boolean supportZoom;
    private BackAction backAction;

    public HtmlViewerFragment() {
        super(null, "html", null);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
    }

    public void setBackAction(BackAction backAction) {
        this.backAction = backAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WebView webView = new WebView(getContext());
        // With a WebViewClient set, links followed in the page load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setSupportZoom(supportZoom);
        webView.getSettings().setBuiltInZoomControls(supportZoom);
        if (backAction == BackAction.GOBACK) {
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning false leaves the key to normal handling, so back leaves the page
                    // once the WebView has no earlier page.
                    if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
                        return false;
                    }
                    // The down and up events are both consumed, but only the up event navigates,
                    // so one press steps back exactly one page.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        webView.goBack();
                    }
                    return true;
                }
            });
        }
        webView.loadUrl(url);
        return webView;
    }
}
