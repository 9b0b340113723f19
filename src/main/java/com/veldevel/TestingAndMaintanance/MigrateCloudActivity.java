/*
 * Screen with one button that starts a cloud storage migration and a checkbox that shows whether
 * it finished. A click clears the completion flag and refreshes the UI. It then runs MigrateTask,
 * which waits for a connected cloud adapter off the UI thread and hands it to MigrateCloudStorage
 * together with the activity's ListenerImpl. The button stays disabled from the task's start until
 * MigrateCloudStorage reports back through onComplete, which re-enables it and copies the flag
 * into the checkbox.
 */
package com.veldevel.TestingAndMaintanance;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.R;

/**
 * Example usage of the MigrateCloudStorage utility class.
 */
public class MigrateCloudActivity extends Activity {

    Button migrateButton;
    ListenerImpl listener;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migrate_activity);

        context = this;

        // The listener keeps the root content view so it can look up the checkbox later.
        listener = new ListenerImpl(getWindow().getDecorView().findViewById(android.R.id.content));

        migrateButton = (Button)findViewById(R.id.migrateButton);
        migrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the flag and then calling onComplete unchecks the box, so a result from
                // an earlier run is not shown while the new one is pending.
                listener.setMigrationComplete(false);
                listener.onComplete();

                // The task waits for the cloud connection off the UI thread.
                MigrateTask task = new MigrateTask();
                task.execute();
            }
        });

    }

    private class MigrateTask extends AsyncTask<Void, Void, Boolean> {

        private UberCloudAdapter uberCloudAdapter;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Blocks this background thread until the adapter is connected, then starts the
            // migration with it.
            uberCloudAdapter = UberCloudAdapterImpl.getInstanceWaitUntilConnected();
            MigrateCloudStorage migrator = new MigrateCloudStorage();
            migrator.migrate(uberCloudAdapter, listener);

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            migrateButton.setEnabled(false);
        }
    }

    public class ListenerImpl implements MigrateCloudStorage.Listener {

        private boolean migrationComplete = false;

        private final View view;

        ListenerImpl(View view)
        {
            this.view = view;
        }

        @Override
        public void onComplete() {

            migrateButton.setEnabled(true);
            CheckBox check = (CheckBox)view.findViewById(R.id.migrateComplete);
            // Reads the flag through the activity's listener field, which refers to this same
            // instance.
            check.setChecked(listener.migrationComplete);
        }

        @Override
        public void setMigrationComplete(boolean s) {
            migrationComplete = s;
        }
    }

}
