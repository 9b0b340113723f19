/*
 * Shows one day of timeline events as a grid of tiles, with arrows to move between days,
 * debug-only zoom buttons that change the verbosity, and a button that toggles incognito mode.
 * Every refresh goes to updateView, which redraws the header controls on the main thread and then
 * starts a background task. That task asks the view controller for the day's tiles and, back on
 * the main thread, refills the adapter with a morning tile followed by them. While the fragment is
 * resumed, a timer posts a refresh every ten seconds. A tap on a tile reaches onSelected, which
 * opens a photo or the fork screen, dials a number, or shows a notice.
 */
package com.veldevel.UI.Timeline;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Constants;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Place;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.R;
import com.veldevel.Storage.UserProfile;
import com.veldevel.TimeLine.Events.MorningEvent;
import com.veldevel.TimeLine.Events.PhotoEvent;
import com.veldevel.TimeLine.Events.PubEvent;
import com.veldevel.TimeLine.TimeLineApi;
import com.veldevel.TimeLine.TimeLineApi.Verbosity;
import com.veldevel.TimeLine.TimeLineApiImpl;
import com.veldevel.UI.Actions.Call.Dialer;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Misc.PubActions;
import com.veldevel.UberController.Controller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// TODO - Display some nice image when no data is available?
// May be done by learning that are no tiles, but then no events
// may happen because of foreground transition?
// Keep a simple Boolean, HasTiles, calculated by updateView.
// Then maybe we are fine

public class TimeLineFragment extends Fragment implements TimeLineCallBack
{
    private static final String TAG = TimeLineFragment.class.getName();

    Context context;

    TextView dateView;
    /**
     * Holds the current time of day on some calendar day; the arrows move it by whole days, so the
     * time of day stays as it was when the fragment was created.
     */
    Calendar displayedDay;

    private TimeLineViewController timeLineViewController;

    TimeLineCallBack timeLineCallBack;

    TimeLineTileAdapter timeLineTileAdapter;
    /**
     * The adapter is built on this list, so the adapter's clear and add calls change it as well.
     */
    ArrayList<TimeLineTile> timeLineTilesArray;

    TimeLineApi timeLineApi = TimeLineApiImpl.getInstance();

    /**
     * Static, so the zoom level is shared by every instance of the fragment and is kept when the
     * fragment is created again.
     */
    private static Verbosity verbosity = Verbosity.V_1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.time_line_fragment, container, false);

        context = getActivity();
        // Uses the shared controller instance, which is the one the background task later asks for
        // tiles.
        this.timeLineViewController = new TimeLineViewController().getInstance();
        // The fragment is the callback passed to every tile, so taps on any tile come back to
        // onSelected.
        this.timeLineCallBack = this;
        this.timeLineTilesArray = new ArrayList<TimeLineTile>();
        GridView timeLineGridView = (GridView) view.findViewById(R.id.tlGridView);
        timeLineGridView.setVisibility(View.VISIBLE);
        timeLineTileAdapter = new TimeLineTileAdapter(context, timeLineTilesArray);
        timeLineGridView.setAdapter(timeLineTileAdapter);
        dateView = (TextView) view.findViewById(R.id.tlfDate);

        displayedDay = TimeLineViewController.getCurrentDay();

        view.findViewById(R.id.tlfChangeIconLeft).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayedDay = TimeLineViewController.yesterday(displayedDay);
                // Each click only changes state and posts an empty message; the redraw happens in
                // updateView, through the handler.
                updateHandler.sendEmptyMessage(0);
            }
        });

        view.findViewById(R.id.tlfChangeIconRight).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayedDay = TimeLineViewController.tomorrow(displayedDay);
                updateHandler.sendEmptyMessage(0);
            }
        });

        view.findViewById(R.id.tlfZoomPlus).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The verbosity changes before the refresh is posted, so the background task reads
                // the new level.
                verbosity = increase(verbosity);
                updateHandler.sendEmptyMessage(0);
            }
        });

        view.findViewById(R.id.tlfZoomMinus).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                verbosity = decrease(verbosity);
                updateHandler.sendEmptyMessage(0);
            }
        });

        actionBtn = (ImageView) view.findViewById(R.id.tlfActionBtn);
        actionBtnIcon = (ImageView) view.findViewById(R.id.tlfActionIcon);

        actionBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // TODO Ideally, we woul track this in some class
                // Now overriding this way

                timeLineApi.setTimeLineIncognito(!timeLineApi.isTimeLineIncognito());

                updateHandler.sendEmptyMessage(0);
            }
        });

        return view;
    }

    private ImageView actionBtn;
    private ImageView actionBtnIcon;

    /**
     * Steps one place up the enum order and stays put at V_MAX. If V_1 is at ordinal k, the result
     * is the value at ordinal k+1.
     */
    private Verbosity increase(Verbosity verbosity)
    {
        return (verbosity == Verbosity.V_MAX) ? Verbosity.V_MAX :
                Verbosity.values()[verbosity.ordinal()+1];
    }

    /**
     * Mirror of increase: steps one place down the enum order and stays put at V_MIN.
     */
    private Verbosity decrease(Verbosity verbosity)
    {
        return (verbosity == Verbosity.V_MIN) ? Verbosity.V_MIN :
                Verbosity.values()[verbosity.ordinal()-1];
    }

    private Timer timer;
    /**
     * Created while the fragment is constructed on the main thread, so messages sent from the
     * timer thread or from click listeners all run updateView on the main thread, where views may
     * be touched.
     */
    private Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Timed may happen at any time
            // Non-constant timer may cause minor problems here,
            // but other than that constant timer and AsyncTask
            // is a bad idea
            updateView();
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // This is dangerous concept - better update the time line, in
        // some centralised place (controller) at multiple times

        timer = new Timer();
        // A delay of 0 means the first tick comes at once; after that a tick comes every 10 000 ms
        // until onPause cancels the timer.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 10 * 1000);

        // Runs the first update directly, in addition to the one the timer posts at once, so two
        // update tasks can be started on resume.
        updateView();
    }

    @Override
    public void onPause()
    {
        // The null check and reset make a second pause without a resume do nothing.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    public void onSelected(TimeLineTile tile)
    {
        // These are two separate checks, not an else chain, so an event that is both kinds would
        // be handled by both branches.
        if (tile.getEvent() instanceof PhotoEvent)
        {
            tile.getEvent().onClicked(getActivity());
        }

        if (tile.getEvent() instanceof PubEvent)
        {
            // We call the regular Fork UI, for doing this
            // See if pub exists

            // For outgoing calls, we would like to show regular Fork UI
            // However, actually clicking results in calling the contact
            // Enabling that is going to involve additional change to Fork UI to handle
            // this - for the future

            PubEvent event = (PubEvent) tile.getEvent();

            PubId pubId = event.getPubId();

            // A known pub opens the fork screen with its JSON. If no pub is known, a call event
            // dials the number. A geolocation creates an unsaved Place with a temporary id.
            // Anything else shows a notice.
            Pub pub = Controller.api().lookupPersonalPubById(pubId, true);

            if (pub != null)
            {
                Intent intent = new Intent(context, ForkingActivity.class);
                intent.putExtra(ForkingActivity.PUB, pub.toJson());
                startActivity(intent);
            }
            else if (event.getActionType() == PubActions.Type.INCOMING_CALL ||
                    event.getActionType() == PubActions.Type.OUTGOING_CALL)
            {
                Dialer.makeCall(pubId.getPhoneNumber());
            }
            else
            {
                // Right now creating only places

                if (pubId.isGeoLocation())
                {
                    // The fork UI is able to decide the label here
                    Pub newPlace = new Place(pubId, pubId.details(), new Icon(Icon
                            .Type.LOCATION), Utils.generateTempUuid(),
                            UserProfile.getInstance().getDbUuid(), false);

                    Intent intent = new Intent(context, ForkingActivity.class);
                    intent.putExtra(ForkingActivity.PUB, newPlace.toJson());
                    startActivity(intent);
                }
                else
                {
                    // TODO handle other types of actions

                    Toast.makeText(App.getContext(), "Creating new entity from timeline - coming soon..", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // TODO This function is too big
    private void updateView()
    {
        Log.i(TAG, "updateView");

        // The pattern gives the abbreviated month name and a two-digit day in the default locale.
        String currentDateTimeString = new SimpleDateFormat("MMM dd").format(displayedDay.getTime());
        dateView.setText(currentDateTimeString);

        // Right arrow is shown only when the displayed day is before today
        boolean displayDayIsCurrentDay = TimeLineViewController.sameDay(displayedDay,
                TimeLineViewController.getCurrentDay());

        // The right arrow is hidden and made unclickable when today is shown, so the only path to
        // a later day is blocked once the current day is reached.
        View rightArrowView = getView().findViewById(R.id.tlfChangeIconRight);

        rightArrowView.setClickable(!displayDayIsCurrentDay);
        rightArrowView.setVisibility(displayDayIsCurrentDay ? View.INVISIBLE : View.VISIBLE);

        // Enable/Disable buttons
        View zoomPlusButton = getView().findViewById(R.id.tlfZoomPlus);
        View zoomMinusButton = getView().findViewById(R.id.tlfZoomMinus);

        // Outside debug builds both zoom buttons are always hidden. In debug builds, each button
        // is hidden only when the verbosity already sits at the limit it would move toward.
        if (!Constants.debugInstance)
        {
            // Removing the zoom buttons
            zoomPlusButton.setVisibility(View.INVISIBLE);
            zoomMinusButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            zoomMinusButton.setVisibility(verbosity == Verbosity.V_MIN ? View.INVISIBLE : View.VISIBLE);

            zoomPlusButton.setVisibility(verbosity == Verbosity.V_MAX ? View.INVISIBLE : View.VISIBLE);
        }

        // Update incognito button state and icon
        if (timeLineApi.isTimeLineIncognito())
        {
            actionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_incognito));
        }
        else
        {
            actionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_write));
        }

       // Creating the events may take some time, so it is done in the background
       new UpdateTimeLineTask(this).execute();
    }

    private class UpdateTimeLineTask extends AsyncTask<Void, Void, Void>
    {
        private TimeLineCallBack timeLineCallBack;
        private List<TimeLineTile> timeLineTiles;

        UpdateTimeLineTask(TimeLineCallBack timeLineCallBack)
        {
            this.timeLineCallBack = timeLineCallBack;
        }

        /**
         * Reads displayedDay and verbosity when it runs, not when the task was created, so a click
         * made in between is picked up.
         */
        protected Void doInBackground(Void... params)
        {
            timeLineTiles = timeLineViewController.createTiles(displayedDay,
                    verbosity, timeLineCallBack);
            return null;
        }

        /**
         * Runs on the main thread. The morning tile is always first, then the controller's tiles
         * in the order they were returned.
         */
        protected void onPostExecute(Void v)
        {
            timeLineTileAdapter.clear();

            timeLineTileAdapter.add(makeTimeLineMorningTile(displayedDay, timeLineCallBack));

            for (TimeLineTile timeLineTile : timeLineTiles)
            {
                Assertions.assertNotNull(timeLineTile, "");
                timeLineTileAdapter.add(timeLineTile);
            }

            // Called once after all the adds, so the grid redraws a single time per refresh.
            timeLineTileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The morning event gets the day's full timestamp, including the time of day the calendar
     * holds, not midnight.
     */
    private static TimeLineTile makeTimeLineMorningTile(Calendar day, TimeLineCallBack timeLineCallBack)
    {
        MorningEvent morningEvent = new MorningEvent(day.getTimeInMillis());
        return new TimeLineTile(morningEvent, timeLineCallBack);
    }
}
