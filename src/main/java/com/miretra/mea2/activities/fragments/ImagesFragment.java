/*
 * Shows a grid of image thumbnails for either an event or a page, chosen by which id key a factory
 * method put in the arguments, and opens a detail screen when a thumbnail is tapped. onCreateView
 * builds the grid with an adapter over the still-empty images field. onActivityCreated then starts
 * an app data load. onAppDataLoad, which relies on the grid views already existing, resolves the
 * images and the title, then either shows the empty text or refreshes the grid. The adapter reads
 * the fragment's images and activityTitle fields directly.
 */
package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.GsonImage;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Page;
import com.miretra.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/** Fragment for displaying an image gallery. */
public class ImagesFragment extends Fragment implements AppState.OnAppDataLoadedListener {
	
	private static final String TAG = ImagesFragment.class.getCanonicalName();
	/**
	 * Both keys are prefixed with the class name, and each factory sets exactly one of them.
	 */
	private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
	private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";
    
    private ImageLoader loader;
    private ThumbnailImageAdapter thumbnailAdapter;
    private View frame;
    /**
     * Height in pixels of each thumbnail cell, computed on each view creation.
     */
    private int thumbnailSize;
    private GridView imagesGrid;
	/**
	 * Null until data loads; while it is null the adapter reports zero cells.
	 */
	private List<Image> images = null;
    private String activityTitle;

    /**
	 * Creates and prepares an instance of {@link ImagesFragment} for displaying images
	 * that belong to a given event  
	 *
	 * @param eventId the Id of the event the images should belong to
	 * @return the created fragment instance
	 */
	public static ImagesFragment newFragmentInstanceForEvent(long eventId) {
		ImagesFragment instance = new ImagesFragment();

		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putLong(BUNDLE_KEY_EVENT_ID, eventId);
		instance.setArguments(fragmentArguments);

		return instance;
	}

    /**
	 * Creates and prepares an instance of {@link ImagesFragment} for displaying images
	 * that belong to a given page
	 *
	 * @param pageId the Id of the page the images should belong to
	 * @return the created fragment instance
	 */
	public static ImagesFragment newFragmentInstanceForPage(long pageId) {
		ImagesFragment instance = new ImagesFragment();

		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putLong(BUNDLE_KEY_PAGE_ID, pageId);
		instance.setArguments(fragmentArguments);

		return instance;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loader = new ImageLoader(getActivity());
		thumbnailSize = calculateThumbnailSize();
		frame = inflater.inflate(R.layout.fragment_images_grid, null);
		imagesGrid = (GridView) frame.findViewById(R.id.images_grid);
		thumbnailAdapter = new ThumbnailImageAdapter();
		imagesGrid.setAdapter(thumbnailAdapter);
		
		return frame; 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppState appState = new AppState(getActivity());
		appState.loadData(this);
	}
	
	/**
	 * Worked example: 3 columns, 8 px padding and a 1080 px screen give 4 paddings of 8, or 32 px.
	 * That leaves 1048 px for the columns, and 1048 / 3 = 349 px after integer division. The
	 * column count must not be zero.
	 */
	private int calculateThumbnailSize() {
		// Column width from the screen width, the column count and the paddings around columns
	    int countColumns = getResources().getInteger(R.integer.images_grid_number_columns);
	    int thumbnailPadding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_padding);
	    int totalPadding = (countColumns + 1) * thumbnailPadding;
	    int screenWidth = getResources().getDisplayMetrics().widthPixels;
	    int totalColumnWidths = screenWidth - totalPadding;
	    return totalColumnWidths / countColumns;
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		Bundle arguments = getArguments();
		// The event key is checked first, so if both keys were present the page key would be
		// ignored.
		if(arguments != null && arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
			long eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID);
			Event event = appData.findEventById(eventId);
			// An id with no matching event or page leaves images null, which leads to the empty
			// text below.
			if(event != null) {
				// We have an event
				images = event.getPhotos();
				activityTitle = event.getTitle();
			}
		} else if(arguments != null && arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {
			long pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID);
			Page page = appData.findPageById(pageId);
			if(page != null) {
				// We have a page
				images = page.getPhotos();
				String profileImageUrl = page.getProfileImageUrl();
				if(profileImageUrl != null && !profileImageUrl.isEmpty()) {
					// If the page has a profile image set, add it as the first item on the list
					if(images == null) {
						images = new ArrayList<Image>();
					}
					// Inserted at index 0 so the profile image is the first cell and is numbered 1
					// in the detail title.
					images.add(0, new GsonImage(profileImageUrl,
									   200, 200)); // just mocked sizes
				}
				activityTitle = page.getTitle();
			}
		}

        // Empty or missing images hide the grid and show the empty-text view instead. frame and
        // imagesGrid exist here because onCreateView runs before onActivityCreated starts the
        // load.
        if(images == null || images.isEmpty()) {
            TextView imagesEmptyText = (TextView) frame.findViewById(R.id.images_empty_text);
            imagesGrid.setVisibility(View.GONE);
            imagesEmptyText.setVisibility(View.VISIBLE);
        } else if (thumbnailAdapter != null){
            thumbnailAdapter.notifyDataSetChanged();
        }
	}

    public class ThumbnailImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero cells while images is null keeps getView from reading the list before data
            // arrives.
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View frame;
            // Recycled cells already carry their layout params; only new cells get them, with full
            // column width and thumbnailSize as height.
            if(convertView != null) {
                frame = convertView;
            } else {
                frame = FrameLayout.inflate(getActivity(), R.layout.grid_image_thumbnail, null);
                AbsListView.LayoutParams layoutSize = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        thumbnailSize);
                frame.setLayoutParams(layoutSize);
            }
            ProgressBar progressBar = (ProgressBar) frame.findViewById(R.id.empty_thumbnail);
            ImageView thumbnail = (ImageView) frame.findViewById(R.id.image_thumbnail);
            final Image image = images.get(position);
            // The thumbnail loads from getURL, while the detail screen below is given getSafeURL.
            loader.loadInto(image.getURL(), thumbnail, progressBar);
            // Set again on every bind because it captures this cell's position and image. The
            // title numbers images from 1: position 0 of an event titled X gives "X - " followed
            // by the image_title text and 1.
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageDetailsActivity.startActivity(getActivity(),
                            activityTitle + " - " + getActivity().getString(R.string.image_title) + (position+1),
                            image.getSafeURL());
                }
            });
            return frame;
        }
    }
}
