/*
 * Shows each page as one row holding its title and its body rendered from HTML, reusing a recycled
 * row view when the list offers one.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Page;

import java.util.List;

/**
 * Shows each page whole, its title above its body, one after the other.
 */
public class MergedPagesListAdapter extends ArrayAdapter<Page> {

   private final LayoutInflater inflater;

   public MergedPagesListAdapter(Activity parentActivity, List<Page> pages) {
      super(parentActivity, R.layout.merged_pages_list_item, R.id.page_title, pages);
      inflater = parentActivity.getLayoutInflater();
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.merged_pages_list_item, null);
      }

      Page page = getItem(position);
      ((TextView) convertView.findViewById(R.id.page_title)).setText(page.getTitle());
      String body = page.getBody();
      ((TextView) convertView.findViewById(R.id.page_body)).setText(body != null ? Html.fromHtml(body) : "");

      return convertView;
   }
}
