package com.miretra.mea2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.models.Sponsor;

import java.util.List;

/**
 * Adapter used to dynamically change the content of list items representing sponsors.
 */
public class SponsorListAdapter extends ArrayAdapter<Sponsor> {

   /** Cached inflater used to inflate row views. */
   private LayoutInflater inflater;

   public SponsorListAdapter(Activity parentActivity, List<Sponsor> sponsors) {
      // getView is overridden and inflates newsitem_list_item. The layout and id given here matter
      // only to ArrayAdapter code that is not overridden, such as its drop-down view.
      super(parentActivity, R.layout.pagelist_list_item, R.id.page_title, sponsors);

      inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {

      // If we were not passed a view, inflate one.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.newsitem_list_item, null);
      }

      // Obtains the sponsor object for this position in the list.
      Sponsor sponsor = getItem(position);

      // Update the view.
      convertView.setTag(sponsor);

      // Set the content of the page title.
      TextView title = (TextView) convertView.findViewById(R.id.page_title);
      title.setText(sponsor.getTitle());

      // Add an OnClickListener that opens the corresponding sponsor activity.
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Sponsor sponsor = getItem(position);
            Intent intent = new Intent(getContext(), SponsorActivity.class);
            // The extra key must match the one the receiving activity reads.
            intent.putExtra("sponsorId", sponsor.getId());
            getContext().startActivity(intent);
         }
      });

      return convertView;
   }
}
