/*
 * Serves as a manual test bench for MQTT messaging, REST tests and sharing to Facebook. onCreate
 * initializes the Facebook SDK before creating the CallbackManager and ShareDialog, takes the MQTT
 * testing API and binds each button to one action. The activity registers itself as the MQTT
 * subscriber callback, so arrived messages reach onMessageArrived, which logs them. Results from
 * other activities are forwarded to the CallbackManager. The link and image share methods choose
 * between several sharing paths through local boolean flags; with the current values only the
 * intent path runs.
 */
package com.veldevel.Misc.Activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.veldevel.Common.FbApiWrapper;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.NetWork.MQTT.CloudMqttAdapter;
import com.veldevel.NetWork.MQTT.CloudMqttAdapterTestingApi;
import com.veldevel.NetWork.MQTT.CloudMqttSubscribeCB;
import com.veldevel.R;
import com.veldevel.TestingAndMaintanance.MqttTester;
import com.veldevel.TestingAndMaintanance.RestTester;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Misc.DrawableFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SandBoxActivity extends FragmentActivity implements CloudMqttSubscribeCB {

    /**
     * One client id is used for connect, subscribe and publish, so all three act on the same MQTT
     * client.
     */
    final static String testCLient = "testClient";
    final static String TAG = SandBoxActivity.class.getName();
    /**
     * Static, so it is shared by all instances of this activity; it is assigned in onCreate before
     * any button can use it.
     */
    private static CloudMqttAdapterTestingApi   cloudMqttAdapter;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sandbox);

        // Called before CallbackManager and ShareDialog are created below, so those SDK objects
        // are built on an initialized SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);

        cloudMqttAdapter = CloudMqttAdapter.testingApi();

        findViewById(R.id.bt_mqtt_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The publish button reuses this client id and does not connect by itself.
                cloudMqttAdapter.connect(testCLient);
            }
        });

        final SandBoxActivity activity = this;
        findViewById(R.id.bt_mqtt_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Subscribing to the topic before publishing on it lets the published JSON be
                // delivered back to this activity's onMessageArrived.
                String topic = "locations/1234";
                cloudMqttAdapter.subscribe(testCLient, topic, activity);

                String payload = "{\"oh\":\"yea!\"}";
                cloudMqttAdapter.publish(testCLient, topic, payload);
            }
        });

        findViewById(R.id.bt_mqtt_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mqttTest();
            }
        });

        findViewById(R.id.bt_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SandBoxActivity.this, MainActivity.class));
            }
        });

        findViewById(R.id.bt_rest_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The REST test runs in an AsyncTask off the UI thread, whereas mqttTest is called
                // directly from the click.
                new AsyncTester().execute();
            }
        });

        findViewById(R.id.bt_fb_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbPostUrl();
            }
        });

        findViewById(R.id.bt_fb_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fbPostImage();
            }
        });


        ImageView image = (ImageView) findViewById(R.id.sandboxImage);
        image.setImageDrawable(DrawableFactory.getDrawable(new Icon(Icon.Type.BAR)));

    }

    @Override
    public void onMessageArrived(String message) {
        Log.i(TAG, "message="+message);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.i(TAG, "onActivityResult. resultCode: " + resultCode);

        // Passes results on to the Facebook callback manager so SDK dialogs started from here can
        // deliver their callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, resultData);
    }

    // ---------- Facebook --------------------------------

    private void fbPostUrl() {
        // Each enabled flag runs its own path; with these values only the intent share runs, and
        // if both were true both would run one after the other.
        boolean USE_SHARE_DIALOG = false;
        boolean USE_INTENT = true;

        if (USE_SHARE_DIALOG) {
            fbPostUrlThroughShareDialog();
        }
        if (USE_INTENT) {
            fbPostUrlThroughIntent();
        }
    }

    private void fbPostUrlThroughShareDialog() {

        // When the dialog cannot show link content, nothing happens and no feedback is given.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("Hello Facebook1")
                    .setContentDescription("The 'Hello Facebook' sample  showcases simple Facebook integration")
                    .setContentUrl(Uri.parse("http://developers.facebook.com/android"))
                    .build();

            ShareDialog.show(this, linkContent);
        }

    }

    private void fbPostUrlThroughIntent() {

        String urlToShare = "https://play.google.com/store/apps/details?id=com.veldevel.polo.photo";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);

        boolean found = false;
        // Look for facebook in the list of apps
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        // Takes the first app handling a text/plain ACTION_SEND whose lowercased package name
        // starts with the Facebook app prefix, and pins the intent to it with setPackage so no
        // chooser appears.
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")){
                shareIntent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }

        // Facebook not found? Fall back to the web sharer
        if (!found) {

            // Without that app, the shared URL is appended to the web sharer's u parameter and
            // opened through ACTION_VIEW, normally in a browser.
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        startActivity(shareIntent);
    }

    private void fbPostImage() {
        // The same flag scheme as fbPostUrl: with these values only the intent path runs.
        boolean USE_FB_API_WRAPPER = false;
        boolean USE_SHARE_DIALOG = false;
        boolean USE_INTENT = true;

        if (USE_FB_API_WRAPPER) {
            fbPostImageThroughFbApiWrapper();
        }

        if (USE_SHARE_DIALOG) {
            fbPostImageThroughShareDialog();
        }

        if (USE_INTENT) {
            fbPostImageThroughIntent();
        }
    }


    private void fbPostImageThroughFbApiWrapper() {
        List<Bitmap> allImages = new ArrayList<>();


        String photoUriStr = "file:///storage/emulated/0/DCIM/Camera/20150412_152441.jpg";

        Uri imageUri = Uri.parse(photoUriStr);
        Log.i(TAG, "Fetching image URI: " + imageUri);
        // The file URI is decoded into a bitmap through DrawableFactory.decodeFile, and the same
        // bitmap is added to the list twice.
        Bitmap bitmap = DrawableFactory.decodeFile(imageUri, 1024.0);
        allImages.add(bitmap);
        allImages.add(bitmap);
        new FbApiWrapper(this);

    }

    private void fbPostImageThroughShareDialog() {

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            String photoUriStr = "file:///storage/emulated/0/DCIM/Camera/20150412_152441.jpg";
            Uri imageUri = Uri.parse(photoUriStr);

            Log.i(TAG, "1 Fetching image URI: " + imageUri);

            Bitmap bitmap = DrawableFactory.decodeFile(imageUri, 1024.0);

            Uri shareUri = Uri.parse("https://developers.facebook.com");

            // Wraps the decoded bitmap in a SharePhoto and attaches a content URL before the
            // dialog is shown.
            SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
            SharePhotoContent shareContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .setContentUrl(shareUri)
                    .build();

            ShareDialog.show(this, shareContent);

        }
    }

    private void fbPostImageThroughIntent() {

        String urlToShare = "file:///storage/emulated/0/DCIM/Camera/20150412_152441.jpg";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        // The read grant lets the receiving app open the file URI passed in EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(urlToShare));

        boolean found = false;
        // Look for facebook in the list of apps
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        // The app lookup matches the one in fbPostUrlThroughIntent, except that this intent
        // carries an image/jpg stream.
        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")){
                shareIntent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }

        // Facebook not found? Fall back to the web sharer
        if (!found) {

            // The fallback sends the local file URI to the web sharer as its u parameter.
            String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + urlToShare;
            shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }

        startActivity(shareIntent);
    }





    // -------------- RUN TESTS ------------------------------------

    private void mqttTest() {

        Log.i(TAG, "test");
        // Runs synchronously on the UI thread of the click and only logs the returned result.
        MqttTester tester = new MqttTester();
        Log.i(TAG, "test result: " + tester.test());
    }

    private class AsyncTester extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "test");
            RestTester restTester = new RestTester();
            Log.i(TAG, "rest test result: " + restTester.test());
            return null;
        }

        /**
         * Nothing happens on completion; the REST result appears only in the log.
         */
        @Override
        protected void onPostExecute(Void result) {
        }
    }

    // --------------------- Utility functions -------------------------------

    private List<File> getListFiles(File parentDir, long minTimeMs, long maxTimeMs) {
        // Recursively collects every non-directory file below parentDir. For example, a folder
        // with file x and subfolder b holding y gives x and y, with b's files inserted where b
        // appeared in listFiles order; an empty folder gives an empty list.
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        for(File file : files) {
            if(file.isDirectory()) {
                inFiles.addAll(getListFiles(file, minTimeMs, maxTimeMs));
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }
}
