/*
 * Keeps one controller per chat partner, a venue or a user, keyed by UUID, and does the network
 * and preference work behind ChatActivity. The activity gets an instance from one of the two
 * static getters, loads cached messages first, then polls fetchMessagesFromCloud, calls
 * newMessageEntered on send and calls finish when destroyed. Both fetch paths turn Message objects
 * into display ChatMessage rows and raise mostRecentTimestamp, which the next cloud fetch passes
 * on. Each cloud fetch that gets messages appends them to the per-UUID preference cache.
 */
package com.veldevel.UI.Actions.Chat;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Message;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Storage.PreferencesStorage;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Runs the Chat UI.
 */
public class ChatController implements ChatControllerUiApi {
    private static final String TAG = ChatActivity.class.getName();

    private Pub chatPlace;
    private User user;
    /**
     * Highest message timestamp seen so far from the cache or the cloud; it starts at 0 for a new
     * instance and only grows, through Math.max.
     */
    private long mostRecentTimestamp;

    /**
     * Static registries keyed by UUID, so reopening a chat with the same venue or user reuses the
     * controller and its mostRecentTimestamp; finish stores null under the key, which makes the
     * next getter call build a fresh instance.
     */
    private static Map<String, ChatController> placeChatInstances = new HashMap<>();
    private static Map<String, ChatController> personalChatInstances = new HashMap<>();

    private ChatController(Pub chatPlace, User user)
    {
        this.chatPlace = chatPlace;
        this.user = user;

        // Exactly one of chatPlace and user must be set: the XOR is true for a place chat or a
        // personal chat, and false if both or neither are given.
        Assertions.checkState(chatPlace != null ^ user != null, "Either personal or place chat!");
    }

    /**
     * Synchronized on the class, so two threads asking for the same venue UUID cannot each create
     * and register a controller.
     */
    public static synchronized ChatControllerUiApi getPlaceChatUiApi(Pub chatPlace)
    {
        ChatController instance = placeChatInstances.get(chatPlace.getUuid());
        if (instance == null) {
            instance = new ChatController(chatPlace, null);
            placeChatInstances.put(chatPlace.getUuid(), instance);
        }
        return instance;
    }

    public static synchronized ChatControllerUiApi getPersonalChatUiApi(User fromUser)
    {
        ChatController instance = personalChatInstances.get(fromUser.getUuid());
        if (instance == null) {
            instance = new ChatController(null, fromUser);
            personalChatInstances.put(fromUser.getUuid(), instance);
        }
        return instance;
    }

    /**
     * Builds the launch Intent for ChatActivity: the pub found for the id is serialized to JSON
     * under ChatActivity.PUB, which the activity's onCreate parses back with Pub.fromJson.
     */
    public static Intent getChatFragmentIntent(PubId chatVenue)
    {
        Intent intent = new Intent(App.getContext(), ChatActivity.class);

        intent.putExtra(ChatActivity.PUB, Controller.api().lookupPersonalPubById(chatVenue, true).toJson());

        return intent;
    }

    @Override
    public void finish() {
        // Writes null under this chat's UUID rather than removing the key; the getters treat a
        // null value as absent.
        if (chatPlace != null)
            placeChatInstances.put(chatPlace.getUuid(), null);
        else if (user != null)
                personalChatInstances.put(user.getUuid(), null);

        // With both fields cleared, later fetchMessagesFromCloud calls return null instead of
        // querying, and the activity's poller skips a null list.
        user = null;
        chatPlace = null;
    }

    /**
     * A NetworkErrorException is printed and reported as false, so the caller can tell the user.
     * The caller still goes on to fetch.
     */
    @Override
    public synchronized boolean newMessageEntered(String msg) {
        MessageContent msgContent = MessageContent.makeNew(msg);
        try {
            // A non-null chatPlace means a venue chat; otherwise the message goes to the user of a
            // personal chat, and in both cases the profile's own user is the sender.
            if (chatPlace != null) {
                // public place chat
                UberCloudAdapterImpl.getInstance().sendMessage(UserProfile.getInstance().myUser(), chatPlace, msgContent);
            }
            else
                // personal chat
                UberCloudAdapterImpl.getInstance().sendMessage(UserProfile.getInstance().myUser(), user, msgContent);
        } catch (NetworkErrorException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized List<ChatMessage> fetchMessagesFromCloud() {
        List<ChatMessage> newChatMessages = null;
        List<Message> fromCloud;

        // Returns null only once finish has cleared both partners; otherwise a list, left empty
        // when getAllMessages throws.
        if (chatPlace != null || user != null) {
            newChatMessages = new ArrayList<ChatMessage>();
            try {
                if (chatPlace != null)
                    // public place chat
                    fromCloud = UberCloudAdapterImpl.getInstance().getAllMessages(chatPlace, mostRecentTimestamp);
                else
                    // personal chat
                    fromCloud = UberCloudAdapterImpl.getInstance().getAllMessages(UserProfile.getInstance().myUser(), user, mostRecentTimestamp);

                Log.i(TAG, "Got " + fromCloud.size() + " new messages");

                newChatMessages.clear();

                // The below loop iterating in reverse direction is done in order to put the newest
                // message *at the bottom* of the list
                for (ListIterator<Message> it = fromCloud.listIterator(fromCloud.size()); it.hasPrevious();) {
                    Message msg = it.previous();
                    MessageContent content = msg.getMessageContent();

                    Log.i(TAG, " msg: " + content.toString());

                    User sender = msg.getInitiatingUser();

                    String dateTime = Utils.timestampToHumanReadableDateTime(msg.getTimestamp(), true);
                    boolean isFromMe = UserProfile.getInstance().myUserId().equivalent(sender);

                    newChatMessages.add(new ChatMessage(
                            content.toString(),
                            sender.getName(),
                            dateTime,
                            isFromMe, false));


                    // Example: starting at 100, a batch stamped 300 then 200 is visited as 200
                    // then 300, leaving mostRecentTimestamp at 300.
                    mostRecentTimestamp = Math.max(msg.getTimestamp(), mostRecentTimestamp);
                }
                // The batch is cached in the same reversed order it was converted in, so cached
                // and displayed messages share one order.
                storeMessagesInPrefsCache(fromCloud);
            } catch (NetworkErrorException e) {
                e.printStackTrace();



            }
        }

        return newChatMessages;
    }

    @Override
    public synchronized List<ChatMessage> fetchMessagesFromPrefsCache() {
        List<ChatMessage> newChatMessages = new ArrayList<ChatMessage>();

        String uuid;
        if (chatPlace != null)
            uuid = chatPlace.getUuid();
        else
            uuid = user.getUuid();

        // The cache is a JSON array of per-message JSON strings under a key made from this chat's
        // UUID, the same key storeMessagesInPrefsCache writes.
        String cachedMessages = PreferencesStorage.getString("prefsMessagesCache_" + uuid, "");
        if (cachedMessages != null && ! cachedMessages.equals("")) {
            // There are cached messages
            Gson gson = getGson();
            String[] fromWire = gson.fromJson(cachedMessages, String[].class);

            // A stored array is never empty, since storeMessagesInPrefsCache returns before
            // writing when the batch is empty.
            Assertions.checkState(fromWire.length > 0, "Wrong wire: " + cachedMessages);

            for (int i=0; i<fromWire.length; i++) {
                Message msg = Message.fromJson(fromWire[i]);
                MessageContent content = msg.getMessageContent();

                Log.i(TAG, " cached msg: " + content.toString());

                User sender = msg.getInitiatingUser();

                String dateTime = Utils.timestampToHumanReadableDateTime(msg.getTimestamp(), true);
                boolean isFromMe = UserProfile.getInstance().myUserId().equivalent(sender);

                newChatMessages.add(new ChatMessage(
                        content.toString(),
                        sender.getName(),
                        dateTime,
                        isFromMe, false));


                // Raising the timestamp here means the first cloud poll after opening the chat
                // passes on the newest cached timestamp.
                mostRecentTimestamp = Math.max(msg.getTimestamp(), mostRecentTimestamp);
            }
        }
        return newChatMessages;
    }

    public synchronized void storeMessagesInPrefsCache(List<Message> newMessages) {
        if (newMessages.size() == 0)
            return;

        String uuid;
        if (chatPlace != null)
            uuid = chatPlace.getUuid();
        else
            uuid = user.getUuid();

        String cachedMessages = PreferencesStorage.getString("prefsMessagesCache_" + uuid, "");

        Gson gson = getGson();

        String[] current = new String[0];

        if (cachedMessages != null && ! cachedMessages.equals(""))
            current = gson.fromJson(cachedMessages, String[].class);

        // Existing entries keep their places and the new batch is appended reversed; for example,
        // cache [a] plus batch [m3, m2] becomes [a, m2, m3].
        String[] newData = new String[current.length + newMessages.size()];

        int i;
        for (i=0; i<current.length; i++)
            newData[i] = current[i];

        for (ListIterator<Message> it = newMessages.listIterator(newMessages.size()); it.hasPrevious();) {
            Message msg = it.previous();
            newData[i++] = msg.toJson();
        }

        PreferencesStorage.putString("prefsMessagesCache_" + uuid, gson.toJson(newData, String[].class));
    }

    /**
     * Both cache methods get their Gson here, so reads and writes share one configuration.
     */
    private static Gson getGson()
    {
        return GsonHelper.getCustomGson();
    }
}
