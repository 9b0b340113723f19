/*
 * Provides a debug screen that sends and polls messages through a cloud HTTP adapter. onCreate
 * connects the adapter, then wires the post button to a PostTask and starts a Timer that launches
 * a GetTask every three seconds. The poll result is shown in a text view, turning green and
 * sounding a tone when it differs from the static payload last seen. Other buttons hand off to
 * Controller.api() and UberCloudAdapter. The menu starts the sandbox activities, and onDestroy
 * cancels the timer.
 */
package com.veldevel.Misc.Activities;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Misc.BleOverCloud.BleOverCLoudController;
import com.veldevel.Misc.BleOverCloud.BleReceiver;
import com.veldevel.Misc.BleOverCloud.BleSniffer;
import com.veldevel.Misc.LocationDev.LocationActivity;
import com.veldevel.Misc.RedBear.RedBearSandboxActivity;
import com.veldevel.NetWork.CloudHttpAdapter;
import com.veldevel.NetWork.CloudHttpAdapterImp;
import com.veldevel.NetWork.ResponseContent;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.R;
import com.veldevel.TestingAndMaintanance.TestActivity;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RootActivity extends Activity {

	private static final String TAG = RootActivity.class.getName();
	/**
	 * Connected once in onCreate before any request is made; the post button and the timer both
	 * read its connection state and skip their request while it is OFFLINE.
	 */
	private CloudHttpAdapter cloudHttpAdapter;
	private UberCloudAdapter uberCloudAdapter;
	/**
	 * Last response text seen by onProgressUpdate; being static, it is shared by every instance of
	 * this activity in the process and outlives a recreated activity.
	 */
	private static String payload = "";
	/**
	 * Polling timer, created in onCreate and cancelled and cleared in onDestroy.
	 */
	private Timer getter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root);

		cloudHttpAdapter = CloudHttpAdapterImp.getAppEngineInstance(this);
		cloudHttpAdapter.connect();

		Button postButton = (Button) findViewById(R.id.post_button);
		postButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While OFFLINE the click does nothing, and the typed text stays in the field
				// because PostTask is the step that clears it.
				if ( cloudHttpAdapter.getConnectionState() != CloudHttpAdapter.ConnectionState.OFFLINE) {
					new PostTask().execute();
				}
			}
		});

		// Set up repetitive getter
		getter = new Timer();
		// Delay 0 and period 3 * 1000 = 3000 ms, so the first poll fires at once and then every
		// three seconds, each tick starting a fresh GetTask if the adapter is not OFFLINE.
		getter.schedule(new TimerTask() {
			@Override
			public void run() {

				if ( cloudHttpAdapter.getConnectionState() != CloudHttpAdapter.ConnectionState.OFFLINE) {
					new GetTask().execute();
				}
			}
		}, 0, 3 * 1000);

		uberCloudAdapter = UberCloudAdapterImpl.getInstance();

        Button launchButton = (Button) findViewById(R.id.launchButton);
        launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Controller.api().launchServiceAlarmManager();

            }
        });

        Button setWhitelist = (Button) findViewById(R.id.setWhitelistedUsers);
        setWhitelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setWhitelistedUsers is a network call that can throw NetworkErrorException, so
                // it runs on its own thread; the failure toast is posted back through
                // runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            uberCloudAdapter.setWhitelistedUsers();
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(App.getContext(), "Set whitelist failed", Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    }
                }).start();

            }
        });


        Button resetState = (Button) findViewById(R.id.resetStatsButton);
        resetState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Controller.api().resetState();
            }
        });


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every item handled here; any other id falls through to super, whose
		// answer is returned.
		boolean result = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

        if (id == R.id.maMenTestActivity) {
            Intent intent = new Intent(this, TestActivity.class);
            startActivity(intent);
        } else if (id == R.id.maMenBleSniffer) {
            Intent intent = new Intent(this, BleSniffer.class);
            startActivity(intent);
        } else if (id == R.id.maMenBleReceiver) {
            Intent intent = new Intent(this, BleReceiver.class);
            startActivity(intent);
		} else if (id == R.id.maMenRedBearSandbox) {
			Intent intent = new Intent(this, RedBearSandboxActivity.class);
			startActivity(intent);

		} else if (id == R.id.maMenBleOverCLoudController) {
			Intent intent = new Intent(this, BleOverCLoudController.class);
			startActivity(intent);
		} else if (id ==R.id.maMenLocation) {

			Assertions.failed("Location activity is not implemented");
			Intent intent = new Intent(this, LocationActivity.class);
			startActivity(intent);

		} else {
            result = super.onOptionsItemSelected(item);
        }

		return result;
	}

	@Override
	protected void onDestroy() {

		// The null check and reset let onDestroy run safely when the timer is already gone; cancel
		// stops future ticks, but a GetTask already started still runs to completion.
		if (getter!=null) {
			getter.cancel();
			getter = null;
		}

		super.onDestroy();
	}

	/**
	 * Fetches on a background thread and hands the body to the UI thread through publishProgress,
	 * so views are only touched in onProgressUpdate.
	 */
	private class GetTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A null response or null content publishes nothing, and a NetworkErrorException
				// is only logged, so in both cases the screen keeps its previous text.
				ResponseContent res = cloudHttpAdapter.get("");
				if ( res != null && res.getContentAsString() != null) {
					String answer = res.getContentAsString();
					publishProgress(answer);
				}
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... answers) {
			TextView tv = (TextView) findViewById(R.id.textView);
			// Example: payload "a" and answer "b" turns the text green, plays the tone and stores
			// "b"; the next poll returning "b" again shows it in black.
			if (!payload.equals(answers[0])) {
				tv.setTextColor(Color.GREEN); // Change to green if the content has changed
				payload = answers[0];
				// Plays a 200 ms alert tone on the alarm stream at volume 10 each time the content
				// changes.
				new ToneGenerator(AudioManager.STREAM_ALARM, 10).startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
			} else {
				tv.setTextColor(Color.BLACK);
			}
			tv.setText(answers[0]);
			TextView tvDebug = (TextView) findViewById(R.id.debugText);
			// The service stats line is refreshed on every poll that returns content, whether or
			// not it changed.
			tvDebug.setText(Controller.api().fetchServiceStats());
		}
	}

	private class PostTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			final EditText et = (EditText) findViewById(R.id.editText);
			String answer = et.getText().toString();

			// doInBackground runs off the UI thread, so clearing the field is posted to it; the
			// text has already been copied into answer, so the clear cannot lose what is sent.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					et.setText("");
				}
			});
			nameValuePairs.add(new BasicNameValuePair("payload",  answer));
			try {
				// Sends the text as the single form field "payload" to "/post"; on failure the
				// error is only logged and the field has already been cleared.
				cloudHttpAdapter.post("/post", nameValuePairs);
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
