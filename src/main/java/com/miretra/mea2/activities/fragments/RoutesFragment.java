/*
 * Lists route titles beside a map and shows the chosen routes on it. When the host is a
 * MapDisplayActivity, onActivityCreated asks it to load data, and onAppDataLoad fills the list.
 * When there is more than one route, the list begins with a display-all entry and the routes are
 * sorted by title. A tap needs network access. Without it, a toast is shown and nothing is sent to
 * the map.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Route;
import com.miretra.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RoutesFragment extends Fragment implements AppState.OnAppDataLoadedListener {

    private ArrayAdapter<String> adapter;
    private MapDisplayActivity mapDisplayActivity;
    /**
     * Null until onAppDataLoad runs.
     */
    private List<Route> routes;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView)inflater.inflate(R.layout.fragment_routes, null);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.routes_list_item , R.id.route_title);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The network check comes first. Without a connection, only the no-internet toast
            	// is shown.
            	if(NetworkUtils.isNetworkAvailable(getActivity())) {
	                if (mapDisplayActivity != null) {
	                    // Position 0 shows every route. With exactly one route there is no
	                    // display-all row, but row 0 then shows that single route, which gives the
	                    // same result.
	                    if (position == 0) { // Display all routes
	                        mapDisplayActivity.displayRoutes(routes);
	                    } else { // Display specific route
	                        List<Route> clickedRoute = new ArrayList<Route>(1);
	                        // The display-all row shifts the positions by one. For example, with 3
	                        // routes, tapping position 2 shows routes.get(1).
	                        clickedRoute.add(routes.get(position - 1));
	                        mapDisplayActivity.displayRoutes(clickedRoute);
	                    }
	                }
            	} else {
            		Toast.makeText(getActivity(), R.string.message_no_internet, Toast.LENGTH_SHORT).show();
            	}
            }
        });
        return list;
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
        this.routes = appData.getRoutes();
        adapter.clear();
        // The display-all row and the sort are both applied only when there are more than one
        // route. A single route is listed on its own.
        if(this.routes.size() > 1) { // When there is more than one route we add an extra option to display all routes
            adapter.add(getString(R.string.message_routes_display_all));
            Collections.sort(this.routes, new Comparator<Route>() {
                public int compare(Route lhs, Route rhs) {
                    // Titles are compared case-insensitively, and Locale.US keeps the lower-casing
                    // independent of the device locale. For example, "bay" sorts before "Coast".
                    return lhs.getTitle().toLowerCase(Locale.US).compareTo(rhs.getTitle().toLowerCase(Locale.US));
                }
            });
        }
        for(Route eachRoute : this.routes) {
            adapter.add(eachRoute.getTitle());
        }
        // The titles were added above with add, which already notifies the list. This call
        // refreshes it once more after the whole batch.
        adapter.notifyDataSetChanged();
    }

}
