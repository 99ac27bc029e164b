package com.dortalia.mobile;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.dortalia.mobile.ui.BaseWelcomeActivity;

import app.session.SessionStore;

import java.io.File;

/**
 * The launch parameters travel through SessionStore, not Intent extras, and initContent reads them
 * back: title as the document title and toolbar subtitle, address with its kind prefix, superTitle
 * as the super title.
 */
public class BrowserActivity extends BaseWelcomeActivity {
    //==============================================================================================
    // Static methods
    //==============================================================================================

    public static void launch(BaseWelcomeActivity activity, String title, String address, String superTitle) {
        SessionStore.setBrowserTitle(title);
        SessionStore.setBrowserAddress(address);
        SessionStore.setBrowserSuperTitle(superTitle);
        activity.startActivity(new Intent(activity, BrowserActivity.class));
    }

    //==============================================================================================
    // Panel attributes
    //==============================================================================================

    private WebView webView;
    private PDFView pdfView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    protected boolean hasPersonalAccount() {
        return true;
    }

    @Override
    protected void initContent() {
        webView = (WebView)findViewById(R.id.web);
        pdfView = (PDFView)findViewById(R.id.pdfView);

        TextView superTitle = (TextView)findViewById(R.id.super_title);
        superTitle.setText(SessionStore.getBrowserSuperTitle());
        // The super title is hidden when the stored value is empty; getBrowserSuperTitle must not return
        // null here.
        superTitle.setVisibility((SessionStore.getBrowserSuperTitle().length() > 0) ? View.VISIBLE : View.GONE);

        // The stored address is prefixed with its kind: "pdf:" for a local file, "web:" for a page
        String url = SessionStore.getBrowserAddress();
        if(url.startsWith("pdf:")) {
            webView.setVisibility(View.GONE);
            pdfView.setVisibility(View.VISIBLE);

            // The prefix is 4 characters, so "pdf:/data/a.pdf" opens "/data/a.pdf".
            setDocumentFile(new File(url.substring(4)));
            setFileName("example.pdf");
            setDocumentTitle(SessionStore.getBrowserTitle());

            pdfView.fromFile(getDocumentFile()).enableSwipe(true).swipeHorizontal(false).enableDoubletap(true).load();

            // PDF sharing follows the notifications setting.
            setShareable(SessionStore.isNotificationsEnabled());
        } else if(url.startsWith("web:")) {
            setShareable(true);

            webView.setVisibility(View.VISIBLE);
            pdfView.setVisibility(View.GONE);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    // Load errors only show a toast with the description; the activity stays open.
                    Toast.makeText(BrowserActivity.this, description, Toast.LENGTH_SHORT).show();
                }
            });
            // For web pages the last call wins, so they end up not shareable.
            setShareable(false);
            webView.loadUrl(url.substring(4));

        } else {
            // An empty address or an unknown prefix shows neither view.
            webView.setVisibility(View.GONE);
            pdfView.setVisibility(View.GONE);
        }

        configureToolbar(false, getString(R.string.welcome_title), SessionStore.getBrowserTitle());
        // Rebuilds the options menu after the shareable flag was set above.
        invalidateOptionsMenu();
    }
}
