package com.dortalia.mobile.ui;

import com.dortalia.mobile.BrowserActivity;

import app.api.JsonUtils;

/**
 * Runs on the UI thread. It hides progress and opens the PDF with the invoice's "code" and "date".
 */
class OpenPdfTask implements Runnable {
    final PdfDownloadCallback callback;
    final String path;

    OpenPdfTask(PdfDownloadCallback _callback, String _path) {
        this.callback = _callback;
        this.path = _path;
    }

    @Override
    public void run() {
        callback.listener.invoice.hideProgress();
        BrowserActivity.launch(callback.listener.invoice, JsonUtils.getStringSafe(callback.object, "code"), path, JsonUtils.getStringSafe(callback.object, "date"));
    }


}
