/*
 * Runs on the UI thread after a successful invoice download. It hides the progress shown at tap
 * time and opens BrowserActivity with the invoice's "code", the "pdf:" path and the invoice's
 * "date".
 */
package com.dortalia.mobile.ui;

import com.dortalia.mobile.BrowserActivity;

import app.api.JsonUtils;

class OpenPdfTask implements Runnable {
    final PdfDownloadCallback callback;
    final String path;

    OpenPdfTask(PdfDownloadCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run() {
        callback.listener.activity.hideProgress();
        BrowserActivity.launch(callback.listener.activity, JsonUtils.getStringSafe(callback.invoice, "code"), path, JsonUtils.getStringSafe(callback.invoice, "date"));
    }


}
