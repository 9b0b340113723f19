package com.veldevel.UI.Actions.Chat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.R;
import com.veldevel.Services.NotificationHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A chat between two users OR one user and a venue.
 */
public class ChatActivity extends Activity {
    public static final String TAG = ChatActivity.class.getName();
    public static final String PUB = TAG + ".PUB";

    EditText text;
    ListView lv;
    TextView emptyMsg;
    LinkedList<ChatMessage> chatMessages;
    ChatHistoryAdapter adapter;
    ChatControllerUiApi controller;

    Pub pub;
    private static final int EMPTY_MSG_PLACEHOLDERS = 13;

    private Timer msgFetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);

        chatMessages = new LinkedList<>();
        adapter = new ChatHistoryAdapter(chatMessages);
        lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter);

        // The PUB extra must hold a Pub as JSON. Without it, reading the extras fails before any
        // view is set up.
        pub = Pub.fromJson(getIntent().getExtras().getString(PUB));

        // A user id means a one-to-one chat, so the Pub is cast to User. Any other id gets the
        // place chat controller.
        if (pub.getId().isUser())
            controller = ChatController.getPersonalChatUiApi((User) pub);
        else {
            controller = ChatController.getPlaceChatUiApi(pub);

        }

        Utils.styleActionAndStatusBars(this, pub.getName(), pub.getDrawable());

        text = (EditText) findViewById(R.id.text);
        emptyMsg = (TextView) findViewById(R.id.emptyMsg);

        Button sendMessage = (Button) findViewById(R.id.sendMessage);
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Keep the soft keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Cached messages are shown at once, before the first poll. Loading them also raises the
        // controller's latest timestamp, so the poll then asks only for newer messages.
        List<ChatMessage> cachedList = controller.fetchMessagesFromPrefsCache();
        if (cachedList != null && cachedList.size() > 0)
            updateList(cachedList);
    }

    public void onStart() {
        super.onStart();

        // The null check keeps a second timer from starting. Polling begins at once and repeats
        // every 3000 ms on the timer's own thread.
        if (msgFetcher == null) {
            msgFetcher = new Timer();
            msgFetcher.schedule(new TimerTask() {
                @Override
                public void run() {
                    fetchNewMessages();
                }
            }, 0, 3000);

            NotificationHelper.setOpenChatSession(pub);
        }
    }

    /**
     * Polling stops while the screen is hidden. The field is cleared so the next onStart builds a
     * new timer.
     */
    public void onStop() {
        if (msgFetcher != null) {
            msgFetcher.cancel();
            msgFetcher = null;
        }

        NotificationHelper.closeChatSession();
        super.onStop();
    }

    public void onDestroy() {
        // Clears the controller's place or user, so any later cloud fetch returns null.
        controller.finish();

        super.onDestroy();
    }

    /**
     * This is called from the timer thread and from the SendMessage background thread, never the
     * UI thread. The list change is posted to the UI thread.
     */
    private synchronized void fetchNewMessages()
    {
        final List<ChatMessage> newList = controller.fetchMessagesFromCloud();
        if (newList != null && newList.size() > 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList(newList);
                }
            });
    }

    /**
     * Shows a "Sending" status row, sends the message, then polls at once so the sent message
     * appears without waiting for the timer.
     */
    private class SendMessage extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params) {
            // While message sending is in progress....
            publishProgress(String.format("Sending your message..."));

            if (!controller.newMessageEntered(params[0])) {
                // The failure replaces the "Sending" status row.
                publishProgress("Your message was not sent");
            }

            // After message has been sent, get the latest list including the new messages
            fetchNewMessages();
            return null;
        }

        @Override
        public void onProgressUpdate(String...v)
        {
            clearStatusMessage();
            chatMessages.add(new ChatMessage(v[0], "", "", false, true));

            notifyAndScrollDown();
        }
    }

    public void sendMessage()
    {
        String newMessage = text.getText().toString().trim();
        if (newMessage.length() > 0) {
            Log.i(TAG, "Sending msg: " + newMessage);
            text.setText("");

            new SendMessage().execute(newMessage);
        }

    }

    /**
     * Must run on the UI thread because the adapter reads chatMessages directly; it takes no lock,
     * as fetchNewMessages holds the activity's through its network fetch. New messages are
     * appended, since each fetch returns only newer ones. With fewer than 13 rows, 13 blank status
     * rows go on top: 3 messages become 16 rows, which pushes the messages to the bottom. Padding
     * never repeats once the size reaches 13.
     */
    void updateList(List<ChatMessage> newList) {
        Log.e(TAG, "num new messages: " + newList.size());

        if (newList.size() > 0) {
            clearStatusMessage();
            chatMessages.addAll(newList);
        }

        if (chatMessages.size() > 0) {
            // Hide the "You can initiate a chat" label
            emptyMsg.setVisibility(View.GONE);

            // Ugly hack for padding empty space without having to modify adapter.
            if (chatMessages.size() < EMPTY_MSG_PLACEHOLDERS)
                for (int i=0; i<EMPTY_MSG_PLACEHOLDERS; i++)
                    chatMessages.addFirst(new ChatMessage("", "", "", false, true));

            notifyAndScrollDown();
         } else {
            // Show the "You can initiate a chat" label
            emptyMsg.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only a trailing status row is removed, such as "Sending"; padding rows at the top stay.
     */
    private void clearStatusMessage()
    {
        int size = chatMessages.size();
        if (size > 0 && chatMessages.get(size-1).isStatusMessage)
            chatMessages.remove(size-1);
    }

    void notifyAndScrollDown()
    {
        adapter.notifyDataSetChanged();
        // Selecting the last row keeps the newest message in view.
        lv.setSelection(chatMessages.size() - 1);

    }
}
