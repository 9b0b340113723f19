/*
 * Dialog that lets the user pick one Item from a spinner and optionally type a message, then
 * reports the choice through ItemPickerCallback. Callers create it through getInstance, which
 * stores the title, list, button caption and callback in plain fields; nothing goes into the
 * Bundle, so an instance the system rebuilds has no callback and closes itself in onCreate.
 * onCreateDialog inflates the layout, fills the spinner through SpinnerAdapter and wires both
 * buttons to the callback.
 */
package com.veldevel.UI.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldevel.R;

import java.util.List;

public class ItemPicker extends DialogFragment {

    private String title;
    private String itemsDescription;
    private List<Item> items;
    private boolean enterMessage;
    private String positiveButtonCaption;
    private EditText msgEditText;
    private Spinner spin;

    /**
     * All arguments are kept by reference; with an empty items list the spinner has no selection
     * and positiveClick receives null.
     */
    public static ItemPicker getInstance(
            String title,
            String itemsDescription,
            List<Item> items,
            boolean enterMessage,
            String positiveButtonCaption,
            ItemPickerCallback callback) {
        ItemPicker res = new ItemPicker();
        res.title = title;
        res.itemsDescription = itemsDescription;
        res.items = items;
        res.enterMessage = enterMessage;
        res.positiveButtonCaption = positiveButtonCaption;
        res.callback = callback;
        return res;
    }

    public interface ItemPickerCallback {
        public void positiveClick(Item selectedItem, String enteredText);
        public void cancelClick();
    }

    private ItemPickerCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (after a rotation) without the caller's items and callback: it
        // closes instead of showing.
        if (callback == null) {
            // With showsDialog off the fragment builds no dialog, so onCreateDialog is not reached
            // with the missing fields before dismiss takes effect.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.item_picker_dialog, null);

        TextView tv = (TextView)view.findViewById(R.id.ipItemsDescription);
        tv.setText(itemsDescription + ":");

        msgEditText = (EditText) view.findViewById(R.id.ipMsgEditText);
        // Only the message block's visibility depends on enterMessage; the positive button still
        // reads msgEditText and passes whatever the hidden field holds.
        view.findViewById(R.id.ipEnterMsg).setVisibility(enterMessage? View.VISIBLE : View.GONE);

        spin = (Spinner) view.findViewById(R.id.ipSpinner);
        SpinnerAdapter dataAdapter = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, items);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        builder.setTitle(title)
                .setView(view)
               .setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // The cast holds because the adapter is built over this same Item list.
                       callback.positiveClick((Item) spin.getSelectedItem(),
                               msgEditText.getText().toString());
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       callback.cancelClick();
                   }
               });
        return builder.create();
    }
}
