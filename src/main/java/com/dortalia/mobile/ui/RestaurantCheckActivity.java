/*
 * Shows one restaurant ticket, received as JSON from the screen that scanned it, and lets staff
 * validate the day's breakfast, lunch and dinner or refresh the ticket. initContent parses the
 * static pendingTicketJson and takes the ticket URL from the url extra. renderTicket fills in the
 * holder's details and picture, compares the ticket's day with today, and binds each meal button
 * from its state. Each command posts to the ticket URL, replaces the ticket with the response and
 * renders again, so the screen shows the latest response.
 */
package com.dortalia.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalia.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.JsonUtils;

import app.race.ui.JsonCallback;

public class RestaurantCheckActivity extends BaseWelcomeActivity {

    private String ticketUrl;
    /**
     * Set once a picture has been decoded; it stays true, so later responses without an image
     * leave that picture in place.
     */
    private boolean imageLoaded;
    /**
     * Written by the scanning screen before this activity starts, and parsed in initContent.
     */
    public static String pendingTicketJson;
    /**
     * Current ticket state, replaced by each command response.
     */
    private JSONObject ticket;

    /**
     * Disables the pressed button while the command is sent. The response replaces the ticket and
     * the screen is rendered again. Closing the confirmation dialog, by OK, Back or an outside tap,
     * re-enables the refresh button; a meal button keeps the state renderTicket gave it.
     */
    private void sendTicketCommand(String command, String optionName, String optionValue, final Button button){

        button.setEnabled(false);

        // The body carries the command and, when optionName is given, one extra field; for
        // example, the lunch button sends {"command":"lunch_used"}.
        JSONObject jsPost = new JSONObject();
        JsonUtils.putString(jsPost,"command",command);
        if(optionName!=null){
            JsonUtils.putString(jsPost,optionName,optionValue);
        }

        postToServer(ticketUrl, jsPost, new JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject json) {
                // The response is stored before renderTicket is posted, because rendering reads
                // the ticket field.
                RestaurantCheckActivity.this.ticket = json;

                RestaurantCheckActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rendering again rebinds the meal buttons, so a meal that the response
                        // marks USED turns yellow and stays disabled.
                        renderTicket();
                        AlertDialog.Builder builder = new AlertDialog.Builder(RestaurantCheckActivity.this);
                        builder.setMessage("Ticket registrado.");
                        builder.setTitle("Restaurante");
                        builder.setCancelable(true);

                        builder.setPositiveButton(
                                RestaurantCheckActivity.this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling instead of dismissing sends the OK button
                                        // through the cancel listener below.
                                        dialog.cancel();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (button.getId() == R.id.refresh) {
                                    button.setEnabled(true);
                                }
                            }
                        });

                        builder.create().show();
                    }
                });
            }
        });




    }

    /**
     * Sets up one meal button from the ticket field's state. ALLOWED gives an enabled green button
     * that sends validCommand. USED gives a disabled yellow button labelled usedTitle, with the
     * used-at time shown when non-empty. DENIED gives a disabled red button labelled invalidTitle.
     * Any other value leaves the button and text as they were.
     */
    private void bindValidationButton(final String validField, String validTitle, final String validCommand, String usedTitle,String invalidTitle,int validButtonID,String usedAtField,int usedAtTextID){

        // The used-at text view and the button id are passed in, so one method serves all three
        // meals.
        final TextView usedAtText = (TextView)findViewById(usedAtTextID);
        String usedAt = JsonUtils.getStringSafe(this.ticket,usedAtField);

        Log.d("SST-ACA",validField+":"+JsonUtils.getStringSafe(this.ticket,validField));

        // State values are compared exactly and are case sensitive.
        if(JsonUtils.getStringSafe(this.ticket,validField).equals("ALLOWED")){
            usedAtText.setVisibility(View.GONE);
                final Button mealButton = (Button) this.findViewById(validButtonID);
                mealButton.setVisibility(View.VISIBLE);
                mealButton.setText(validTitle);
                mealButton.setEnabled(true);
                mealButton.setTextColor(Color.BLACK);
                mealButton.setBackgroundColor(Color.parseColor("#8BC34A"));

                mealButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View button) {
                        Log.d("SST-ACA","Using ticket:"+validField);
                        // The button is passed along so the command can disable it while the
                        // request runs.
                        RestaurantCheckActivity.this.sendTicketCommand(validCommand, null, null,mealButton);
                    }
                });
        } else {
            if(JsonUtils.getStringSafe(this.ticket,validField).equals("USED")){
                // An empty used-at value hides the text instead of showing a blank line.
                if(usedAt.length()>0) {
                    usedAtText.setVisibility(View.VISIBLE);
                    usedAtText.setText(usedAt);
                } else {
                    usedAtText.setVisibility(View.GONE);
                }
                Button mealButton = (Button) this.findViewById(validButtonID);
                mealButton.setVisibility(View.VISIBLE);
                mealButton.setText(usedTitle);
                mealButton.setEnabled(false);
                mealButton.setTextColor(Color.BLACK);
                mealButton.setBackgroundColor(Color.YELLOW);
                // The listener is replaced with one that does nothing, so a listener left from an
                // earlier ALLOWED state cannot send the command again.
                mealButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                    }
                });
            } else if(JsonUtils.getStringSafe(this.ticket,validField).equals("DENIED")){
                usedAtText.setVisibility(View.GONE);
                    final Button mealButton = (Button) this.findViewById(validButtonID);
                    mealButton.setVisibility(View.VISIBLE);
                    mealButton.setText(invalidTitle);
                    mealButton.setEnabled(false);
                    mealButton.setTextColor(Color.YELLOW);
                    mealButton.setBackgroundColor(Color.RED);
                    mealButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View button) {
                        }
                    });
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.restaurant_check;
    }

    @Override
    protected void initContent() {

        // Parses the JSON passed through the static field; the url extra becomes the target of
        // every command.
        ticket = JsonUtils.parseJson(pendingTicketJson);
        ticketUrl= this.getIntent().getStringExtra("url");


        this.renderTicket();

    }



    public boolean isImageLoaded() {
        return imageLoaded;
    }

    void renderTicket(){

        try {
            // Logs the ticket indented by four spaces; a JSONException is only printed.
            Log.i("SST-ACA",ticket.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        TextView lastName = (TextView)findViewById(R.id.title_1);
        TextView firstName = (TextView)findViewById(R.id.title_2);
        TextView country = (TextView)findViewById(R.id.title_4);
        TextView id = (TextView) findViewById(R.id.title_id);
        final TextView status = (TextView) findViewById(R.id.title_status);

        final ImageView picture = (ImageView) this.findViewById(R.id.picture1);


        lastName.setText(JsonUtils.getStringSafe(this.ticket,"last_name"));
        firstName.setText(JsonUtils.getStringSafe(this.ticket,"first_name"));
        country.setText((JsonUtils.getStringSafe(this.ticket,"country_emoti") + " " + JsonUtils.getStringSafe(this.ticket,"competing")).trim());
        id.setText("Ticket #"+JsonUtils.getStringSafe(this.ticket,"ticket_id"));

        String imgStr = JsonUtils.getStringSafe(this.ticket,"image");
        if(imgStr.length()>0){
            // The image field holds Base64-encoded bitmap bytes.
            byte[] imageBytes = Base64.decode(imgStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            picture.setImageBitmap(bitmap);
            setImageLoaded(true);
            picture.setVisibility(View.VISIBLE);
        } else {
            // Keep a previously loaded picture visible
            if(!isImageLoaded()){
                picture.setVisibility(View.GONE);
            }
        }


        final Button refresh = (Button) this.findViewById(R.id.refresh);
        // The refresh listener is set before the day check, so refresh still works when the ticket
        // is for another day.
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                sendTicketCommand("refresh",null,null,refresh);

            }
        });

        // Daily validations
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Today's date, formatted as yyyy-MM-dd in the device's default time zone, must equal the
        // ticket's day field exactly. Otherwise all meal buttons and used-at texts are hidden and
        // the status line shows a wrong-day warning in red.
        if(!sdf.format(new Date()).equals(JsonUtils.getStringSafe(ticket,"day"))){
            final Button accept1 = (Button)this.findViewById(R.id.accept_1);
            final Button accept2 = (Button)this.findViewById(R.id.accept_2);
            final Button accept3 = (Button)this.findViewById(R.id.accept_3);
            final TextView at1 = (TextView)findViewById(R.id.text_1);
            final TextView at2 = (TextView)findViewById(R.id.text_2);
            final TextView at3 = (TextView)findViewById(R.id.text_3);

            accept1.setVisibility(View.GONE);
            accept2.setVisibility(View.GONE);
            accept3.setVisibility(View.GONE);
            at1.setVisibility(View.GONE);
            at2.setVisibility(View.GONE);
            at3.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setText("DÍA ERRÓNEO");
            status.setTextColor(Color.RED);
            return;
        } else {
            // On the right day the status line is hidden before the meals are bound.
            status.setVisibility(View.GONE);
        }

        // Each call passes one meal's state field, button labels, command, button id and used-at
        // field; for example, an allowed breakfast sends breakfast_used.
        bindValidationButton("breakfast","Validar desayuno","breakfast_used","Desayuno realizado","Sin desayuno", R.id.accept_1,"breakfast_at",R.id.text_1);
        bindValidationButton("lunch","Validar comida","lunch_used","Comida realizada","Sin comida", R.id.accept_2,"lunch_at",R.id.text_2);
        bindValidationButton("dinner","Validar cena","dinner_used","Cena realizada","Sin cena", R.id.accept_3,"dinner_at",R.id.text_3);


    }

    /**
     * Only renderTicket sets this, after it decodes a picture.
     */
    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }
}
