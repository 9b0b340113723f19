/*
 * Shows one photo full screen from a URI string and title passed in the launching intent built by
 * makeIntent. onCreate shows a cached high-resolution drawable for that path at once, if there is
 * one. Each onResume schedules a decode of the file half a second later, which replaces that
 * drawable. onPause clears the flag, so a decode that fires after pausing does nothing.
 */
package com.veldevel.UI.Photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.veldevel.Common.Utils;
import com.veldevel.R;
import com.veldevel.UI.Misc.DrawableFactory;

public class PhotoViewer extends Activity
{
    final static String TAG = PhotoViewer.class.getName();
    /**
     * Both extra keys start with the full class name, which keeps them apart from extras that
     * other classes put on the same intent.
     */
    private final static String URI_PATH = TAG + ".URI_PATH";
    private final static String TITLE = TAG + ".TITLE";

    public static Intent makeIntent(Context context, String uriPath, String title)
    {
        Intent intent = new Intent(context, PhotoViewer.class);
        intent.putExtra(URI_PATH, uriPath);
        intent.putExtra(TITLE, title);
        return intent;
    }

    private Uri uri;

    ImageView imgView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_activity);

        String path = getIntent().getStringExtra(URI_PATH);
        uri = Uri.parse(path);

        Utils.styleActionAndStatusBars(this,
                getIntent().getStringExtra(TITLE),
                getResources().getDrawable(R.drawable.ic_action_photo));

        imgView = (ImageView) findViewById(R.id.pvImageView);

        // The cache lookup uses the same string the intent carried, not the parsed Uri, so the key
        // matches the path string it was given.
        Drawable cachedThumbnail = DrawableFactory.getHighResDrawable(path);

        if (cachedThumbnail != null)
        {
            Log.i(TAG, "Showing cached thumbnail");
            imgView.setImageDrawable(cachedThumbnail);
        }
    }

    boolean loadFullImage;

    public void onResume()
    {
        super.onResume();
        loadFullImage = true;
        // This Handler is bound to the main thread, which runs onResume, so the runnable and the
        // decode inside it run there 500 ms later; each resume posts a new one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is read when the runnable fires, not when it was posted, so pausing
                // within the 500 ms cancels the load.
                if (loadFullImage)
                {
                    Bitmap b = DrawableFactory.decodeFile(uri, 1024.0);

                    if (b != null)
                    {
                        imgView.setImageBitmap(b);
                    }
                }
                }
            }, 500);
    }

    public void onPause()
    {
        loadFullImage = false;
        super.onPause();
    }
}
