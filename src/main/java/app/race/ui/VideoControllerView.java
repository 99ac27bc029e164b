/*
 * Extends the platform MediaController by adding an image button, aligned right with a right
 * margin, whenever an anchor view is set. The activity and root view passed to the constructor are
 * kept in fields.
 */
package app.race.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;

/**
 * A media controller that adds a fullscreen button at the right of its controls.
 */
public class VideoControllerView extends MediaController  {

    private Activity activity;
    private View rootView;
    private ImageButton fullscreenButton;


    public VideoControllerView(Activity ctx, View rootView) {
        super(ctx);
        this.activity = ctx;
        this.rootView = rootView;
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        // The button is created after super.setAnchorView has attached the controller's own
        // layout, and each call creates and adds a new button.
        fullscreenButton = new ImageButton(super.getContext());
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        // The margin is given in raw pixels.
        layoutParams.rightMargin = 80;
        addView(fullscreenButton, layoutParams);
    }

}
