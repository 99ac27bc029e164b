/*
 * Shows one person's security-check record and sends the operator's actions back to a server. The
 * launching code puts the record's JSON text in the static pendingData and the endpoint in the
 * "url" extra. initContent parses the JSON, reads the endpoint, and calls render to fill the
 * views. Each button sends a command through sendCommand. The reply replaces data, render runs
 * again on the UI thread, and the screen closes when the reply's action is "done". render rebinds
 * every listener on each pass, so the buttons always act on the latest reply.
 */
package com.dortalia.mobile.ui;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortalia.mobile.R;

import app.api.JsonUtils;
import app.race.ui.JsonCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityCheckActivity
	extends BaseWelcomeActivity
{
	/**
	 * Must be set before the activity starts. It is read only once, in initContent, and is not
	 * cleared here.
	 */
	public static String pendingData;

	/**
	 * Records that a picture has been shown, so a later reply without an image keeps that picture
	 * instead of hiding it.
	 */
	private boolean imageLoaded;

	/**
	 * The latest server JSON; render reads every displayed value from it.
	 */
	private JSONObject	data;

	/**
	 * Endpoint for every command this screen posts, taken from the launch Intent.
	 */
	private String	url;

	public SecurityCheckActivity()
	{
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_security_check;
	}

	@Override
	protected void initContent()
	{
		data = JsonUtils.parseJson(pendingData);

		url = getIntent().getStringExtra("url");

		render();
	}

	/**
	 * Returns true when timestamp is at most the given number of hours old. 3.6E06 is
	 * milliseconds per hour: a time 90 minutes ago gives 5,400,000 / 3,600,000 = 1.5, which is
	 * within 2. A future time gives a negative age and counts as within. An unparseable string
	 * counts as outside.
	 */
	private boolean isWithinHours(int hours, String timestamp)
	{
		boolean within=false;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(timestamp);
			if(date !=null) {
				long timeDiff = (new Date()).getTime() - date.getTime();
				double ageHours = (timeDiff / 3.6E06);
				System.out.println(ageHours + " " + hours);
				within = ageHours <= hours;
			} else {
				within=false;
			}
		} catch (ParseException exception) {
			within = false;
		}
		return within;
	}

	/**
	 * Posts {"command": command}, plus one extra field only when extraName is non-null. The reply
	 * replaces data entirely.
	 */
	private void sendCommand(final String command, final String extraName, final String extraValue)
	{
		JSONObject parameters = new JSONObject();

		JsonUtils.putString(parameters, "command", command) ;

		if (extraName!=null)
			JsonUtils.putString(parameters, extraName, extraValue);

		postToServer(url, parameters, new JsonCallback() {
			@Override
			public void onJsonReceived(JSONObject json) {
				// data is replaced on the callback's thread. render then runs through
				// runOnUiThread because it touches views.
				data = json;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						render();

						// The check runs after render, so the final reply is drawn once before the
						// screen closes.
						if (JsonUtils.getStringSafe(data, "action").equals("done"))
						{
							finish();
						}
					}
				});
			}
		});
	}


	void render()
	{
		try {
			// Logs the whole payload, indented by 4, on every render.
			Log.i("SST-BPA", data.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		{
			TextView tv = (TextView) findViewById(R.id.title_1);
			tv.setText(JsonUtils.getStringSafe(data, "last_name"));
		}

		{
			TextView tv = (TextView) findViewById(R.id.title_2);
			tv.setText(JsonUtils.getStringSafe(data, "first_name"));
		}

		{
			TextView tv = (TextView) findViewById(R.id.title_4);

			// trim drops the space just added, so the flag and competing are joined directly, and
			// an empty country_emoti adds nothing.
			tv.setText((JsonUtils.getStringSafe(data, "country_emoti") + " ").trim()
				+ JsonUtils.getStringSafe(data, "competing"));
		}

		{
			ImageView img = findViewById(R.id.picture1);

			String image = JsonUtils.getStringSafe(data, "image");

			if (image.length()>0)
			{
				// The image field holds Base64 text, which is decoded into the bytes of the
				// bitmap.
				byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);

				Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

				img.setImageBitmap(bmp);
				setImageLoaded(true);
				img.setVisibility(View.VISIBLE);
			}
			else
			{
				// An empty image hides the view only if no picture has been shown earlier in this
				// activity.
				if (isImageLoaded()==false)
				{
					img.setVisibility(View.GONE);
				}
			}
		}

		{
			Button btn = findViewById(R.id.send_compliance);

			boolean visibility = false;
			boolean enabled = false;
			String title = "Enviar confirmación de responsabilidad";

			JSONObject tour = JsonUtils.getObject(data, "tour");

			// The button is shown only when this tour flag is set. It is disabled with a finished
			// title once responsability_declaration is "signed", and enabled otherwise. When the
			// flag is unset it stays hidden and disabled.
			final boolean declarationRequired = JsonUtils.optBoolean(tour, "responsabiity_declaration_required");

			if (declarationRequired)
			{
				if (JsonUtils.getStringSafe(data, "responsability_declaration").equals("signed"))
				{
					title = "Declaración ya aceptada.";
					visibility = true;
				}
				else
				{
					visibility = true;
					enabled = true;
				}
			}

			btn.setText(title);
			btn.setEnabled(enabled);
			btn.setVisibility(visibility ? View.VISIBLE : View.GONE);

			// The listener is reattached on every render, replacing the previous one.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand("send_documentation", null, null);
				}
			});
		}

		{
			Button btn = findViewById(R.id.refresh);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends only the command name; the reply redraws the screen like any other
					// reply.
					sendCommand("refresh", null, null);
				}
			});
		}

		{
			Button btn = findViewById(R.id.accept);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As with every command, a reply whose action is "done" closes the screen.
					sendCommand("accepted", null, null);
				}
			});
		}

		{
			Button btn = findViewById(R.id.deny);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCommand("denied", null, null);
				}
			});
		}

		{
			Button btn = findViewById(R.id.enviar_test_covid);

			boolean visibility = false;
			boolean enabled = false;
			String title = "Enviar confirmación de responsabilidad";

			JSONObject tour = JsonUtils.getObject(data, "tour");

			final boolean covidRequired = JsonUtils.optBoolean(tour, "covid_check_required");

			// When the tour requires a test, the button is always shown and enabled, and only its
			// title varies. There are three cases: verified and dated within covid_hour_valid
			// hours, verified but older or unparseable, and not yet verified.
			if (covidRequired)
			{
				int hourLimit = JsonUtils.getInt(JsonUtils.getObject(data, "tour"), "covid_hour_valid");
				if (JsonUtils.getStringSafe(data, "covid_test_verified").equals("checked"))
				{
					// covid_test_date must use the yyyy-MM-dd HH:mm:ss form for isWithinHours to
					// parse it; any other form counts as out of range.
					if (isWithinHours(hourLimit, JsonUtils.getStringSafe(data, "covid_test_date")))
					{
						title = "Test COVID verificado";
					}
					else
					{
						title = "Verificar de nuevo test covid";
					}
				}
				else
				{
					title = "Verificar test covid por primera vez";
				}
				visibility = true;
				enabled = true;
			}

			btn.setText(title);
			btn.setEnabled(enabled);
			btn.setVisibility(visibility ? View.VISIBLE : View.GONE);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Calendar calendar = Calendar.getInstance();

					DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
					{
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
											  int dayOfMonth) {
							// DatePicker and Calendar both count months from zero, so monthOfYear
							// goes into Calendar.MONTH unchanged; the logged month is zero-based
							// as well.
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, monthOfYear);
							calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							Log.i("SST-BPA",""+year+"/"+monthOfYear+"/"+dayOfMonth);

							// Digits and colons are not format letters in SimpleDateFormat, so
							// every value sent is the chosen day at 23:59:59, the last second of
							// that day.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

							sendCommand("set_covid_test_date"
									, "test_new_date", format.format(calendar.getTime())
							);
						}
					};

					// The dialog opens on the calendar's current values, which are today's because
					// a fresh calendar is created for each tap.
					DatePickerDialog dpd = new DatePickerDialog(SecurityCheckActivity.this, dateListener,
							// set DatePickerDialog to point to today's date when it loads up
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
					dpd.show();
				}
			});
		}

	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}
}
