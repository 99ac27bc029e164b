/*
 * Shows one ticket and lets the user refresh, accept or deny it through a server endpoint. The
 * starting ticket JSON comes from the static jsonData field, which the caller must set before
 * launching, and the endpoint from the "url" intent extra. Each button posts a command. The reply
 * replaces the ticket, and the view is redrawn on the UI thread. When a reply's "action" is
 * "done", the activity closes about a second later.
 */
package com.dortalia.mobile.ui;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalia.mobile.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.JsonUtils;
import app.race.ui.JsonCallback;

public class ArenaCheckActivity extends BaseWelcomeActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_arena_check;
    }

    /**
     * Remembers whether any picture has been decoded, so later replies without an image do not
     * hide it.
     */
    private boolean imageLoaded = false;

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

    private String url;

    /**
     * Static, so launching code can hand over the ticket JSON without an intent extra; it must be
     * set before initContent runs.
     */
    public static String jsonData;

    /**
     * Latest ticket state, taken from jsonData at start and then from each server reply;
     * updateTicketView reads only this field.
     */
    private JSONObject ticket;

    /**
     * key and value are added only when key is non-null. Every caller here passes null, so each
     * request carries only the command.
     */
    private void sendCommand(String command, String key, String value) {
        JSONObject parameters = new JSONObject();
        JsonUtils.putString(parameters, "command", command);
        if (key != null) {
            JsonUtils.putString(parameters, key, value);
        }
        postToServer(url, parameters, new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject data) {
                // The reply is stored before switching threads, and the UI runnable reads it back
                // from the field.
                ticket = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTicketView();
                        if (JsonUtils.getStringSafe(ticket, "action").equals("done")) {
                            // The one-second pause runs on its own thread so the final status
                            // stays visible without blocking the UI thread, then finish() is
                            // posted back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }).start();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initContent() {

        // Both ticket and url must be in place before the first updateTicketView, which also wires
        // the buttons that post to url.
        this.ticket = JsonUtils.parseJson(jsonData);
        url = getIntent().getStringExtra("url");

        updateTicketView();
    }
    void updateTicketView() {
        try {
            Log.i("SST-ACA",this.ticket.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView textView = (TextView)findViewById(R.id.title_1);
        textView.setText(JsonUtils.getStringSafe(this.ticket,"last_name"));

        textView = (TextView)findViewById(R.id.title_2);
        textView.setText(JsonUtils.getStringSafe(this.ticket,"first_name"));

        textView = (TextView)findViewById(R.id.title_4);
        // A space is added and then trimmed away again, so an empty country_emoti leaves only the
        // competing text, and a value "X" gives "X" directly followed by the competing text.
        textView.setText((JsonUtils.getStringSafe(this.ticket,"country_emoti") + " ").trim() + JsonUtils.getStringSafe(this.ticket,"competing"));

        textView = (TextView)findViewById(R.id.title_id);
        textView.setText("Ticket #" + JsonUtils.getStringSafe(this.ticket,"ticket_id"));

        textView = (TextView)findViewById(R.id.title_status);
        // Default for any status other than the three checked below: a green "?".
        textView.setText("?");
        textView.setTextColor(0xff00ff00);

        // Whether the accept and deny buttons are shown; USED and DENIED hide them.
        boolean showDecisionButtons = true;

        // The three checks are separate ifs on case-insensitive matches, so at most one applies;
        // BOUGHT keeps the decision buttons visible.
        if (JsonUtils.getStringSafe(this.ticket,"ticket_status").equalsIgnoreCase("BOUGHT"))  {
            textView.setText("TICKET VÁLIDO");
            textView.setTextColor(0xff00ff00);
        }
        if (JsonUtils.getStringSafe(this.ticket,"ticket_status").equalsIgnoreCase("USED")) {
            textView.setText("TICKET USADO");
            textView.setTextColor(0xffff0000);
            showDecisionButtons = false;
        }
        if (JsonUtils.getStringSafe(this.ticket,"ticket_status").equalsIgnoreCase("DENIED")) {
            textView.setText("TICKET DENEGADO");
            textView.setTextColor(0xffff00ff);
            showDecisionButtons = false;
        }
        final ImageView imageView = (ImageView)findViewById(R.id.picture1);
        String imgstr = JsonUtils.getStringSafe(this.ticket,"image");
        // An empty image string hides the view only if no picture was ever decoded, so a refresh
        // reply without an image keeps the last picture.
        if (imgstr.length() > 0) {
            byte[] imageBytes = Base64.decode(imgstr, Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));

            setImageLoaded(true);
            imageView.setVisibility(View.VISIBLE);
        } else {
            if (!isImageLoaded()) {
                imageView.setVisibility(View.GONE);
            }
        }

        // Listeners are set again on every redraw; each setOnClickListener replaces the previous
        // one, so clicks do not stack.
        View button = findViewById(R.id.refresh);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("refresh", null, null);
            }
        });
        button = findViewById(R.id.accept);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("accepted", null, null);
            }
        });
        // Only accept and deny follow showDecisionButtons; refresh stays visible for every status.
        button.setVisibility(showDecisionButtons? View.VISIBLE : View.GONE);
        button = findViewById(R.id.deny);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand("denied", null, null);
            }
        });
        button.setVisibility(showDecisionButtons? View.VISIBLE : View.GONE);
    }

}
