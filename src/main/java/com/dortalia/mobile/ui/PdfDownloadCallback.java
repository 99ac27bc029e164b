/*
 * Receives the result of the invoice PDF load. Success means no error and exactly one cached
 * entry. Its file path is resolved through the application context's getFileStreamPath, prefixed
 * with "pdf:" and posted as an OpenPdfTask to the UI thread. Every other outcome, including a null
 * error with zero or several entries, goes to handleError with RetryAction.Continue.
 */
package com.dortalia.mobile.ui;

import com.dortalia.mobile.base.ApplicationContext;

import org.json.JSONObject;

import app.api.ApiFailure;
import app.api.CacheEntry;
import app.api.ResultCallback;

class PdfDownloadCallback extends ResultCallback {
    final InvoiceItemClickListener listener;
    final JSONObject invoice;

    PdfDownloadCallback(InvoiceItemClickListener listener, JSONObject invoice) {
        this.listener = listener;
        this.invoice = invoice;
    }

    public Object onResult(ApiFailure error, CacheEntry[] entries) {
        if (error == null && entries != null && entries.length == 1) {
            String pdfUri = "pdf:" + ApplicationContext.getContext().getFileStreamPath(entries[0].getFilePath());
            listener.activity.runOnUiThread(new OpenPdfTask(this, pdfUri));
            return null;
        }
        return listener.activity.handleError(error, BaseWelcomeActivity.RetryAction.Continue);
    }

}
