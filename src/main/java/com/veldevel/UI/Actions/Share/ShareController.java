/*
 * Drives both directions of sharing an item. An outgoing screen builds it with an OutgoingUi and
 * calls sendClicked. That method sends the item over the network to a known user on a background
 * thread, or texts a link by SMS when the number matches no known user. IncomingShareActivity
 * builds it with the received SharePlaceIntent and calls incomingShareActivityCreated first, which
 * picks the buttons by whether the item is already saved. The button handlers then finish that
 * activity, and accept also saves the item and opens ForkingActivity. Each instance fills only the
 * fields its constructor sets.
 */
package com.veldevel.UI.Actions.Share;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.veldevel.Common.App;
import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.PubId;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.NetWork.UberCloudAdapterImpl;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Actions.Call.Dialer;
import com.veldevel.UI.Dialogs.Item;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Misc.DrawableFactory;
import com.veldevel.UberController.Controller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareController implements ShareControllerUiApi {

    private static final String TAG = ShareController.class.getName();

    // A sending screen (ForkingActivity, OutgoingShareActivity); toast may be called from any thread.
    public interface OutgoingUi {
        void toast(String s);
    }

    private OutgoingUi outgoingUi;
    private IncomingShareActivity incomingUi;
    private SharePlaceIntent incomingShare;

    /**
     * Outgoing-only instance: incomingUi and incomingShare stay null, so the incoming methods need
     * the other constructor.
     */
    public ShareController(OutgoingUi ui) {
        this.outgoingUi = ui;
    }

    /**
     * Incoming-only instance: outgoingUi stays null, so sendClicked and getAllContactsDetails
     * belong to outgoing screens.
     */
    public ShareController(IncomingShareActivity ui, SharePlaceIntent share) {
        this.incomingUi = ui;
        this.incomingShare = share;
    }

    @Override
    public void sendClicked(String destRaw, String msg, final Pub pub) {
        // An empty result means no number could be read from the text.
        String destination = Utils.extractPhoneNumberFromRawString(destRaw);
        if (Utils.nonEmpty(destination)) {
            // The user id is built from the extracted number; null means no personal pub has that
            // id, so the item is offered by SMS instead.
            final Pub user = Controller.api().lookupPersonalPubById(PubId.makeUserId(destination), true);
            if (user == null) {
                // not in Polo
                String smsMessage = "Here's '" + Utils.truncate(pub.getName(), 15) + "':\n";
                smsMessage += "http://dev.share-app.example/opus/";
                if (pub.getId().isUser()) {
                    smsMessage += "person/";
                } else if (pub.getId().isBeacon()) {
                    smsMessage += "beacon/";
                } else {
                    smsMessage += "place/";
                }
                smsMessage += pub.getUuid();
                if (msg.length() > 0) {
                    smsMessage += "\n" + Utils.truncate(msg, 20);
                }
                smsMessage += "\n\nGet Polo from Google Play:\n";
                smsMessage += "http://goo.gl/NdbNF6";
                Dialer.sendSms(destination, smsMessage);
                Toast.makeText(App.getContext(), "Shared via SMS", Toast.LENGTH_LONG).show();
            } else if (user.equivalent(pub)) {
                Toast.makeText(App.getContext(), "Very funny..", Toast.LENGTH_LONG).show();
            } else {
                // The message content is built on the calling thread before the worker starts, so
                // the worker only performs the network call.
                final MessageContent mc = MessageContent.makeNew(msg);
                // Network calls can't run on Android's main thread. The toast tells the result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UberCloudAdapterImpl.getInstance().sharePlace(UserProfile.getInstance().myUser(), (User)user, pub, mc);
                            // The toast names destRaw as typed, not the extracted number.
                            outgoingUi.toast("Shared with " + destRaw);
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                            outgoingUi.toast("Could not share with " + destRaw);
                        }
                    }
                }).start();
            }
        } else {
            // Reached when no number could be extracted from the destination text; nothing is
            // sent.
            outgoingUi.toast("Invalid destination number: " + destRaw);
            Log.e(TAG, "Invalid number: " + destRaw);
        }

    }

    @Override
    public void shareIgnored() {
        incomingUi.finish();
    }

    @Override
    public void shareAccepted() {
        // Accept is offered only for unsaved items, so an item found saved here breaks that rule
        // and Assertions.checkState flags it before a second add.
        boolean pubAlreadySaved = Controller.api().lookupPersonalPubByUuid(
                incomingShare.getSharedPub().getUuid(), false) != null;
        Assertions.checkState(!pubAlreadySaved, "shareAccepted on saved pub");

        Controller.api().addToPersonalDirectory(incomingShare.getSharedPub());

        // The item is saved before ForkingActivity opens with it as JSON in its PUB extra; finish
        // keeps Back from returning to this screen.
        Intent intent = new Intent(incomingUi, ForkingActivity.class);
        intent.putExtra(ForkingActivity.PUB, incomingShare.getSharedPub().toJson());
        incomingUi.startActivity(intent);
        incomingUi.finish();
    }

    @Override
    public void shareAcknowledged() {
        incomingUi.finish();
    }

    @Override
    public void incomingShareActivityCreated() {
        // Same uuid lookup as shareAccepted; it chooses both the button set and the wording of the
        // info text.
        boolean pubAlreadySaved =
                Controller.api().lookupPersonalPubByUuid(
                        incomingShare.getSharedPub().getUuid(), false) != null;


        String implant;
        if (pubAlreadySaved) {
            implant = "an item that is already in your directory";
            incomingUi.showAcknowledgeButtons();
        } else {
            implant = "a new item with you";
            incomingUi.showAcceptIgnoreButtons();
        }

        // Example: sender Sam, item Cafe, message hi gives "Sam shared a new item with you:\n\n
        // Cafe\n\n\nMessage from Sam:\n\n  hi".
        incomingUi.setInfoText(incomingShare.getInitiatingUser().getName() + " shared " + implant +
                ":\n\n  " + incomingShare.getSharedPub().getName() +
                "\n\n\nMessage from " + incomingShare.getInitiatingUser().getName() + ":\n\n  " +
                incomingShare.getMessageContent().toString());
    }

    @Override
    public List<Item> getAllContactsDetails() {
        // Merges directory users and phone contacts into one list with no repeated number;
        // collectedNumbers holds every number already added.
        List<Item> res = new ArrayList<Item>();
        Set<String> collectedNumbers = new HashSet<String>();

        // ADD ALL KNOWN USERS FROM PERSONAL DIRECTORY
        Collection<Pub> pubs = Controller.api().getAllPersonalPubs();
        // Directory users go first with their own drawable, so they win over an address-book entry
        // with the same number.
        for (Pub p : pubs) {
            if (p.getId().isUser()) {
                res.add(new Item(p.getName(), p.getId().getPhoneNumber(), p.getDrawable()));
                collectedNumbers.add(p.getId().getPhoneNumber());
            }
        }

        // ADD ALL KNOWN USERS FROM PHONE'S CONTACT LIST
        Map<String, String> fromPhone = Utils.getContactsFromPhoneAddressBook();
        for (Map.Entry<String, String> e : fromPhone.entrySet()) {
            // Address-book keys are normalized the same way sendClicked normalizes input; entries
            // with no extractable number are dropped, and two raw forms of one number yield one
            // item.
            String num = Utils.extractPhoneNumberFromRawString(e.getKey());
            if (Utils.nonEmpty(num) && !collectedNumbers.contains(num)) {
                res.add(new Item(e.getValue(), num, DrawableFactory.getDrawable(new Icon(Icon.Type.USER))));
                collectedNumbers.add(num);
            }
        }
        return res;
    }
}
