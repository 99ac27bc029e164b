/*
 * Shows modal alert dialogs for an activity and turns throwables into logged, user-visible error
 * dialogs. reportException wraps a throwable in an ApiFailure carrying the internal-error text and
 * passes it through showError to showErrorDialog, which logs it and then posts the dialog to the
 * UI thread. showMessageDialog and showErrorDialog move their work onto the UI thread themselves,
 * while showDialogThenRun builds its dialog on the calling thread.
 */
package app.race.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;

import app.api.ApiFailure;
import app.api.AppLogger;

public abstract class DialogUtil {

    public static void showMessageDialog(final Activity activity, final String message)
    {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this method can be called from a background thread.
        activity.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);

                builder.setTitle(R.string.title_warning);

                // With cancelable off, back presses and outside touches do not close the dialog;
                // only the OK button does.
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.create().show();
            }
        });
    }

    public static String getResourceString(int resId)
    {
        // Goes through the application context, so no activity is needed to resolve a string.
        return ApplicationContext.getContext().getString(resId);
    }

    public static void reportException(Activity caller, Throwable e) {
        // The raw message goes only to the log under tag "SST-GUI"; the user sees the generic
        // internal-error text.
        AppLogger.logError("SST-GUI", e.getMessage(), e);
        showError(caller, new ApiFailure(ApplicationContext.getContext().getString(R.string.error_internal), caller, e));
    }

    public static void showError(Activity caller, ApiFailure apiFailure)
    {
        DialogUtil.showErrorDialog(caller, apiFailure);
    }

    public static void showDialogThenRun(final Activity activity, final String title, final String message, final Runnable action)
    {
        // Unlike the other dialog methods, nothing here is posted to the UI thread, so the caller
        // must already be on it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);

        builder.setTitle(title);

        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The action runs only after OK is pressed and the dialog has been cancelled.
                action.run();
            }
        });

        builder.create().show();
    }

    public static void showErrorDialog(final Activity activity, ApiFailure apiFailure) {

        // A null failure is replaced by a generic internal-error failure with a fresh Exception as
        // its cause, so the logging and getMessage calls below always have an object.
        ApiFailure failure = apiFailure == null ? new ApiFailure(ApplicationContext.getContext().getString(R.string.error_internal), null, new Exception()) : apiFailure;
        // Logging happens on the calling thread before posting, so the error is recorded even when
        // no dialog is shown.
        AppLogger.logError("SST-GUI", failure.getMessage(), failure.getCause());

        final ApiFailure finalFailure = failure;

        activity.runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                // No dialog is shown for an activity that is finishing, because its window is
                // going away.
                if (!activity.isFinishing()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(finalFailure.getMessage());

                    // This dialog is cancelable and, unlike showMessageDialog, has no title.
                    builder.setCancelable(true);
                    builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.create().show();
                }

            }
        });
    }

}
