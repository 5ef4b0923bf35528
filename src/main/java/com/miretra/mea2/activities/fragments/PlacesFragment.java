/*
 * Shows a searchable list of place titles beside a map. When the host is a MapDisplayActivity,
 * onActivityCreated asks it to load data with this fragment as the callback. onAppDataLoad then
 * sorts all places by the ordering argument and fills the list. Each text change refilters the
 * full list by case-insensitive title substring. Tapping a row shows that place on the map and
 * clears the search, which restores the full list. The adapter and currentPlaces are always
 * rebuilt together, so a row position maps to the same index in currentPlaces.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.configurations.MapButtonConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacesFragment extends Fragment implements AppState.OnAppDataLoadedListener {

    /**
     * The argument holds a MapButtonConfig.Ordering as a Serializable.
     */
    public static final String EXTRA_ORDERING = "ordering";

    /**
     * Kept in the same order as the adapter's titles, so a clicked row position indexes the
     * matching Place.
     */
    private List<Place> currentPlaces = new ArrayList<Place>();
    /**
     * Empty until onAppDataLoad. It holds the full sorted list that every search filters.
     */
    private List<Place> places = new ArrayList<Place>();
    private ArrayAdapter<String> adapter;
    /**
     * Null when the host is not a MapDisplayActivity. In that case, a tap only clears the search
     * and no data is loaded.
     */
    private MapDisplayActivity mapDisplayActivity;
    private EditText searchBar;
    private View buttonCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_places, null);

        searchBar = (EditText)view.findViewById(R.id.search_bar);
        initSearchBar(searchBar);

        ListView list = (ListView)view.findViewById(R.id.place_list);
        initPlaceListView(list);

        this.buttonCancel = view.findViewById(R.id.button_cancel_search);
        this.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonCancelClicked();
            }
        });

        return view;
    }

    protected void onButtonCancelClicked() {
        cancelSearch();
    }

    private void cancelSearch() {
        // Emptying the text fires the text watcher, which calls searchPlaces with an empty string.
        // That shows every place and hides the keyboard.
        this.searchBar.setText("");
    }

    private void initPlaceListView(ListView list) {
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.places_list_item, R.id.place_title);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mapDisplayActivity != null) {
                    // display the place on the map
                    Place place = currentPlaces.get(position);
                    mapDisplayActivity.displayPlace(place);
                }
                // Clearing the search after a tap restores the full list for the next search.
                cancelSearch();
            }
        });
    }

    private void initSearchBar(EditText searchBar) {
        searchBar.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Do nothing
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Do nothing
                }

                // Filtering happens on every edit, so typing or deleting characters updates the
                // list immediately.
                public void afterTextChanged(Editable s) {
                    String searchString = s.toString();
                    searchPlaces(searchString);
                }
            });

        searchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is consumed, and it just hides the keyboard because the
                // watcher has already filtered. Other actions return false and keep their default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
                }
            });
    }

    private void searchPlaces(String searchString) {
        final String normalizedSearch;
        final Criteria<Place> searchCriteria;
        if (searchString == null) {
            normalizedSearch = null;
        } else {
            // Lower-cased and trimmed before matching. For example, "  Park " becomes "park",
            // which matches the title "Central Park".
            normalizedSearch = searchString.toLowerCase().trim();
        }

        // The emptiness test uses the raw text. A search of only spaces trims to "", which every
        // non-null title contains, so all places show and the keyboard stays open.
        if (searchString != null && !searchString.isEmpty()) {
            searchCriteria = new Criteria<Place>() {

                @Override
                public boolean matches(Place candidate) {
                    boolean matched = false;
                    if (candidate != null) {
                        String title = candidate.getTitle();
                        if (title != null) {
                            if (title.toLowerCase().contains(normalizedSearch)) {
                                matched = true;
                            }
                        }
                    }
                    return matched;
                }
            };
        } else {
            searchCriteria = null;
        }

        // Always filters the full sorted list, not the current results, so deleting characters
        // widens the results again. Before onAppDataLoad runs, places is empty and nothing is
        // shown.
        setPlaceListData(places, searchCriteria);

        // The keyboard is hidden only when the search has been cleared.
        if (searchCriteria == null) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        final Activity activity = getActivity();
        final InputMethodManager inputMethodManager = 
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity parent = getActivity();
        if(parent instanceof MapDisplayActivity) {
            mapDisplayActivity = (MapDisplayActivity)parent;
            mapDisplayActivity.loadData(this);
        }
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Missing arguments or a missing ordering give null, which means ascending title order.
        MapButtonConfig.Ordering ordering = (getArguments() == null) ? null :
            (MapButtonConfig.Ordering) getArguments().getSerializable(EXTRA_ORDERING);

        // A missing ordering sorts ascending. Otherwise, the ordering decides the direction.
        boolean ascending = (ordering == null || ordering.isAscending());

        Comparator<Place> comparator;
        // Only DRAG_N_DROP sorts by weight. Every other ordering, including none, sorts by title.
        if (ordering == null || ordering != MapButtonConfig.Ordering.DRAG_N_DROP) {
            // order by title
            comparator = new Place.TitleComparator(ascending);
        } else {
            // order by weight
            comparator = new Place.WeightComparator(ascending);
        }

        // Replaces the initial empty list. Later searches filter this sorted list.
        this.places = appData.getPlaces(true);

        //Sort places
        Collections.sort(this.places, comparator);

        //set current places in list
        setPlaceListData(places, null);
    }

    /**
     * Both collections are cleared first so they stay index-aligned. With a null criteria, every
     * place is added.
     */
    private void setPlaceListData(List<Place> placeList, Criteria<Place> criteria) {
        adapter.clear();
        currentPlaces.clear();
        // Iterates the given list, and criteria null adds every place.
        for (Place eachPlace: placeList) {
            if (criteria == null) {
                adapter.add(eachPlace.getTitle());
                currentPlaces.add(eachPlace);                
            } else {
                if (criteria.matches(eachPlace)) {
                    adapter.add(eachPlace.getTitle());
                    currentPlaces.add(eachPlace);
                }
            }
        }
    }
}
