/*
 * Shows the current personal item's web application in a WebView within the welcome-screen layout.
 * initContent fills the titles and toolbar from SessionStore, opens a non-cancellable progress
 * dialog, then loads the item's application URL with the session auth token, the tour id and the
 * item's parameters added as query values. The WebViewClient keeps every link navigation inside
 * the WebView and shows the dialog again until each page finishes loading.
 */
package com.dortalia.mobile.model;

import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dortalia.mobile.R;
import com.dortalia.mobile.ui.BaseWelcomeActivity;

import app.event.PersonalItem;

import app.api.AppLogger;
import app.api.JsonUtils;
import app.session.SessionStore;

/** application menu item processor.
 */
public class ApplicationActivity extends BaseWelcomeActivity {

    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_application;
    }

    @Override
    protected boolean isCardUser() {
        return true;
    }

    @Override
    protected void initContent() {
        final WebView browser = (WebView) findViewById(R.id.web);

        ((TextView)findViewById(R.id.super_title)).setText(SessionStore.getCurrentItem().getTourName());
        configureToolbar(false, getString(R.string.personal_area), SessionStore.getFullName());

        browser.setVisibility(View.VISIBLE);

        // The dialog is not cancellable, so only onPageFinished can close it.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true);
        progressDialog.setCancelable(false);

        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loadUrl keeps the link in this WebView rather than handing
                // it to another app, and the dialog stays up until onPageFinished dismisses it.
                progressDialog.show();
                view.loadUrl(url);
                return true;
            }
        });

        setShareable(false);
        PersonalItem item = SessionStore.getCurrentItem();
        // The base address is the "url" field of the item's "application" object.
        String url = JsonUtils.getStringSafe(JsonUtils.getObject(item.getJson(), "application"), "url");
        String authToken = SessionStore.getAuthToken();
        // For example, a base url of /app with tour id 7 becomes
        // /app?auth=<token>&tour=7&params=<parameters>.
        url += "?auth=" + authToken + "&tour=" + item.getTourId()
            + "&params=" + JsonUtils.getStringSafe(item.getJson(), "parameters")
        ;
        // the auth token is kept out of the log
        AppLogger.logDebug("SST-APP", "url:" + url.replace("?auth=" + authToken + "&", "?auth=***&"));
        browser.loadUrl(url);
        getSupportActionBar().setTitle(item.getTitle());
    }
}
