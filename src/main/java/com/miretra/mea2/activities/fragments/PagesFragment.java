/*
 * Lists pages and opens a page's detail screen when one is tapped. Screen title, colours and chat
 * type come from the fragment arguments, which are read in onActivityCreated, and are forwarded as
 * intent extras. An optional listener is told when the fragment starts. The ListView reference
 * lives from onActivityCreated to onDestroyView, so hosts can use isListLoaded and the position
 * methods to save and restore the scroll position.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

public class PagesFragment extends ListFragment {

	public static final String ARG_SCREEN_TITLE = "screenTitle";
	public static final String ARG_CHAT_TYPE = "ChatType";
	/**
	 * The key string does not follow the constant's name, so callers must use this constant rather
	 * than a literal.
	 */
	public static final String ARG_BACKGROUND_COLOR = "backgroundTitle";
	public static final String ARG_TEXT_COLOR = "textColor";
	
	private ListView listView;
	private PagesFragmentListener listener;
	
	// Arguments
	private PageListButtonConfig.ChatType chatType;
	private String screenTitle;
	/**
	 * Bundle.getInt yields 0 when a key is absent, so missing colour arguments become 0. With no
	 * arguments at all, the fields also keep 0.
	 */
	private int backgroundColor;
	private int textColor;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setEmptyText(getActivity().getText(R.string.message_page_list_empty));
		this.listView = getListView();
		
		// Read arguments
		Bundle args = getArguments();
		// Without arguments, chatType and screenTitle stay null and are forwarded as null extras.
		if(args != null) {
			chatType = PageListButtonConfig.ChatType.fromStringValue(
					args.getString(ARG_CHAT_TYPE));
			screenTitle = args.getString(ARG_SCREEN_TITLE);
			backgroundColor = args.getInt(ARG_BACKGROUND_COLOR);
			textColor = args.getInt(ARG_TEXT_COLOR);			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(listener != null) {
			listener.onStart();	
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that isListLoaded reports false once the view has been torn down.
		listView = null;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Object item = getListAdapter().getItem(position);
		// Rows that are not Page objects are ignored on tap.
		if(item instanceof Page) {
			Page page = (Page) item;
			
			Intent intent = new Intent(getActivity(), PageDetailsActivity.class);
			intent.putExtra("title", screenTitle);
			intent.putExtra("backgroundColor", backgroundColor);
			intent.putExtra("textColor", textColor);
			intent.putExtra("pageId", page.getId());
			intent.putExtra(
					"chatType", 
					(chatType != null ? chatType.toString() : null));
			startActivity(intent);
		}
	}
	
	public void setPagesFragmentListener(PagesFragmentListener listener) {
		this.listener = listener;
	}
	
	public boolean isListLoaded() {
		return(listView != null);
	}
	
	public int getListPosition(int defaultPosition) {
		// Falls back to the caller's value when no view exists. For example, getListPosition(5)
		// returns 5 after onDestroyView.
		return isListLoaded() ? listView.getFirstVisiblePosition() : defaultPosition;
	}
	
	public void setListPosition(int position) {
		// Requires a loaded list. Check isListLoaded first, because listView is null before
		// onActivityCreated and after onDestroyView.
		listView.setSelection(position);
	}
	
	public static interface PagesFragmentListener {
		public void onStart();
	}
}
