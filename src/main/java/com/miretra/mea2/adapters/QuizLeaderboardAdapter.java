package com.miretra.mea2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.GsonLeaderboardItem;
import com.miretra.mea2.models.GsonQuizResult;
import com.miretra.mea2.models.LeaderboardItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Custom adapter to show list items for the quiz leaderboard.
 */
public class QuizLeaderboardAdapter extends BaseAdapter {

   /**
    * Holds at most maxItems entries from the given list, plus the current result if one is given.
    * It is sorted with the highest score first.
    */
   private final List<LeaderboardItem> leaderboard = new ArrayList<LeaderboardItem>();

   /** Cached inflater used to inflate row views. */
   private LayoutInflater inflater;

   /**
    * Rows are matched to this item by reference, so only this instance is highlighted, even if
    * another entry has the same name and score.
    */
   private GsonLeaderboardItem currentResultItem;

   /**
    * Create a new quiz leaderboard adapter to display the given leaderboard, with the given
    * GsonQuizResult highlighted in it.
    *
    * @param parent the parent activity calling this method; used to obtain system services
    * @param resultList the leaderboard to display
    * @param currentResult the highlighted result in the leaderboard
    * @param maxItems the maximum number of leaderboard items to show
    */
   public QuizLeaderboardAdapter(Activity parent, List<LeaderboardItem> resultList, GsonQuizResult currentResult, int maxItems) {
      super();

      // Add the maximum number of leaderboard items.
      if (resultList != null) {
         // The count is capped at the list size, e.g. maxItems 10 with 4 results adds 4. A maxItems
         // of 0 or less adds none.
         for (int i = 0; i < Math.min(maxItems, resultList.size()); i++) {
            leaderboard.add(resultList.get(i));
         }
      }

      // Add the current result to the leaderboard.
      if (currentResult != null) {
         currentResultItem = new GsonLeaderboardItem(currentResult.getPlayerName(), currentResult.getTotalScore());
         // This is added after the cap, so the adapter can hold maxItems + 1 rows.
         leaderboard.add(currentResultItem);
      }

      // Sort the leaderboard by score.
      // Passing false flips the comparator's sign so higher scores come first. Collections.sort is
      // stable, so the current result, added last, ranks after existing entries with an equal
      // score.
      Collections.sort(leaderboard, new LeaderboardItemComparator().setAscending(false));

      // Obtain a view inflater for inflating views.
      inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   @Override
   public int getCount() {
      return leaderboard.size();
   }

   @Override
   public Object getItem(int position) {
      return leaderboard.get(position);
   }

   @Override
   public long getItemId(int position) {
      // Every row reports the same id, 0.
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      // If we are not given a row-view, create one.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.quiz_leaderboard_item, null);
      }

      // Get the associated LeaderboardItem for this row.
      LeaderboardItem row = (LeaderboardItem)getItem(position);

      // Set the text color and text style; highlight the current result.
      int resourceColor = row == currentResultItem ? R.color.quiz_leaderboard_list_item_highlighted : R.color.quiz_leaderboard_list_item_normal;
      int color = parent.getResources().getColor(resourceColor);
      int style = (row == currentResultItem) ? Typeface.BOLD_ITALIC : Typeface.BOLD;

      // Update the name text view with the appropriate information, styles and color.
      TextView name = (TextView) convertView.findViewById(R.id.quiz_leaderboard_item_name);
      name.setText(row.getName());
      name.setTextColor(color);
      // Colour and style are set on every bind because a recycled row may have shown the
      // highlighted result before.
      name.setTypeface(name.getTypeface(), style);

      // Update the score text view with the appropriate information, styles and color.
      TextView score = (TextView) convertView.findViewById(R.id.quiz_leaderboard_item_score);
      score.setText(Integer.toString(row.getScore()));
      score.setTextColor(color);
      score.setTypeface(score.getTypeface(), style);

      // Return this view.
      return convertView;
   }

   /**
    * Orders by score, with null sorting below any item. Multiplying by ascending reverses the
    * order.
    */
   private static class LeaderboardItemComparator implements Comparator<LeaderboardItem> {

      private int ascending = 1;

      @Override
      public int compare(LeaderboardItem lhs, LeaderboardItem rhs) {
         // _compare only returns -1, 0 or 1, so multiplying by -1 cannot overflow.
         return _compare(lhs, rhs) * ascending;
      }

      private int _compare(LeaderboardItem lhs, LeaderboardItem rhs) {
         int result = 0;
         if (lhs != rhs) {
            if (lhs == null) {
               result = -1;
            } else if (rhs == null) {
               result = 1;
            } else {
               if (lhs.getScore() > rhs.getScore()) {
                  result = 1;
               } else if (lhs.getScore() < rhs.getScore()) {
                  result = -1;
               }
            }
         }
         return result;
      }

      /**
       * Returns this comparator so it can be passed straight to Collections.sort.
       */
      public Comparator<LeaderboardItem> setAscending(boolean ascending) {
         this.ascending = ascending ? 1 : -1;
         return this;
      }
   }

}
