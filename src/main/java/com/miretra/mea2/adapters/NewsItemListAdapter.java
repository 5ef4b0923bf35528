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
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.models.NewsItem;

import java.util.List;

/**
 * Adapter used to dynamically change the content of list items representing news items.
 */
public class NewsItemListAdapter extends ArrayAdapter<NewsItem> {

   /** Cached inflater used to inflate row views. */
   private LayoutInflater inflater;

   /** Title of the news screen, passed on to the news item screen. */
   private String title;

   public NewsItemListAdapter(Activity parentActivity, List<NewsItem> newsItems, String title) {
      super(parentActivity, R.layout.newsitem_list_item, R.id.page_title, newsItems);

      inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.title = title;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {

      // If we were not passed a view, inflate one.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.newsitem_list_item, null);
      }

      // Obtains the news item object for this position in the list.
      NewsItem newsItem = getItem(position);

      // Update the view.
      convertView.setTag(newsItem);

      // Set the content of the news item title.
      TextView titleView = (TextView) convertView.findViewById(R.id.page_title);
      titleView.setText(newsItem.getTitle());

      // Add an OnClickListener that opens the corresponding news item activity.
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(getContext(), NewsItemActivity.class);
            intent.putExtra("title", title);
            intent.putExtra(NewsItemActivity.EXTRA_NEWS_ITEM, getItem(position));
            getContext().startActivity(intent);
         }
      });

      return convertView;
   }
}
