/*
 * Main overview tab that shows one category of items (places, people, things, nearby, photos) as a
 * grid of tiles. The category lives in a static field; the category button steps it to the next
 * enabled value. update then relabels the tab, swaps the button icon and rebuilds the adapter from
 * the OverviewController list for that category. The add button starts a flow that depends on the
 * category: a place picker dialog, the contact picker, beacon activation, forking the current
 * location, or the camera. The contact and camera flows report back through onActivityResult.
 */
package com.veldevel.UI.Overview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldevel.Common.Assertions;
import com.veldevel.Common.Constants;
import com.veldevel.Common.PhotoUtils.CameraIntentHandlers;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.R;
import com.veldevel.UI.BeaconActivation.ActivateNewBeaconActivity;
import com.veldevel.UI.Common.ClickableIconWithLocation;
import com.veldevel.UI.Dialogs.Item;
import com.veldevel.UI.Dialogs.ItemPicker;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Main.MainActivity;
import com.veldevel.UI.Main.MainPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TilesOverviewFragment extends BaseOverviewFragment
{
	private static final String TAG = TilesOverviewFragment.class.getName();

	/**
	 * Static, so the chosen category outlasts this fragment's view and is shared by every instance
	 * in the process.
	 */
	private static DisplayState displayState = DisplayState.PLACES;

    /**
     * Declaration order is the order in which the category button cycles.
     */
    private enum DisplayState { PLACES, PEOPLE, THINGS, NEARBY, PHOTOS ;
        private static DisplayState[] vals = values();
        public DisplayState next()
        {
            // Wraps from the last constant to the first: PHOTOS has ordinal 4, and (4+1) % 5 is 0,
            // giving PLACES.
            return vals[(this.ordinal()+1) % vals.length];
        }
    }

	protected FrameLayout addActionBtn;
	protected ImageView addActionBtnIcon;
	protected FrameLayout categoryActionButton;
	protected ImageView categoryActionButtonIcon;
	protected OverviewController overviewController;

	protected ArrayList<Tile> tilesArray;
	protected TileAdapter tileAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.tiles_overview, container, false);

		addActionBtn = (FrameLayout) view.findViewById(R.id.toAddActionButton);
		addActionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addActionButtonClicked();
			}
		});

		addActionBtnIcon = (ImageView) addActionBtn.findViewById(R.id.labIcon);


		categoryActionButton = (FrameLayout) view.findViewById(R.id.toCategoryActionButton);
		categoryActionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				categoryActionButtonClicked();
			}
		});

		categoryActionButtonIcon = (ImageView) categoryActionButton.findViewById(R.id.labIcon);

		// Sets the add icon and a default category icon; update later swaps the category icon to
		// match displayState.
		configureButtonIconsAndVisibility();

        overviewController = OverviewControllerImpl.getInstance();

        tilesArray = new ArrayList<Tile>();

        GridView pubsView = (GridView)view.findViewById(R.id.toGridView);
        // ArrayAdapter works on the list it is given, so the clear and add calls in update change
        // tilesArray itself.
        tileAdapter = new TileAdapter(getActivity(), tilesArray);
        pubsView.setAdapter(tileAdapter);

        addActionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_add));

		return view;
	}

	protected void configureButtonIconsAndVisibility()
	{
		addActionBtn.setVisibility(View.VISIBLE);
		addActionBtnIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_add));
		categoryActionButton.setVisibility(View.VISIBLE);
		categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_around_me));
	}

	@Override
	protected void update(boolean forceRefresh)
	{
		// There is one case per constant, and the label and icon chosen here must match the list
		// that itemsToDisplay picks for the same state.
		switch (displayState) {
			case PLACES:
				categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_location));
				// Only tab 0's label changes here; after the switch the titles are redrawn through
				// the host, which must be a MainActivity for the cast to succeed.
				MainPagerAdapter.setTabLabel(0, "       Places        ");
				break;
			case PEOPLE:
				categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_users));
				MainPagerAdapter.setTabLabel(0, "       People        ");
				break;
			case THINGS:
				categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_signal));
				MainPagerAdapter.setTabLabel(0, "       Things        ");
				break;
			case NEARBY:
				categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_around_me));
				MainPagerAdapter.setTabLabel(0, "       Nearby        ");
				break;
			case PHOTOS:
				categoryActionButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_photo));
				MainPagerAdapter.setTabLabel(0, "      Photos        ");
				break;
		}

		((MainActivity) getActivity()).updateTabTitles();

		List<ClickableIconWithLocation> items = itemsToDisplay();

		tileAdapter.clear();

		for (ClickableIconWithLocation item :  items)
		{
			tileAdapter.add(new Tile(item));
		}

		// Two trailing placeholder tiles, as in TileGallery, so even an empty category yields two
		// invisible cells.
		tileAdapter.add(new Tile(null));
		tileAdapter.add(new Tile(null));

		tileAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onBackPressed()
	{
        return false;
	}

	protected List<ClickableIconWithLocation> itemsToDisplay()
	{
		List<ClickableIconWithLocation> list;
		switch (displayState)
		{
			case PLACES:
				list = overviewController.getPlacesToDisplay();
				break;
			case PEOPLE:
				list = overviewController.getContactsToDisplay();
				break;
			case THINGS:
				list = overviewController.getBeaconsToDisplay();
				break;
			case NEARBY:
				list = overviewController.getNearbyPubsToDisplay();
				break;
			case PHOTOS:
				list = overviewController.getPhotosToDisplay(false);
				break;
			default:
                // Each of the five constants has a case above, so this runs only for a constant
                // added without one.
                Assertions.failed("Huh?");
                list=null;
		}
		return list;
	}

	protected void addActionButtonClicked()
	{
        Pub newPlace;
		switch (displayState)
		{
			case PLACES:
			{
				showAddPlaceDialog();
			}
			break;
			case PEOPLE:
			{
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				// The request code must match the phone-book branch in onActivityResult.
				getActivity().startActivityForResult(intent, PICK_CONTACT_INTENT);
			}
			break;
			case THINGS:
			{
                startActivity(new Intent(getActivity(), ActivateNewBeaconActivity.class));
			}
			break;
			case NEARBY:
            {
                // May be null, in which case nothing happens and no feedback is shown.
                newPlace = overviewController.getCurrentLocationAsNewPlace();
                if (newPlace != null) {
                    startForking(newPlace);
                }
            }
			break;
			case PHOTOS:
			{
				// The request code must match the photo branch in onActivityResult.
				CameraIntentHandlers.dispatchTakeAndSavePictureIntent(getActivity(), TAKE_PHOTO_INTENT);
			}
			break;
		}
	}

	protected void categoryActionButtonClicked()
	{
		// cycle through the categories in declaration order
		displayState = displayState.next();

        // skip disabled ones
        while ( (!Constants.thingsOn() && displayState == DisplayState.THINGS ) ||
                (!Constants.photosOn() && displayState == DisplayState.PHOTOS ) ||
                (!Constants.placesOn() && displayState == DisplayState.PLACES ) ||
                (!Constants.peopleOn() && displayState == DisplayState.PEOPLE ))
        {
            // The loop always ends because NEARBY is never skipped: with every flag off, a step
            // from PHOTOS passes PLACES, PEOPLE and THINGS and stops at NEARBY.
            displayState = displayState.next();
        }

		update(false);
	}

	public void startForking(Pub pub) {

        Intent intent = new Intent(getActivity(), ForkingActivity.class);
        // The place travels as JSON under ForkingActivity.PUB, so ForkingActivity must parse the
        // same form that toJson writes.
        intent.putExtra(ForkingActivity.PUB, pub.toJson());
        startActivity(intent);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The contact branch does not check resultCode; a result without data or without a URI is
		// simply ignored.
		if (requestCode == PICK_CONTACT_INTENT)
		{
			// the user is selecting an entry from the phone book
			if (data != null)
			{
				Uri uri = data.getData();

				if (uri != null)
				{
					Cursor c = null;
					try
					{
						// The projection order fixes the column indexes read below: 0 is the
						// number and 1 the display name.
						c = getActivity().getContentResolver().query(uri,
								new String[]{
										ContactsContract.CommonDataKinds.Phone.NUMBER,
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
								},
								null, null, null);

						// Only the first row is used, and an empty cursor adds nothing.
						if (c != null && c.moveToFirst())
						{
							String numberStr = c.getString(0);
							String name = c.getString(1);
							overviewController.addContactFromDevice(numberStr, name, this);
						}
					}
					finally
					{
						// Runs on every path, including when the query or addContactFromDevice
						// throws, so an opened cursor is always closed.
						if (c != null)
						{
							c.close();
						}
					}
				}
			}
		}
		else if (requestCode == TAKE_PHOTO_INTENT && resultCode == Activity.RESULT_OK)
		{
			// a photo was taken
			Toast.makeText(getActivity(), "Photo captured", Toast.LENGTH_LONG).show();
		}
	}

    protected void showAddPlaceDialog() {

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The tag is this class's name, so a picker still showing from an earlier click is removed
        // before the new one is added.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Puts the transaction on the back stack, so pressing back dismisses the dialog by
        // reversing it.
        ft.addToBackStack(null);

        final List<Item> addPlaceOptions = new ArrayList<Item>();
        addPlaceOptions.add(new Item(getResources().getString(R.string.add_place_from_current_location), "", getResources().getDrawable(R.drawable.ic_action_location_blue)));
        addPlaceOptions.add(new Item(getResources().getString(R.string.add_place_from_map), "", getResources().getDrawable(R.drawable.ic_action_map_blue)));
        addPlaceOptions.add(new Item(getResources().getString(R.string.add_place_from_global_directory), "", getResources().getDrawable(R.drawable.ic_action_book_blue)));

        ItemPicker.ItemPickerCallback cb = new ItemPicker.ItemPickerCallback() {

            @Override
            public void positiveClick(Item item, String msg) {
                Log.i(TAG, item.name + msg);
                // Choices are matched by their displayed text, so the three option labels must
                // stay distinct strings; any other name shows the failure toast.
                if (item.name.equals(getResources().getString(R.string.add_place_from_current_location))) {
                    saveCurrentLocation();
                } else
                    if (item.name.equals(getResources().getString(R.string.add_place_from_map))) {
                        savePlaceFromMap();
                    } else
                        if (item.name.equals(getResources().getString(R.string.add_place_from_global_directory))) {
                            lookupGlobalPlaceNearby();
                        } else {
                            Toast.makeText(getActivity(), "Add place failed: " + item.detail + ", " + msg, Toast.LENGTH_LONG).show();
                        }

            }

            @Override
            public void cancelClick() {
                Toast.makeText(getActivity(), getResources().getString(R.string.add_place_cancelled), Toast.LENGTH_LONG).show();
            }
        };


        // Create and show the dialog
        DialogFragment newFragment = ItemPicker.getInstance(getResources().getString(R.string.app_name), getResources().getString(R.string.add_new_place), addPlaceOptions, false, "Ok", cb);
        // Showing through the prepared transaction commits the removal, the back-stack entry and
        // the new dialog together under TAG.
        newFragment.show(ft, TAG);
    }

    private void lookupGlobalPlaceNearby() {
        // TileGallery reads this extra; any other value there only shows its unknown-mode toast.
        Intent intent = new Intent(getActivity(), TileGallery.class);
        intent.putExtra(TileGallery.MODE,    TileGallery.NEARBY_PLACES);
        startActivity(intent);
    }

    private void savePlaceFromMap() {
        Toast.makeText(getActivity(), "Coming soon", Toast.LENGTH_LONG).show();
    }

    private void saveCurrentLocation() {
        // Same path as the NEARBY add action, and a null place likewise does nothing.
        Pub newPlace = overviewController.getCurrentLocationAsNewPlace();
        if (newPlace != null) {
            startForking(newPlace);
        }
    }
}
