/*
 * Shows and edits one pub's name, icon and public flag inside ForkingActivity, driven by a
 * three-value State. onActivityCreated decodes the pub from the PUB argument. onStart then binds
 * the views, picks the action button behaviour by ownership, and enters viewOnly, editable or
 * edit. For owned pubs the action button toggles between editable (VIEW_OWNED, pencil icon) and
 * edit (EDIT, tick icon). Confirming an edit sends the new values to the user profile, a newly
 * allocated place, or the personal directory, depending on whether the pub is the user, known to
 * the backend and saved.
 */
package com.veldevel.UI.Forking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Icon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Misc.DrawableFactory;
import com.veldevel.UberController.Controller;

public class ForkingMainFragment extends Fragment {
  /**
   * Decoded from the arguments in onActivityCreated, and reassigned when saving returns an updated
   * pub.
   */
  Pub pub;
  /**
   * Set only by editable, edit and viewOnly; the owned action button reads it to choose between
   * entering edit mode and saving.
   */
  State state;

  TextView pubName;
  TextView pubDetails;
  ImageView pubIcon;
  EditText pubNameEdit;
  CheckBox makePublicCheckBox;
  ImageView actionButton;
  ImageView actionButtonIcon;
  ImageView changeIconLeftArrow;
  ImageView changeIconRightArrow;

  /**
   * The icon currently chosen in the editor: the arrows step it and saving reads it, while pub
   * keeps its old icon until saved.
   */
  Icon icon;

  private enum State { VIEW_NOT_OWNED, VIEW_OWNED, EDIT }

  public static final String PUB = "ForkingMainFragment.PUB";

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    pub = Pub.fromJson(getArguments().getString(PUB));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View view = inflater.inflate(R.layout.forking_main_fragment, container, false);
    // Keeps the keyboard hidden when the screen opens, even if the name field is visible in edit
    // mode.
    getActivity().getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    return view;
  }

  /**
   * Views and listeners are bound here, after onActivityCreated, so pub is already decoded.
   */
  @Override
  public void onStart() {
    super.onStart();

    pubName = (TextView) getView().findViewById(R.id.fmfName);
    pubName.setText(pub.getName());
    pubDetails = (TextView) getView().findViewById(R.id.fmfDetails);
    if (Utils.debugInstance()) {
      pubDetails.setTextSize(12);
      pubDetails.setText(pub.toString());
    } else {
      pubDetails.setText(pub.getId().details());
    }

    icon = pub.getIcon();
    pubIcon = (ImageView) getView().findViewById(R.id.fmfIcon);
    pubIcon.setImageDrawable(DrawableFactory.getDrawable(icon));

    actionButtonIcon = (ImageView) getView().findViewById(R.id.fmfActionButtonIcon);
    actionButton = (ImageView) getView().findViewById(R.id.fmfActionButton);

    pubNameEdit = (EditText) getView().findViewById(R.id.fmfNameEdit);

    changeIconLeftArrow = (ImageView) getView().findViewById(R.id.fmfChangeIconLeft);
    changeIconRightArrow = (ImageView) getView().findViewById(R.id.fmfChangeIconRight);

    makePublicCheckBox = (CheckBox) getView().findViewById(R.id.makePublic);
    makePublicCheckBox.setChecked(pub.getIsPublic());

    // Someone else's pub that the backend knows but the user has not saved gets an add button,
    // which saves it and closes the screen.
    if (!pub.isMe() && pub.isKnownToBackend() && !pub.isSaved()) {
      actionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_add));
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View p) {
          Controller.api().addToPersonalDirectory(pub);
          getActivity().onBackPressed();
        }
      });
    } else if (pub.isMine()) {
      // Enable cycling the pub icon, name change and the public checkbox
      changeIconLeftArrow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The icon family follows the pub kind: people for users, things for beacons, places
          // otherwise.
          icon = pub.getId().isUser() ? icon.getPreviousForPeople() :
            pub.getId().isBeacon() ? icon.getPreviousForThings() : icon.getPreviousForPlaces();
          pubIcon.setImageDrawable(DrawableFactory.getDrawable(icon));
        }
      });
      changeIconRightArrow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View p) {
          icon = pub.getId().isUser() ? icon.getNextForPeople() :
            pub.getId().isBeacon() ? icon.getNextForThings() : icon.getNextForPlaces();
          pubIcon.setImageDrawable(DrawableFactory.getDrawable(icon));
        }
      });
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View p) {
          if (state == State.VIEW_OWNED) {
            edit();
          } else {
            // For owned pubs onStart only ever enters editable or edit, so any state other than
            // VIEW_OWNED must be EDIT here.
            Assertions.checkState(pub.isMine() && state == State.EDIT, "bad state");
            String newName = pubNameEdit.getText().toString();
            boolean makePublic = makePublicCheckBox.isChecked();
            // The order of the branches matters. The user's own pub goes to the profile, and a pub
            // unknown to the backend is allocated as a new place. An unsaved pub is updated and
            // added. A saved pub is updated only if its name, icon or public flag changed.
            if (pub.isMe()) {
              UserProfile.getInstance().updateProfile(newName, icon);
              getActivity().onBackPressed();
            } else if (!pub.isKnownToBackend()) {
              pub = Controller.api().allocateAndSaveNewPlace(pub, newName, icon, makePublic);
              getActivity().onBackPressed();
            } else if (!pub.isSaved()) {
              pub.update(newName, icon, makePublic);
              Controller.api().addToPersonalDirectory(pub);
            } else if (!pub.getName().equals(newName) || !pub.getIcon().equals(icon) ||
              pub.getIsPublic() != makePublic) {
              pub = Controller.api().updateInPersonalDirectory(pub, newName, icon, makePublic);
            }
            // The bars are restyled with the edited values even when nothing changed.
            Utils.styleActionAndStatusBars(getActivity(), newName, DrawableFactory.getDrawable(icon));
            editable();
          }
        }
      });
    } else {
      actionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
      actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View p) {
          getActivity().onBackPressed();
        }
      });
    }
    // Pubs known to the backend open read-only or editable according to ownership; the user's own
    // pub and pubs not yet on the backend open straight in edit mode.
    if (pub.isKnownToBackend() && !pub.isMe()) {
      if (pub.isMine()) {
        editable();
      } else {
        viewOnly();
      }
    } else {
      edit();
    }
  }

  private void editable() {
    pubName.setText(pub.getName());
    pubName.setVisibility(View.VISIBLE);
    pubNameEdit.setVisibility(View.GONE);
    changeIconLeftArrow.setVisibility(View.GONE);
    changeIconRightArrow.setVisibility(View.GONE);
    makePublicCheckBox.setVisibility(View.GONE);
    state = State.VIEW_OWNED;
    actionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_edit_white));
  }

  private void edit() {
    pubNameEdit.setText(pub.getName());
    pubNameEdit.setVisibility(View.VISIBLE);
    changeIconLeftArrow.setVisibility(View.VISIBLE);
    changeIconRightArrow.setVisibility(View.VISIBLE);
    // && binds tighter than ||, so the checkbox is always hidden for the user's own pub, and for
    // backend-known pubs unless this is a debug instance; a new place that is not yet on the
    // backend shows it.
    if (pub.isKnownToBackend() && !Utils.debugInstance() || pub.isMe()) {
      makePublicCheckBox.setVisibility(View.GONE);
    } else {
      makePublicCheckBox.setVisibility(View.VISIBLE);
    }
    pubName.setVisibility(View.GONE);
    state = State.EDIT;
    actionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
  }

  /**
   * Unlike editable, this leaves the action button icon as onStart set it: the tick that just goes
   * back.
   */
  private void viewOnly() {
    pubName.setText(pub.getName());
    pubName.setVisibility(View.VISIBLE);
    pubNameEdit.setVisibility(View.GONE);
    changeIconLeftArrow.setVisibility(View.GONE);
    changeIconRightArrow.setVisibility(View.GONE);
    makePublicCheckBox.setVisibility(View.GONE);
    state = State.VIEW_NOT_OWNED;
  }
}
