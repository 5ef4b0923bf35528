/*
 * Shows events in a list fragment and opens a details screen for a tapped event, passing on the
 * header title and colours read from the fragment arguments. The list view is held only between
 * onActivityCreated and onDestroyView, so callers can ask whether the list exists and read or set
 * its scroll position. An optional listener is told when the fragment starts.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.models.Event;

public class EventsFragment extends ListFragment {

    public static final String ARG_SCREEN_TITLE = "screenTitle";
    public static final String ARG_BACKGROUND_COLOR = "backgroundTitle";
    public static final String ARG_TEXT_COLOR = "textColor";
    private ListView listView;
    private ListAdapter adapter;
    private EventsFragmentListener listener;
    private String screenTitle;
    private int listHeaderColor;
    private int listHeaderTextColor;

    public interface EventsFragmentListener {
        public void onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getActivity().getText(R.string.message_event_list_empty));
        this.listView = getListView();

        Bundle args = getArguments();
        if (args != null) {
            this.screenTitle = args.getString(ARG_SCREEN_TITLE);
            // A missing colour key reads as 0.
            this.listHeaderColor = args.getInt(ARG_BACKGROUND_COLOR);
            this.listHeaderTextColor = args.getInt(ARG_TEXT_COLOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is optional; with none set, starting does nothing extra.
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Kept here so getListAdapter returns exactly what was last set, which onListItemClick
        // reads to find the tapped item.
        this.adapter = adapter;
        super.setListAdapter(adapter);
    }

    @Override 
    public ListAdapter getListAdapter() { 
        return this.adapter; 
    } 

  @Override 
     public void onDestroyView() {
      super.onDestroyView(); 
          // Dropping the view makes isListLoaded false, so getListPosition falls back to its
          // default once the view is gone.
          this.listView = null;
   } 


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object selectedItem = getListAdapter().getItem(position);
        // Only Event items open the details screen; other item types are ignored.
        if (selectedItem instanceof Event) {
            Event event = (Event) selectedItem;
            Intent intent = new Intent(getActivity(), CalendarDetailsActivity.class);
            intent.putExtra("id", event.getId());
            intent.putExtra("screenTitle", screenTitle);
            intent.putExtra("backgroundColor", listHeaderColor);
            intent.putExtra("textColor", listHeaderTextColor);
            startActivity(intent);
        }
    }

    public void setEventsFragmentListener(EventsFragmentListener listener) {
        this.listener = listener;
    }

    public boolean isListLoaded() {
        return this.listView != null; 
    }

    /**
     * Returns the first visible row when the list exists, else the caller's default.
     */
    public int getListPosition(int defaultPosition) {
        return isListLoaded() ? this.listView.getFirstVisiblePosition() : defaultPosition; 
    }

    /**
     * Expects isListLoaded to be true, since the list view is used without a check.
     */
    public void setListPosition(int position) { 
        this.listView.setSelection(position);
    } 
}
