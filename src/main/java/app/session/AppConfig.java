/*
 * Keeps the app's shared session state in static fields that any screen reads and writes directly
 * through plain getters and setters, with no synchronisation. Two helpers build on that state.
 * getFlagResource maps a country code to a drawable. ensureLoggedIn finds a tour in the stored
 * list, loads its search asynchronously, and hands control to a caller's action only when that
 * load succeeds.
 */
package app.session;

import android.content.Context;

import com.dortalia.mobile.R;
import com.dortalia.mobile.base.ApplicationContext;
import com.dortalia.mobile.ui.BaseWelcomeActivity;
import com.dortalia.mobile.ui.PersonalArea;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import app.api.ApiFailure;
import app.event.AuthAction;
import app.event.Competition;
import app.event.Participant;
import app.event.ResponseCallback;
import app.event.Show;
import app.event.Tour;
import app.event.TourVideo;

/**
 * Process-wide app state kept in static fields: the downloaded app config, the locale, the tours
 * and what the user has selected in them. Nothing is persisted.
 */
public abstract class AppConfig {
    private static JSONObject config;
    private static String locale;
    private static List<Tour> tours;
    private static Tour selectedTour;
    private static Show selectedShow;
    private static Competition competition;
    private static Participant participant;
    private static String videoUrl;
    private static File videoFile;
    private static TourVideo video;

    public static JSONObject getConfig() {
        return config;
    }

    public static void setConfig(JSONObject json) {
        config = json;
    }

    /**
     * Language and country joined by "_", e.g. "en_US"; the key of localized texts.
     */
    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String code) {
        locale = code;
    }

    /**
     * The language part of the locale: "en_US" gives "en".
     */
    public static String getLanguage() {
        // Takes the text before the first "_", so a code without one, such as "en", comes back
        // whole. setLocale must have run first, because a null locale throws here.
        return locale.split("_")[0];
    }

    public static List<Tour> getTours() {
        return tours;
    }

    public static void setTours(List<Tour> list) {
        tours = list;
    }

    public static Tour getSelectedTour() {
        return selectedTour;
    }

    public static void setSelectedTour(Tour tour) {
        selectedTour = tour;
    }

    public static Show getSelectedShow() {
        return selectedShow;
    }

    public static void setSelectedShow(Show show) {
        selectedShow = show;
    }

    public static Competition getCurrentCompetition() {
        return competition;
    }

    public static void setCurrentCompetition(Competition c) {
        competition = c;
    }

    public static Participant getCurrentParticipant() {
        return participant;
    }

    public static void setCurrentParticipant(Participant p) {
        participant = p;
    }

    /**
     * The URI the full-screen player opens, e.g. "file:///..." for a downloaded video.
     */
    public static String getVideoUrl() {
        return videoUrl;
    }

    public static void setVideoUrl(String url) {
        videoUrl = url;
    }

    public static File getVideoFile() {
        return videoFile;
    }

    public static void setVideoFile(File file) {
        videoFile = file;
    }

    public static void setVideo(TourVideo tourVideo) {
        video = tourVideo;
    }

    /**
     * The flag drawable of a country code: "ESP" gives R.drawable.flag_esp when the app has it,
     * otherwise R.drawable.flag_placeholder, so the result is always a usable drawable.
     */
    public static int getFlagResource(String countryCode) {
        Context context = ApplicationContext.getContext();
        // The whole name is lowercased, so "ESP" and "esp" both look up "flag_esp". getIdentifier
        // returns 0 when the package has no drawable of that name, and that 0 selects the
        // placeholder on the next line.
        int id = context.getResources().getIdentifier(("flag_" + countryCode).toLowerCase(), "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.flag_placeholder;
    }

    /**
     * Runs the action for the tour with the given id once the user is logged in: that tour's
     * search is loaded if needed and the tour becomes SessionStore's option tour, which the
     * screens opened by the action read. A user no longer logged in is sent back to the start,
     * and a tour that is not among the loaded tours, or a failed search load, shows an error.
     */
    public static void ensureLoggedIn(final PersonalArea area, int tourId, final AuthAction action) {
        if (!SessionStore.isLoggedIn()) {
            area.logoutAndRestart();
            return;
        }
        // Walks the list stored by setTours, so setTours must have been called before this. If two
        // tours share an id, only the first one is used.
        for (final Tour tour : tours) {
            if (tour.getId() == tourId) {
                // Progress is shown before the asynchronous load starts and is hidden on the
                // success path only; on failure, control passes to handleError with a Continue
                // retry action.
                area.showProgress();
                tour.loadSearchIfNeeded(new ResponseCallback() {
                    @Override
                    public void onResponse(ApiFailure failure, Object data) {
                        if (failure != null) {
                            area.handleError(failure, BaseWelcomeActivity.RetryAction.Continue);
                            return;
                        }
                        area.hideProgress();
                        // The option tour is stored before the action runs, so anything the action
                        // opens already finds it in place.
                        SessionStore.setOptionTour(tour);
                        action.run();
                    }
                });
                // Returning here stops the not-found error below from firing once a matching tour
                // has started its load.
                return;
            }
        }
        // No tour matched, so handleError receives a null failure because there is no API failure
        // to report.
        area.handleError(null, BaseWelcomeActivity.RetryAction.Continue);
    }
}
