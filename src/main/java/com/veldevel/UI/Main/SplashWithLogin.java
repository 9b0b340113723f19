/*
 * Shows a splash screen, logs the app opening and checks for Google Play Services. If they are
 * missing it shows a message and stays on the splash; otherwise it starts login or signup in the
 * background and schedules MainActivity to open after a delay, or at once if the splash is tapped.
 * A non-null handler marks a launch that is still pending: launchMainActivity clears it, and
 * onStop removes the queued runnable.
 */
package com.veldevel.UI.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevel.Cloud.CloudLogger;
import com.veldevel.Cloud.LoginOrSignupAsyncTask;
import com.veldevel.Common.SystemChecks;
import com.veldevel.R;

public class SplashWithLogin extends Activity {
    private static final String TAG = SplashWithLogin.class.getName();

    /**
     * Delay in milliseconds before MainActivity opens when the splash is not tapped.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1500; // ms
    private Runnable runnable;
    private Handler handler;
    TextView infoText;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);
        
        CloudLogger.logActivity(this, "Opened the app");
        
        // display info text
        infoText = (TextView)findViewById(R.id.splashInfo);

        // test Google play services availability
        if (!SystemChecks.isGooglePlayServicesAvailable(this)) {
            CloudLogger.logError(this, "NoPlayServices");
            infoText.setText("Google Play Services is not available");
            Toast.makeText(this, "Google Play Services is not available", Toast.LENGTH_LONG).show();    
        } else {
            // Login runs in the background, and the timed launch below does not wait for it to
            // finish.
            loginOrSignup();
            proceedToMainActivity();
        }
    }
    
    @Override
    public void onStop() {
        // Removes the queued launch, so leaving the splash does not open MainActivity later.
        if (handler != null) handler.removeCallbacks(runnable);
        super.onStop();
    }
    
    private void launchMainActivity() {
        // Once only: a later tap finds no handler.
        handler = null;
        startActivity(new Intent(SplashWithLogin.this, MainActivity.class));        
        finish();
    }
    
    private void proceedToMainActivity() {
        // launch the main activity after a delay, or right away when the splash is tapped
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splashMainView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null handler means the launch has already happened, so later taps do
                        // nothing.
                        if (handler != null) { 
                            // The queued delayed launch is removed first so MainActivity is not
                            // started a second time.
                            handler.removeCallbacks(runnable);
                            launchMainActivity();
                        }
                    }
                });
                runnable = new Runnable(){
                    @Override
                    public void run() {
                        launchMainActivity();
                    }
                };
                // Created on the UI thread, so the delayed runnable also runs there.
                handler = new Handler();
                handler.postDelayed(runnable, SPLASH_DISPLAY_LENGTH);
            }
        });    
    }
    
    private void loginOrSignup() {
        LoginOrSignupAsyncTask loginTask = new LoginOrSignupAsyncTask(this);
        
        // run on the thread pool so it does not wait behind other AsyncTasks
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
