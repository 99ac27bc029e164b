/*
 * Base screen that lists a participant's videos, shares a text summary of them, and plays a chosen
 * video, downloading it first when needed. initContent loads data, builds one progress dialog, and
 * binds the list to a MediaAdapter that receives this activity. openVideoFile records the choice
 * in AppConfig. It plays the local file when both it and its flag file exist, and otherwise runs
 * DownloadTask. The flagFile and progressDialog fields are shared between the activity and the
 * task. Subclasses decide video access and may enable the follow buttons.
 */
package com.dortalia.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortalia.mobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.event.Competition;
import app.event.Participant;
import app.event.TourVideo;

import app.api.AppLogger;
import app.api.JsonUtils;

import adapter.MediaAdapter;

import app.race.ui.KeyValuePair;

import app.session.AppConfig;
import app.session.SessionStore;

public abstract class SelectVideoActivity
  extends BaseWelcomeActivity
{
  protected Competition eventInfo;
  /**
   * Set by openVideoFile and read when a download finishes, so it refers to the most recently
   * opened video.
   */
  private File flagFile;
  /**
   * Backs the list adapter as a whole, while shareDocument uses only its KeyValuePair entries.
   */
  protected ArrayList videos;
  protected Participant participant;
  /**
   * Created once in initContent and reused by every download, which shows, updates and dismisses
   * it.
   */
  ProgressDialog progressDialog;
  
  private void playVideo()
  {
    AppLogger.logDebug("SST-SVD", "Open video");
    
    String path = "file://" + AppConfig.getVideoFile().getAbsolutePath();
    
    AppConfig.setVideoUrl(path);
    Intent intent = new Intent(this, FullScreenVideoActivity.class);
    intent.putExtra("fullScreenInd", "y");
    startActivity(intent);
  }
  
  @Override
  protected int getLayoutId()
  {
    return R.layout.activity_select_video;
  }
  
  @Override
  protected void shareDocument()
  {
    StringBuilder body = new StringBuilder();
    
    body.append(this.eventInfo.getEventName() + " " + this.eventInfo.getName() + " (" + this.eventInfo.getCode() + "):\n");
    
	body.append("\n" + this.participant.getRide().getAthlete() + "\n\n");
    
    for (Object item : this.videos) {
		if (item instanceof KeyValuePair) {
			KeyValuePair kvp = (KeyValuePair)item;
			body.append(kvp.getKey() + ": " + kvp.getValue() + "\n");
		}
    }
    
    String bodyText = body.toString();
    
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sunshine Tour - " + AppConfig.getCurrentParticipant().getRide().getHorse());
    sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
    startActivity(Intent.createChooser(sharingIntent, AppConfig.getCurrentParticipant().buildShareText()));
  }
  
  @Override
  protected void initContent()
  {
    // Must run first: eventInfo, participant and videos are read by every step below.
    loadData();
    
    // Sharing is offered only when the subclass grants video access.
    setShareable(hasVideoAccess());
    
    this.progressDialog = new ProgressDialog(this);
    this.progressDialog.setMessage(getString(R.string.please_wait_for_video));
    this.progressDialog.setIndeterminate(true);
    // Starts indeterminate; updateProgress switches it to a 0 to 100 bar once a percentage
    // arrives.
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // Cancelling the dialog is tied to cancelling the running download in openVideoFile.
    this.progressDialog.setCancelable(true);
    
    configureToolbar(true, getString(R.string.video_title), this.eventInfo.getName());
    
    TextView rider = (TextView)findViewById(R.id.athlete);
    rider.setText(this.participant.getRide().getAthlete());
    
    TextView horse = (TextView)findViewById(R.id.horse);
    horse.setText(this.participant.getRide().getHorse());
    
    MediaAdapter videoAdapter = new MediaAdapter(this, this.videos, this);
    
    ListView videoList = (ListView)findViewById(R.id.video_list);
    videoList.setAdapter(videoAdapter);
    
    // Both follow buttons share one visibility, and this class hides them unless
    // shouldShowFollowButtons is overridden.
    int followVisibility = shouldShowFollowButtons() ? View.VISIBLE : View.GONE;
    Button athleteFollow = (Button)findViewById(R.id.btnFollow1);
    athleteFollow.setVisibility(followVisibility);
    athleteFollow.setOnClickListener(new View.OnClickListener()
    {

		@Override
		public void onClick(View view)
	    {
	      // Takes the athlete's name and code from AppConfig's current participant, stores the
	      // item as the selected tour's asset, and persists that tour before opening ShowAsset.
	      SearchItem item = new SearchItem("", SearchItem.ItemType.Athlete, null, AppConfig.getCurrentParticipant().getRide().getAthlete(), AppConfig.getCurrentParticipant().getRide().getCode());
	      item.setContent(AppConfig.getCurrentParticipant().getRide().toRequestJson(SearchItem.ItemType.Athlete));
	      AppConfig.getSelectedTour().setAsset(item);
	      SessionStore.setAssetTour(AppConfig.getSelectedTour());
	      SelectVideoActivity.this.openActivity(ShowAsset.class);
	    }
    });
    Button horseFollow = (Button)findViewById(R.id.btnFollow2);
    
    horseFollow.setVisibility(followVisibility);
    horseFollow.setOnClickListener(new View.OnClickListener()
    {

		@Override
		public void onClick(View view)
	    {
	      // The code is the ride JSON's "d" integer, zero-padded to four digits after '#', so 42
	      // becomes #0042.
	      SearchItem item = new SearchItem("", SearchItem.ItemType.Horse, null, SelectVideoActivity.this.participant.getRide().getHorse(), String.format("#%04d", Integer.valueOf(JsonUtils.getInt(SelectVideoActivity.this.participant.getRide().getJson(), "d"))));
	      item.setContent(SelectVideoActivity.this.participant.getRide().toRequestJson(SearchItem.ItemType.Horse));
	      AppConfig.getSelectedTour().setAsset(item);
	      SessionStore.setAssetTour(AppConfig.getSelectedTour());
	      SelectVideoActivity.this.openActivity(ShowAsset.class);
	    }
    });
  }
  
  protected abstract boolean hasVideoAccess();
  
  /**
   * The video and its file are stored in AppConfig before either branch, because playVideo reads
   * the file back from there.
   */
  public void openVideoFile(TourVideo video)
  { 
    AppConfig.setVideo(video);
    
    AppConfig.setVideoFile(video.getVideoFile());
    
    this.flagFile = video.getOkFile();
    
    AppLogger.logDebug("SST-SVD", "flag exists:" + this.flagFile.exists());
    AppLogger.logDebug("SST-SVD", "file exists:" + video.getVideoFile().exists());
    
    // The flag file is only written once a download has completed
    if ((video.getVideoFile().exists()) && (this.flagFile.exists())) {
      playVideo();
    } else {
		// Each call creates a new task, and the cancel listener set below replaces any earlier one
		// on the shared dialog.
		final DownloadTask downloadTask = new DownloadTask(this, video.getVideoFile());
		
		downloadTask.execute(new String[] { video.getUrl() });
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) { 
	        	// Passing true allows the worker thread to be interrupted, and the copy loop also
	        	// stops at its next isCancelled check.
	        	downloadTask.cancel(true);
	        }
		});
    }
  }
  
  /**
   * Follows the AsyncTask order. onPreExecute takes a partial wake lock and shows the dialog, and
   * doInBackground streams the URL into target. onProgressUpdate feeds the dialog, then
   * onPostExecute or onCancelled releases the lock.
   */
  private class DownloadTask extends AsyncTask<String, Integer, String> { 
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private File target;
    
    public DownloadTask(Context context, File target) {
      this.context = context;
      this.target = target;
    }
    
	/**
	 * Copies the response body into target in 4096-byte chunks. It returns null after a full or
	 * cancelled copy, and otherwise a text describing the non-200 status or exception.
	 */
	protected String downloadFile(String... params) { 
		InputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		
		try
		{
			URL url = new URL(params[0]);
			connection = (HttpURLConnection)url.openConnection();
			connection.connect();
			
			// Returns before target is opened, so an error status leaves any existing file
			// untouched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { 
				return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			
			// Is -1 when the server sends no length, and then no progress is published.
			int fileLength = connection.getContentLength();
			
			input = connection.getInputStream();
			
			output = new FileOutputStream(this.target);
			
			byte[] buffer = new byte[4096];
			long total = 0L;
			int count;
			while ((count = input.read(buffer)) != -1)
			{
				// A partial file may remain, but no flag file is written, so the next open
				// downloads again.
				if (isCancelled())
				{
					input.close();
					return null;
				}
				total += count;
				if (fileLength > 0) {
					// Multiplies in long arithmetic before dividing, so 2048000 of 4096000 bytes
					// gives 50 without overflow.
					publishProgress(new Integer[] { Integer.valueOf((int)(total * 100L / fileLength)) });
				}
				output.write(buffer, 0, count);
			}
	         
		}
		catch (Exception e)
		{ 
			return e.toString();
		}
		finally
		{ 
			// Close failures are ignored so the connection is still disconnected.
			try { 
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) {}
			
			if (connection != null) {
				connection.disconnect();
			}
		}		
		return null;
	}
    
    /**
     * Runs on the UI thread and releases the wake lock and dialog before anything else. A non-null
     * result is shown as a toast. Otherwise the current time in milliseconds is written to the
     * flag file, which openVideoFile takes as proof of a complete download, and the video plays.
     */
    protected void onDownloadFinished(String result) { 
      this.wakeLock.release();
      SelectVideoActivity.this.progressDialog.dismiss();
      AppLogger.logDebug("SST-SVD", "on post execute:" + result);
      if (result != null) {
        Toast.makeText(this.context, "Download error: " + result, Toast.LENGTH_LONG)
          .show();
      } else {
		try { 
	        JSONObject okJson = new JSONObject();
	        okJson.put("created_at", System.currentTimeMillis());
	        
	        FileOutputStream okOut;
	        try
	        {
				okOut = new FileOutputStream(SelectVideoActivity.this.flagFile);
	            try {
	                okOut.write(new Long(System.currentTimeMillis()).toString().getBytes());
	            } finally {
	                okOut.close();
	            }
		        
	        } catch (FileNotFoundException e) {
	        	// A failed flag write is only printed, and playback still proceeds, so the next
	        	// open downloads again.
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	        
			SelectVideoActivity.this.playVideo();
		}
		catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    
    /**
     * The first update leaves indeterminate mode, and each value is a percentage from 0 to 100.
     */
    protected void updateProgress(Integer... progress) {
		super.onProgressUpdate(progress);
      
		SelectVideoActivity.this.progressDialog.setIndeterminate(false);
		SelectVideoActivity.this.progressDialog.setMax(100);
		SelectVideoActivity.this.progressDialog.setProgress(progress[0].intValue());
    }
	
    @Override
	protected String doInBackground(String... sUrl) {
		return downloadFile(sUrl);
	}
    
	@Override
	protected void onPostExecute(String result) {
		onDownloadFinished(result);
	}
    
	@Override
	protected void onCancelled(String result) {
		// onPostExecute is skipped for a cancelled download
		this.wakeLock.release();
	}
    
	/**
	 * Runs on the UI thread before doInBackground. The wake lock, tagged with the task's class
	 * name, keeps the CPU awake while the screen may turn off.
	 */
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
      
      PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
      this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
      this.wakeLock.acquire();
      SelectVideoActivity.this.progressDialog.setProgress(0);
      SelectVideoActivity.this.progressDialog.show();
    }
    
	@Override    
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}
  }
  
  /**
   * Hidden by default; subclasses return true to show both follow buttons.
   */
  protected boolean shouldShowFollowButtons() {
    return false;
  }
  
  /**
   * Reads from the session and config stores and can be overridden to supply other data.
   */
  protected void loadData()
  {
    this.videos = SessionStore.getInfoRows();
    this.eventInfo = AppConfig.getCurrentCompetition();
    this.participant = AppConfig.getCurrentParticipant();
  }
}
