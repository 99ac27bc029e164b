/*
 * Handles taps in the invoice list. For a row holding a JSONObject, it shows progress and starts
 * an asynchronous fetch of the invoice's "public_url" as a file-cached entry. The result goes to
 * PdfDownloadCallback along with the row's JSON.
 */
package com.dortalia.mobile.ui;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.CacheEntry;
import app.api.JsonUtils;

class InvoiceItemClickListener implements AdapterView.OnItemClickListener {
    final SelectInvoice activity;

    InvoiceItemClickListener(SelectInvoice activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (activity.isClickAllowed()) {
            Object selectedItem = activity.adapter.getItem(position);
            if (selectedItem instanceof JSONObject) {
                // Progress stays visible until OpenPdfTask hides it after a successful download.
                // The failure path goes through the activity's handleError instead.
                activity.showProgress();
                final JSONObject target = (JSONObject) selectedItem;
                CacheEntry pdfUrl = new CacheEntry(JsonUtils.getStringSafe(target, "public_url"), CacheEntry.CacheType.File);
                ApiClient.loadAsync(pdfUrl, new PdfDownloadCallback(this, target));
            }
        }
    }
}
