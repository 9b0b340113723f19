/*
 * Lets the user send an item to a person identified by phone number. onCreate decodes the item
 * from the PLACE extra as JSON and builds a ShareController with this activity as its OutgoingUi.
 * The send button passes the destination text, the message and the item to sendClicked. The pick
 * button opens the system phone-number picker, and onActivityResult writes "name: number" into the
 * destination field, which sendClicked later parses for the number. The controller reports results
 * through toast, which posts to the UI thread.
 */
package com.veldevel.UI.Actions.Share;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;

public class OutgoingShareActivity extends Activity implements ShareController.OutgoingUi {
    /********************
     * PUBLIC INTERFACE
     */
    public static final String PLACE = "OutgoingShareActivity.PUB";


    /********************
     * PRIVATE STATE
     */
    ShareControllerUiApi controller;
    Pub place;


    /********************
     * IMPLEMENTATION
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outgoing_share);

        this.controller = new ShareController(this);
        this.place = Pub.fromJson(getIntent().getStringExtra(PLACE));

        final EditText destUser = (EditText) findViewById(R.id.shareEditDestinationUser);
        final EditText msg = (EditText) findViewById(R.id.shareEditMsg);
        final Button sendButton = (Button) findViewById(R.id.shareSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so typing or a picked contact after onCreate
                // is included.
                controller.sendClicked(destUser.getText().toString(), msg.getText().toString(), place);
            }
        });

        final Button selectContact = (Button) findViewById(R.id.sharePickContact);
        selectContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContactClicked();
            }
        });
    }

    protected void selectContactClicked() {
        // Picks from phone-number rows, so the returned URI names one number; the request code 1
        // is never checked in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker returns no data or no URI, and either case leaves the field
        // unchanged.
        if (data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;

        Cursor cursor = null;

        try {
            // The projection order fixes the column indices read below: 0 is the number, 1 the
            // display name.
            cursor = getContentResolver()
                    .query(uri, new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Contacts.DISPLAY_NAME
                    }, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String numberStr = cursor.getString(0);
                String name = cursor.getString(1);
                EditText destUser = (EditText) findViewById(R.id.shareEditDestinationUser);
                // Example: picking Alex at 555 0100 fills "Alex: 555 0100", and sendClicked
                // extracts the number from that text.
                destUser.setText(name + ": " + numberStr);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

    }


    /**
     * Wraps the toast in runOnUiThread because ShareController calls this from its background
     * network thread.
     */
    public void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OutgoingShareActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
