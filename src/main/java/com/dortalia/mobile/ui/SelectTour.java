/*
 * Start screen listing AppConfig's tours. A tap loads the tour's search data if needed. On success
 * it selects the tour and opens SelectShow; otherwise it shows the error. onRefresh shows
 * QrEnrollment's welcome image when one is loaded and passes any pending URI from SessionStore to
 * QR enrollment. Back sends the user to the home screen instead of closing this activity.
 */
package com.dortalia.mobile.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dortalia.mobile.R;

import app.api.ApiFailure;
import app.event.ResponseCallback;
import app.event.Tour;
import app.race.ui.DialogUtil;
import app.session.AppConfig;
import app.session.QrEnrollment;
import app.session.SessionStore;
import adapter.TourAdapter;

public class SelectTour extends BaseWelcomeActivity {

    private void openTour(final Tour tour) {
        // Set before SelectShow starts, because SelectShow reads the tour back from
        // AppConfig.getSelectedTour when it builds its list.
        AppConfig.setSelectedTour(tour);

        // Go to the show list of the selected tour
        startActivity(new Intent(SelectTour.this, SelectShow.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_tour;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is not finished. A new-task home
        // intent brings the launcher to the front instead.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onRefresh() {
        try {
            if (QrEnrollment.welcomeImage != null) {
                ImageView imgView = (ImageView) findViewById(R.id.imageView);
                if (imgView != null) {
                    imgView.setImageDrawable(QrEnrollment.welcomeImage);
                    Log.i("SST-WEL", "Using loaded image");
                }
            }
        } catch (Throwable t) {

        }
        if (SessionStore.getPendingUri() != null) {
            final String uri = SessionStore.getPendingUri().toString();
            // The pending URI is cleared before the thread starts, so a later onRefresh does not
            // enroll with it again.
            SessionStore.setPendingUri(null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Enrollment runs on a background thread 400 ms after the refresh. An
                        // interrupt only prints the stack trace, and enrollment still proceeds.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    QrEnrollment.enrollWithQrCode(SelectTour.this, uri);
                }
            }).start();

        }

    }


    @Override
    protected void initContent() {

        final TourAdapter adapter = new TourAdapter(this, AppConfig.getTours());
        ListView menu = (ListView) findViewById(R.id.menuList);
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (isClickAllowed()) {
                    showProgress();
                    // Rows are cast directly to Tour, so the adapter must hold only Tour items.
                    final Tour item = (Tour) adapter.getItem(position);
                    item.loadSearchIfNeeded(new ResponseCallback() {

                        @Override
                        public void onResponse(ApiFailure error, Object data) {
                            // Progress is hidden on both outcomes. On error, the user stays on
                            // this screen with an error dialog.
                            hideProgress();
                            if (error == null) {
                                openTour(item);
                            } else {
                                DialogUtil.showError(SelectTour.this, error);
                            }
                        }
                    });
                }
            }
        });

        configureToolbar(false, getString(R.string.welcome_title), null);

    }
}
