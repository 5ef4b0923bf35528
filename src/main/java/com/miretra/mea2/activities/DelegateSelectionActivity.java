/*
 * Lists the delegate pages that carry the festival's auth tag and have an email recipient, and
 * returns the one the user confirms to the calling activity. As in the login screen, the list is
 * built only after AppState delivers AppData through onAppDataLoad. Tapping a page opens a yes/no
 * dialog, and only "yes" finishes with RESULT_OK plus the page id and email; "no" or
 * back-dismissal keep the list open.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.FilteredPageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class DelegateSelectionActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
	
	/** Intent out extra variable: Long with value being a page id */
	public static final String EXTRA_PAGE_ID = "page_id";
	
	/** Intent out extra variable: String with value being an email address */
	public static final String EXTRA_PAGE_EMAIL = "page_email";
	
	/**
	 * Created in onAppDataLoad; the click listener reads items from it by position.
	 */
	private FilteredPageListAdapter pageListAdapter;
	/**
	 * Holds the open confirmation dialog so onDestroy can dismiss it.
	 */
	private AlertDialog dialog;
	
	private AppState appState;
	private Festival festival;
	private AppData appData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_selection);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Kept as a field because the list adapter also receives it.
		appState = new AppState(this);
		appState.loadData(this);
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {
		this.appData = appData;
		
		festival = appData.getFestival();
		
    	String selfChoiceMessage = festival.getAuthSelfChoiceMessage();
    	if( selfChoiceMessage != null && ! selfChoiceMessage.isEmpty() ) {
	    	TextView tv = (TextView) findViewById(R.id.self_choice_text);
	    	tv.setText(selfChoiceMessage);
    	}
    	
		// White and dark grey are passed as the item colours; the remaining options are left null,
		// false or 0.
		PageListItemProvider pageListItemProvider = new PageListItemProvider(this, 
				getLayoutInflater(), Color.WHITE, Color.DKGRAY,
				null, false, null, 
				null, 0);
		
		List<Page> pages = getDelegatePagesWithEmail();
		
		// The pages are shown in alphabetical order, as the ordering argument selects.
		pageListAdapter = new FilteredPageListAdapter(
				pageListItemProvider, 
				pages, 
				null, 
				PageListButtonConfig.Ordering.ALPHABETICAL,
				appState, 
				null, 
				true);
		
		ListView lv = (ListView) findViewById(R.id.page_list);
		lv.setAdapter(pageListAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item comes from the adapter rather than the pages list, so the position is
				// resolved against what the adapter actually shows.
				Object item = pageListAdapter.getItem(position);
				onPageListItemClicked(item);
			}
			
		});
	}

    protected void onPageListItemClicked(Object item) {
    	// Positions whose item is not a Page are ignored.
    	if( item instanceof Page ) {
    		Page page = (Page) item;
    		showSelectionConfirmationDialog(page);
    	}
    }
	
    private void showSelectionConfirmationDialog(final Page page) {
    	String selfConfirmMessage = festival.getAuthSelfChoiceConfirmMessage();
    	if( selfConfirmMessage == null || selfConfirmMessage.isEmpty() ) {
    		selfConfirmMessage = getString(R.string.delegate_default_self_confirm_message);
    	}
		// The page title heads the dialog, and the festival's confirm message falls back to the
		// built-in string when empty.
		dialog =
		new AlertDialog.Builder(this)
			.setTitle(page.getTitle() )
			.setMessage( selfConfirmMessage )
			.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface,
						int which) {
					onPageSelectionConfirmed(page);
				}
			})
			.setNegativeButton( R.string.no, null )
			.setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
    }
    
    /**
     * Returns both the page id and its email; the email is non-empty because the list only admits
     * such pages.
     */
    protected void onPageSelectionConfirmed(Page page) {
		Bundle data = new Bundle();
    	data.putLong(EXTRA_PAGE_ID, page.getId());
    	data.putString(EXTRA_PAGE_EMAIL, page.getEmailRecipient());
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(RESULT_OK, intent);
		finish();
	}
    
    private List<Page> getDelegatePagesWithEmail() {
		// Unlike login, a tag id of 0 admits no page here, giving an empty list.
		final long delegateTag = appData.getFestival().getAuthPageTagId();
		List<Page> pages = appData.findPages(new Criteria<Page>() {
			@Override
			public boolean matches(Page item) {
				if( delegateTag != 0 && item.hasTag(delegateTag) ) {
					String email = item.getEmailRecipient();
					// Pages with a null or empty email recipient are left out, since nothing could
					// be sent to them.
					if( email != null && ! email.isEmpty() ) {
						return true;
					}
				}
				return false;
			}
		});
		return pages;
	}

	private void dismissDialog() {
		if( dialog != null ) {
			dialog.dismiss();
			dialog = null;
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value;
	    switch (item.getItemId()) {
	    // Leaving through the home button sets no result, so the caller sees RESULT_CANCELED.
	    case android.R.id.home:
			finish();
			value = true;
	        break;
	        
	    default:
	    	value = super.onOptionsItemSelected(item);
	    }
	    return value;
	}
}
