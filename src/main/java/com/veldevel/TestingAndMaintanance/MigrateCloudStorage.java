/*
 * Runs a cloud migration step in a background task and reports to a Listener. The listener first
 * gets setMigrationComplete with the step's result, then onComplete on the UI thread after the
 * task ends.
 */
package com.veldevel.TestingAndMaintanance;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.NetWork.UberCloudAdapter;

public class MigrateCloudStorage {
    private static String TAG = MigrateCloudStorage.class.getName();

    private boolean migrateCloud(UberCloudAdapter cloudAdapter) throws NetworkErrorException {
        return true;
    }

    public interface Listener {
        void onComplete();

        void setMigrationComplete(boolean val);
    }

    public void migrate(final UberCloudAdapter cloudAdapter, final Listener listener)
    {
        AsyncMigrator mig = new AsyncMigrator(cloudAdapter, listener);
        mig.execute();
    }

    private class AsyncMigrator extends AsyncTask<Void, Void, Void>
    {
        final UberCloudAdapter cloudAdapter;
        final Listener listener;

        AsyncMigrator(UberCloudAdapter cloudAdapter, Listener listener)
        {
            this.cloudAdapter = cloudAdapter;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // With no adapter the flag is left untouched, but onPostExecute still runs onComplete,
            // so the UI shows the flag as it was (false after the activity's reset).
            if(cloudAdapter == null)
                return null;

            try {
                listener.setMigrationComplete(migrateCloud(cloudAdapter));
            }
            catch (NetworkErrorException e)
            {
                // On a network error the flag is not set either; onComplete still follows.
                Log.e(TAG, "Uncaught exception " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the UI thread after doInBackground returns, so any setMigrationComplete call
            // has already happened when onComplete reads the flag.
            listener.onComplete();

            super.onPostExecute(aVoid);
        }
    }
}
