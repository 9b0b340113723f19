/*
 * Dialog showing a title and a ready Drawable, with Open and Done buttons reported through
 * PhotoPreviewCallback. Like ItemPicker, its state lives only in fields set by getInstance and is
 * not saved, so an instance the system rebuilds closes in onCreate instead of showing. The title
 * is set into the layout's own TextView, not the dialog's title bar.
 */
package com.veldevel.UI.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.R;

public class PhotoPreview extends DialogFragment {

    private String title;

    public interface PhotoPreviewCallback {
        public void openClicked();
        public void doneClicked();
    }

    public static PhotoPreview getInstance(
            String title, Drawable image, PhotoPreviewCallback callback) {
        PhotoPreview res = new PhotoPreview();
        res.title = title;
        // The Drawable is held by reference and shown as is; nothing is loaded or scaled here.
        res.image = image;
        res.callback = callback;
        return res;
    }

    private PhotoPreviewCallback callback;
    private Drawable image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (after a rotation) without the image, title and callback: it
        // closes instead of showing.
        if (callback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.photo_preview_dialog, null);

        TextView tv = (TextView)view.findViewById(R.id.ppTitle);
        tv.setText(title);

        ImageView iv = (ImageView)view.findViewById(R.id.ppImageView);
        iv.setImageDrawable(image);

        // Open is the positive button and Done the negative; each only forwards to the callback,
        // and the AlertDialog closes itself after either click.
        builder.setView(view)
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.openClicked();
                    }
                })
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.doneClicked();
                    }
                });
        return builder.create();
    }
}
