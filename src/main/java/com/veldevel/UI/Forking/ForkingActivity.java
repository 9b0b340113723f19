/*
 * Shows a pub's detail screen, with ForkingMainFragment in a container and a row of action tiles.
 * The pub arrives as a JSON extra and is decoded once in onCreate. Each tile except delete, camera
 * and social first raises the pub's personal ranking and then acts. onResume hides all tiles for
 * the user's own pub and shows the delete tile only when the pub is saved. Share opens an
 * ItemPicker of contacts and hands the choice to ShareController, which reports back through
 * toast.
 */
package com.veldevel.UI.Forking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldevel.Common.Utils;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;
import com.veldevel.Storage.CombinedRanking;
import com.veldevel.TimeLine.Events.NavigationEvent;
import com.veldevel.TimeLine.TimeLineApiImpl;
import com.veldevel.UI.Actions.Call.Dialer;
import com.veldevel.UI.Actions.Chat.ChatActivity;
import com.veldevel.UI.Actions.Share.ShareController;
import com.veldevel.UI.Actions.Share.ShareControllerUiApi;
import com.veldevel.UI.Common.DirectionsHelper;
import com.veldevel.UI.Dialogs.Item;
import com.veldevel.UI.Dialogs.ItemPicker;
import com.veldevel.UberController.Controller;

import java.util.List;

public class ForkingActivity extends FragmentActivity implements ShareController.OutgoingUi {
  private static final String TAG = ForkingActivity.class.getName();
  /**
   * Prefixing the extra key with the class name keeps it distinct from the keys of other
   * activities.
   */
  public static final String PUB = TAG + ".PUB";


  private Pub pub;

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.forking);
    // The extras bundle must be present; the bars are styled only when the PUB string is there.
    final String pubStr = getIntent().getExtras().getString(PUB);
    if (pubStr != null) {
      pub = Pub.fromJson(pubStr);
      Utils.styleActionAndStatusBars(this, pub.getName(), pub.getDrawable());
    }

    ImageView chatTile = (ImageView) findViewById(R.id.chatTile);
    // Captured because inside the listeners `this` refers to the listener, not the activity.
    final ForkingActivity activity = this;
    chatTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CombinedRanking.getInstance().incPersonalRankingForAction(pub);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra(ChatActivity.PUB, pub.toJson());
        startActivity(intent);
      }
    });

    ImageView shareTile = (ImageView) findViewById(R.id.shareTile);
    shareTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CombinedRanking.getInstance().incPersonalRankingForAction(pub);
        shareClicked();
      }
    });

    ImageView webTile = (ImageView) findViewById(R.id.webTile);
    webTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CombinedRanking.getInstance().incPersonalRankingForAction(pub);
        String url = "http://website.example/";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      }
    });

    ImageView callTile = (ImageView) findViewById(R.id.callTile);
    callTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CombinedRanking.getInstance().incPersonalRankingForAction(pub);
        // Only user pubs carry a phone number, so the call tile does nothing beyond ranking for
        // places and beacons.
        if (pub.getId().isUser()) {
          Dialer.makeCall(pub.getId().getPhoneNumber());
        }
      }
    });
    ImageView delTile = (ImageView) findViewById(R.id.delTile);
    delTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Deletion does not count as a ranking action, and the activity closes because its pub has
        // left the directory.
        Controller.api().deleteFromPersonalDirectory(pub);
        finish();
      }
    });

    ImageView mapTile = (ImageView) findViewById(R.id.mapTile);
    mapTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CombinedRanking.getInstance().incPersonalRankingForAction(pub);
        DirectionsHelper.showDirections(ForkingActivity.this, pub);
        // Records the navigation in the timeline with the current time and the pub's id.
        TimeLineApiImpl.getInstance().addEvent(new NavigationEvent(System.currentTimeMillis(), pub.getId()));
      }
    });

    ImageView cameraTile = (ImageView) findViewById(R.id.pictTile);
    cameraTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(activity, "Coming soon", Toast.LENGTH_LONG).show();
      }
    });

    ImageView socialTile = (ImageView) findViewById(R.id.tweetTile);
    socialTile.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(activity, "Coming soon", Toast.LENGTH_LONG).show();
      }
    });
    // After a rotation the fragment manager restores the main fragment itself.
    if (savedInstance == null) {
      startMainFragment();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The whole tile scroll view is hidden for the user's own pub.
    if (pub.isMe()) {
      showActionTiles(false);
    } else {
      showActionTiles(true);
      // This reruns on each resume, so the delete tile reflects a save or delete done while the
      // activity was paused.
      toggleDeleteVisibility();
    }
  }

  public void showActionTiles(boolean show) {
    View view = findViewById(R.id.forkingScrollView);
    view.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void toggleDeleteVisibility() {
    ImageView delTile = (ImageView) findViewById(R.id.delTile);
    if (pub.isSaved()) {
      delTile.setVisibility(View.VISIBLE);
    } else {
      delTile.setVisibility(View.GONE);
    }
  }

  private void startMainFragment() {
    // Counts each fresh opening of the screen as a view of the pub.
    CombinedRanking.getInstance().incPersonalRankingForView(pub);
    Bundle bundle = new Bundle();

    Fragment fragment = new ForkingMainFragment();

    // The fragment gets its own JSON copy and decodes it in onActivityCreated.
    bundle.putString(ForkingMainFragment.PUB, pub.toJson());
    fragment.setArguments(bundle);
    FragmentManager fm = getSupportFragmentManager();
    fm.beginTransaction()
      .add(R.id.forkingFragmentContainer, fragment)
      .commit();
  }

  private void shareClicked() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // Remove any other dialogs currently in the fragment manager.
    Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG);
    if (prev != null) {
      ft.remove(prev);
    }
    // Adding to the back stack lets the back button dismiss the dialog by reverting the
    // transaction.
    ft.addToBackStack(null);

    final ShareControllerUiApi controller = new ShareController(this);
    List<Item> shareTargets = controller.getAllContactsDetails();
    ItemPicker.ItemPickerCallback cb = new ItemPicker.ItemPickerCallback() {
      @Override
      public void positiveClick(Item item, String msg) {
        // TODO - reflect unavailability
        controller.sendClicked(item.detail, msg, pub);
      }
      @Override
      public void cancelClick() {
        Log.i(TAG, "Share cancelled");
      }
    };

    // positiveClick passes the chosen item's detail and the entered message to sendClicked
    // together with this pub.
    DialogFragment newFragment = ItemPicker.getInstance("Share '"+pub.getName()+"'",
      "With",
      shareTargets,
      true,
      "Send",
      cb);

    // Create and show the dialog.
    newFragment.show(ft, TAG);
  }

  /**
   * Posts to the UI thread so that ShareController can report results from any thread.
   */
  public void toast(final String s) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(ForkingActivity.this, s, Toast.LENGTH_LONG).show();
      }
    });
  }
}
