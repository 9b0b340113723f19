/*
 * Publishes a list of clickable icons through the cloud adapter on a new background thread, and
 * only for developer users.
 */
package com.veldevel.UI.Photos;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.NetWork.UberCloudAdapter;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.UI.Common.ClickableIconWithLocation;

import java.util.List;

public class PhotosController
{
    // ------------------------------------------------------------------------
    // Publish
    // ------------------------------------------------------------------------
    public static void publishCollection(
            final List<ClickableIconWithLocation> publishImages)
    {
        // The developer check runs on the caller's thread, before any thread is started.
        Assertions.checkState(Utils.isDeveloper(), "");

        // Fire and forget: the images are published in the background,
        // nothing is returned to the caller
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The adapter is obtained on the new thread, so any wait for a connection blocks
                // that thread and not the caller's.
                UberCloudAdapter uberCloudAdapter = UberCloudAdapterImpl
                        .getInstanceWaitUntilConnected();

                uberCloudAdapter.publishCollection(publishImages);
            }
        }).start();
    }
}
