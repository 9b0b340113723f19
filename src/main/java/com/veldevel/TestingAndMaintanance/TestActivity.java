/*
 * Provides a screen whose button launches the network test suite off the UI thread and shows each
 * test's outcome as a checkbox. A click gets the network wrapper and cloud adapter instances,
 * connects the wrapper, and starts a TestTask that hands them plus the shared listener to
 * NetworkWrapperTester. The task disables the button before it runs; the listener re-enables it in
 * onComplete and posts each result setter to the UI thread, since the tester may call them from
 * the background thread.
 */
package com.veldevel.TestingAndMaintanance;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.veldevel.NetWork.AppEngine.NetworkWrapper;
import com.veldevel.NetWork.AppEngine.NetworkWrapperImpl;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.R;

public class TestActivity extends Activity {
    /**
     * Shared by the click handler and every TestTask, so results from each run land in the same
     * checkboxes.
     */
    TestListenerImpl listener;
    Context context;
    Button testButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        context = this;
        // Holds the root content view so each setter can look up its checkbox by id.
        listener = new TestListenerImpl(getWindow().getDecorView().findViewById(android.R.id.content));
        testButton = (Button) findViewById(R.id.testButton);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the UI thread before the task starts; onPreExecute then disables the
                // button again for the task's duration.
                listener.onComplete();
                NetworkWrapper networkWrapper = NetworkWrapperImpl.getInstance(context);
                networkWrapper.connect();
                UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl.getInstance();

                // execute runs onPreExecute on this thread first, then doInBackground on a worker
                // thread.
                new TestTask(networkWrapper, uberCloudAdapter).execute();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs the tester on a background thread. Its Boolean result is always true, and with no
     * onPostExecute override nothing reads it, so re-enabling the button is left to the listener.
     */
    private class TestTask extends AsyncTask<Void, Void, Boolean> {
        private NetworkWrapper networkWrapper;
        UberCloudAdapter uberCloudAdapter;

        public TestTask(NetworkWrapper networkWrapper, UberCloudAdapter uberCloudAdapter) {
            super();
            this.networkWrapper = networkWrapper;
            this.uberCloudAdapter = uberCloudAdapter;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            new NetworkWrapperTester().test(networkWrapper,uberCloudAdapter, listener);
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testButton.setEnabled(false);
        }


    }


    /**
     * Bridges tester results to the UI: each setter posts a Runnable that finds one checkbox by id
     * in the saved view and sets it checked or unchecked.
     */
    public class TestListenerImpl implements NetworkWrapperTester.Listener {
        private final View view;
        TestListenerImpl(View view) {
            this.view = view;
        }

        /**
         * Touches the button directly rather than posting, so it has to be called on the UI
         * thread, as the click handler does.
         */
        @Override
        public void onComplete() {
            testButton.setEnabled(true);
        }

        @Override
        public void setLocalLogic(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.localLogic));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setPushData(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testPushData));
                    cb.setChecked(value);

                }
            });
        }

        @Override
        public void setGetData(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testGetData));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setGetCurrentIndex(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testGetCurrentIndex));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setClearChannel(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testClearChannel));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setMapApiTest(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testMapApi));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setMqttTest(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testMqtt));
                    cb.setChecked(value);
                }
            });
        }

        @Override
        public void setRestTest(final boolean value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckBox cb = ((CheckBox) view.findViewById(R.id.testRest));
                    cb.setChecked(value);
                }
            });
        }
    }

}
