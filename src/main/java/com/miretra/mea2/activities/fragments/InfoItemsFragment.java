/*
 * Shows the app's information items as a weight-sorted list of titles and opens a detail screen
 * when one is tapped. onCreateView inflates the list and asks a new AppState to load data, and the
 * loaded AppData comes back through onAppDataLoad, which sorts the items and attaches the adapter.
 * The adapter binds each row's title and click handler. A tap builds an intent for
 * InfoItemActivity carrying the title plus a URL or a page body, and bumps a statistics counter
 * for that item. The fragment is registered as an AppState listener only between onStart and
 * onStop.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.InfoItemActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.InformationLink;
import com.miretra.mea2.models.InformationPage;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InfoItemsFragment extends Fragment implements AppData.AppDataListener, 
														   AppState.OnAppDataLoadedListener {
	
	private TextView emptyMessage; // Message shown in event of no data items
	
	private ListView list;
	/**
	 * Created in onCreateView, so onStart and onStop rely on onCreateView having run first.
	 */
	private AppState appState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View fragmentLayout = inflater.inflate(R.layout.fragment_list, null);
		this.list = (ListView) fragmentLayout.findViewById(R.id.listView1);
		this.emptyMessage = (TextView) fragmentLayout.findViewById(R.id.empty_message);
		
		this.appState = new AppState(getActivity());
		// The fragment passes itself as the callback, so the list is filled in onAppDataLoad and
		// not here.
		appState.loadData(this);
		
		return fragmentLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		appState.addListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		appState.removeListener(this);
	}
	
	/**
	 * Data-change notifications arrive while started but leave the displayed list as it is.
	 */
	@Override
	public void onAppDataChanged(DataUpdateResult result) {
		// Do nothing
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {
		// Collections.sort below reorders this returned list in place.
		List<InformationItem> informationItems = appData.getInformationItems();
		
		// Sort the items by weight
		Collections.sort(informationItems, new Comparator<InformationItem>() {
			@Override
			public int compare(InformationItem lhs, InformationItem rhs) {
				// Ascending by weight, with equal weights comparing as 0. For example, weights 3,
				// 1, 2 end up in the order 1, 2, 3.
				return (lhs.getWeight() < rhs.getWeight() ? -1 :
						(lhs.getWeight() > rhs.getWeight() ? 1 : 0));
			}
		});
		
		// Set the retrieved information items as the underlying data
		InformationItemAdapter adapter = new InformationItemAdapter(
				getActivity().getApplicationContext(), 
				R.layout.info_list_item, informationItems);
		
		this.list.setAdapter(adapter);
		// When the adapter holds no items, the list is hidden and the empty-data message is shown
		// in its place.
		this.list.setEmptyView(this.emptyMessage);
	}
	
	/**
	 * An array adapter for InformationItems.
	 */
	private class InformationItemAdapter extends ArrayAdapter<InformationItem> {

		public InformationItemAdapter(Context context, int textViewResourceId,
				List<InformationItem> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// Rows are inflated only when there is no recycled view to reuse.
				convertView = TextView.inflate(getContext(), R.layout.info_list_item, null);
			}
			
			TextView itemText = (TextView) convertView.findViewById(R.id.text1);
			itemText.setText(getItem(position).getTitle());
			
			// The listener is replaced on every bind, so a recycled row opens the item at its
			// current position and not the one it first showed.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InformationItem informationItem = getItem(position);
					
					// Create the intent
					Intent intent = new Intent(getActivity(), InfoItemActivity.class);
					// The title is always sent. Items that are neither a link nor a page carry
					// only this extra.
					intent.putExtra(InfoItemActivity.INFO_ITEM_TITLE_KEY, informationItem.getTitle());
					
					// Set extras
					if(informationItem instanceof InformationLink) {
						InformationLink link = (InformationLink) informationItem;
						URL url = link.getURL();
						// A link without a URL sends no link extra and is not counted.
						if(url != null) {
							intent.putExtra(InfoItemActivity.INFO_ITEM_LINK_KEY, url.toString());
							
							appState.getStats().getCounter(Counter.Type.MORE_URL,
									informationItem.getId()).increment();
						}
					} else if(informationItem instanceof InformationPage) {
						InformationPage page = (InformationPage) informationItem;
						intent.putExtra(InfoItemActivity.INFO_ITEM_PAGE_KEY, page.getBody());
						
						//He pulsado el botón de una pagina de info
						
						appState.getStats().getCounter(Counter.Type.INFO_MORE, 
								informationItem.getId()).increment();
					}
					
					// Starts from the fragment, so the fragment must still be attached to an
					// activity when the row is tapped.
					startActivity(intent);
				}
			});
			
			return convertView;
		}
	}
}
