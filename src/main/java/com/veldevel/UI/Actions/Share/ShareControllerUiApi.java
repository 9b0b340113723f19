/*
 * Calls the share screens make on their controller; ShareController implements them all, and each
 * screen uses only its own direction.
 */
package com.veldevel.UI.Actions.Share;

import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.UI.Dialogs.Item;

import java.util.List;

public interface ShareControllerUiApi {
    void sendClicked(String destRaw, String msg, Pub pub);

    void shareIgnored();

    void shareAccepted();

    void shareAcknowledged();

    void incomingShareActivityCreated();

    List<Item> getAllContactsDetails();
}
