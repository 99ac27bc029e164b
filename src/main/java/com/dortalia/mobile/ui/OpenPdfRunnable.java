/*
 * Runs on the UI thread after a download: it hides the progress that openDocument showed, then
 * opens the pdf: path in BrowserActivity with the competition name and the given title.
 */
package com.dortalia.mobile.ui;

import com.dortalia.mobile.BrowserActivity;

class OpenPdfRunnable implements Runnable {
    final DocumentDownloadCallback callback;
    final String path;

    OpenPdfRunnable(DocumentDownloadCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run() {
        callback.activity.hideProgress();
        BrowserActivity.launch(callback.activity, callback.competition.getName(), path, callback.title);
    }
}
