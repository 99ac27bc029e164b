/*
 * Completes the download started by openDocument. When exactly one entry comes back, its cached
 * file name is turned into an absolute path under the app's files directory, prefixed with pdf:
 * and opened on the UI thread through OpenPdfRunnable. Otherwise the failure goes to the
 * activity's handleError.
 */
package com.dortalia.mobile.ui;

import app.api.ApiFailure;
import app.api.CacheEntry;
import app.api.ResultCallback;

import app.event.Competition;

import com.dortalia.mobile.base.ApplicationContext;

class DocumentDownloadCallback extends ResultCallback {
    /**
     * These fields are package-private so OpenPdfRunnable can read them.
     */
    final CompetitionActivity activity;

    final Competition competition;

    final String title;

    DocumentDownloadCallback(CompetitionActivity activity, Competition competition, String title) {
        this.activity = activity;
        this.competition = competition;
        this.title = title;
    }

    @Override
    public Object onResult(ApiFailure error, CacheEntry[] entries) {
        if (error == null && entries != null && entries.length == 1) {
            String path = "pdf:" + ApplicationContext.getContext().getFileStreamPath(entries[0].getFilePath());
            activity.runOnUiThread(new OpenPdfRunnable(this, path));
            return null;
        }
        return activity.handleError(error, BaseWelcomeActivity.RetryAction.Continue);
    }
}
