/*
 * Shows an item another user shared and lets this user keep or dismiss it. onCreate decodes the
 * share from the launching intent's SHARE_INTENT extra as JSON and hands it to a ShareController.
 * It then wires the three buttons to that controller and finally calls
 * incomingShareActivityCreated. That call comes back into setInfoText and one of the two
 * button-layout methods. Both callbacks post their view changes with runOnUiThread, so the
 * controller may call them from any thread; the controller, not this activity, decides when to
 * finish.
 */
package com.veldevel.UI.Actions.Share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.R;

public class IncomingShareActivity extends Activity {
    /***************
     * PUBLIC INTERFACE
     */
    public static final String SHARE_INTENT = "IncomingShareActivity.SHARE_INTENT";


    /***************
     * PRIVATE STATE
     */
    ShareControllerUiApi controller;

    /**
     * UI flow:
     * A. Share message: already in inventory
     * B. Clicking acknowledge: finish()
     * <p/>
     * A. Share message: not in inventory
     * B. Clicking ignore: finish()
     * C. Clicking accept: add to personal directory; startActivity ForkingActivity; finish()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incoming_share);
        Utils.styleActionAndStatusBars(this, "New shared item",
                getResources().getDrawable(R.drawable.ic_action_share_white));

        // The controller must exist before any listener can fire and before
        // incomingShareActivityCreated is called below.
        this.controller = new ShareController(this, SharePlaceIntent.fromJson(getIntent().getStringExtra(SHARE_INTENT)));

        // CONNECT BUTTONS TO CONTROLLER
        final Button ignoreButton = (Button) findViewById(R.id.ignoreShareButton);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.shareIgnored();
            }
        });
        final Button acceptButton = (Button) findViewById(R.id.acceptShareButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.shareAccepted();
            }
        });
        final Button acknowledgeButton = (Button) findViewById(R.id.acknowledgeShareButton);
        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.shareAcknowledged();
            }
        });

        // Called last because the controller's callbacks look up the info field and the three
        // buttons, which exist only after setContentView.
        this.controller.incomingShareActivityCreated();
    }

    /**
     * Replaces the info text; the change is posted to the UI thread so the caller need not be on
     * it.
     */
    public void setInfoText(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView infoField = (TextView) findViewById(R.id.incomingShareInfo);
                infoField.setText(info);
            }
        });
    }

    /**
     * Layout for an item not yet in the user's directory: accept and ignore visible, acknowledge
     * removed.
     */
    public void showAcceptIgnoreButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Button acceptButton = (Button) findViewById(R.id.acceptShareButton);
                acceptButton.setVisibility(View.VISIBLE);
                final Button ignoreButton = (Button) findViewById(R.id.ignoreShareButton);
                ignoreButton.setVisibility(View.VISIBLE);
                final Button acknowledgeButton = (Button) findViewById(R.id.acknowledgeShareButton);
                acknowledgeButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Layout for an item already saved: only acknowledge is visible, and it just closes the
     * screen.
     */
    public void showAcknowledgeButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Button acceptButton = (Button) findViewById(R.id.acceptShareButton);
                acceptButton.setVisibility(View.GONE);
                final Button ignoreButton = (Button) findViewById(R.id.ignoreShareButton);
                ignoreButton.setVisibility(View.GONE);
                final Button acknowledgeButton = (Button) findViewById(R.id.acknowledgeShareButton);
                acknowledgeButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
