package com.veldevel.TestingAndMaintanance;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;
import android.util.Log;

import com.veldevel.NetWork.UberCloudAdapter;

public class MigrateCloudStorage {
    private static String TAG = MigrateCloudStorage.class.getName();

    private boolean migrateCloud(UberCloudAdapter wrapper) throws NetworkErrorException {
        return true;
    }

    public interface Listener {
        void onComplete();

        void setMigrationComplete(boolean val);
    }

    /**
     * Returns at once. The listener hears back later from the AsyncTask.
     */
    public void migrate(final UberCloudAdapter phoneWrapper, final Listener listener)
    {
        AsyncMigrator mig = new AsyncMigrator(phoneWrapper, listener);
        mig.execute();
    }

    private class AsyncMigrator extends AsyncTask<Void, Void, Void>
    {
        final UberCloudAdapter phoneWrapper;
        final Listener listener;

        AsyncMigrator(UberCloudAdapter phoneWrapper, Listener listener)
        {
            this.phoneWrapper = phoneWrapper;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A null adapter leaves the flag unchanged, but onPostExecute still calls onComplete.
            if(phoneWrapper == null)
                return null;

            try {
                listener.setMigrationComplete(migrateCloud(phoneWrapper));
            }
            catch (NetworkErrorException e)
            {
                // On a network error the flag also keeps its previous value.
                Log.e(TAG, "Uncaught exception " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs after every outcome, so the button is re-enabled even when migration did not
            // succeed.
            listener.onComplete();

            super.onPostExecute(aVoid);
        }
    }
}
