package com.miretra.mea2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DelegateMessagesService;

/**
 * Builds and fills list rows and section headers for pages. The row's chat icon depends on the
 * chat type, the checked-in tag and the checked-in user's page id. A favourite star is shown only
 * when favourites are supported.
 */
public class PageListItemProvider implements ListItemProvider<Page> {

   private final LayoutInflater inflater;

   private final Integer headerTextColor;

   private final Integer headerBackgroundColor;

   private final PageListButtonConfig.ChatType chatType;

   private final boolean supportsFavorites;

   private final PageTag checkedInTag;

   private final AppState appState;

   private DelegateMessagesService service;

   /**
    * This is compared with each row's page id when the row is bound. The setter does not redraw
    * rows, so a new value shows only on rows bound afterwards.
    */
   private long checkedInUserPageId;


   public PageListItemProvider(Context context, LayoutInflater inflater, Integer headerTextColor, Integer headerBackgroundColor, PageListButtonConfig.ChatType chatType, boolean supportsFavorites, PageTag checkedInTag, DelegateMessagesService service, long checkedInUserPageId) {
      this.inflater = inflater;
      this.headerTextColor = headerTextColor;
      this.headerBackgroundColor = headerBackgroundColor;
      this.chatType = chatType;
      this.supportsFavorites = supportsFavorites;
      this.checkedInTag = checkedInTag;
      this.service = service;
      this.checkedInUserPageId = checkedInUserPageId;
      // Supplies the user whose favourite pages are read on bind and toggled on click.
      this.appState = new AppState(context);
   }

   public void setMessageService(DelegateMessagesService service) {
      this.service = service;
   }

   public void setCheckedInUserPageId(long checkedInUserPageId) {
      this.checkedInUserPageId = checkedInUserPageId;
   }

   @Override
   public View createItemView(ViewGroup parent) {
      return inflater.inflate(R.layout.pagelist_list_item, null);
   }

   @Override
   public View createHeaderView(ViewGroup parent) {
      return inflater.inflate(R.layout.section_list_header, null);
   }

   @Override
   public void updateItemView(ViewGroup parent, final View convertView, final Page page) {
      // The star's click handler reads the page back from this tag, not from the page passed in
      // here. Recycled rows therefore act on the page they currently show.
      convertView.setTag(page);

      ImageView chatImage = (ImageView) convertView.findViewById(R.id.pagelist_chat_balloon);

      if (chatType == PageListButtonConfig.ChatType.DELEGATES) {

         /*
         * Show a chat-balloon icon next to the page-name:
         * - grey with check if the page is the checked-in user's page
         * - green if the page has the checked-in tag
         * - green with red dot if the page has the checked-in tag and has unread user messages
         * - grey if the page does not have the checked-in tag
         */
         chatImage.setVisibility(View.VISIBLE);

         // This is checked before the tag, so the checked-in user's own page gets the check icon
         // even if it carries the checked-in tag.
         if (page.getId() == checkedInUserPageId) {
            chatImage.setImageResource(R.drawable.grey_check_gr_chat_no_sq);
         } else if (checkedInTag != null) {
            if (page.hasTag(checkedInTag.getId())) {
               // The red dot needs a set and running service; in every other case a tagged page
               // gets the plain green icon.
               if (service != null && service.isRunning() && service.hasUnreadUserMessages(page.getId())) {
                  chatImage.setImageResource(R.drawable.green_chat_w_red_dot_no_sq);
               } else {
                  chatImage.setImageResource(R.drawable.green_chat_beside_name);
               }
            } else {
               chatImage.setImageResource(R.drawable.grey_chat_beside_name);
            }
         } else {
            // Without a checked-in tag no page has it, so every other page is grey.
            chatImage.setImageResource(R.drawable.grey_chat_beside_name);
         }

      } else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {

         /*
         * Show a chat-balloon icon next to the page-name:
         * - grey with check if the page is the checked-in user's page
         * - green with red dot if the page's room has unread messages
         * - green otherwise
         */
         chatImage.setVisibility(View.VISIBLE);

         if (page.getId() == checkedInUserPageId) {
            chatImage.setImageResource(R.drawable.grey_check_gr_chat_no_sq);
         } else {
            // Rooms are keyed by the page id as a decimal string, e.g. id 42 gives "42".
            if (service != null && service.isRunning() && service.hasUnreadRoomMessages(Long.toString(page.getId()))) {
               chatImage.setImageResource(R.drawable.green_chat_w_red_dot_no_sq);
            } else {
               chatImage.setImageResource(R.drawable.green_chat_beside_name);
            }
         }

      } else {

         chatImage.setVisibility(View.GONE);

      }

      TextView pageTitle = (TextView) convertView.findViewById(R.id.page_title);
      pageTitle.setText(page.getTitle());

      // Put the page teaser in the "blurb" view box.
      String teaser = page.getTeaser();
      TextView teaserBox = (TextView) convertView.findViewById(R.id.page_teaser);
      // A null or empty teaser hides the box. The text is cleared so a recycled row cannot keep
      // another page's teaser.
      if (teaser != null && !teaser.isEmpty()) {
         teaserBox.setText(teaser);
         teaserBox.setVisibility(View.VISIBLE);
      } else {
         teaserBox.setText("");
         teaserBox.setVisibility(View.GONE);
      }

      // Show a "favourite" star on the item, if appropriate.
      final ImageView favStar = (ImageView) convertView.findViewById(R.id.pagelist_favourite_star);
      if (supportsFavorites) {
         // Favourite state is read again on every bind, so reused rows match the user's current
         // favourites.
         boolean isFavourite = appState.getUser().isFavouritePage(page);

         // Update the star and the background the first time.
         updateFavouriteStar(favStar, isFavourite);
         updateBackground(convertView, isFavourite);

         // Add a click handler to this favourite star.
         favStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Toggle favourite status.
               View pageItem = (View) v.getParent();
               Page p = (Page) pageItem.getTag();
               boolean isFav = appState.getUser().toggleFavouritePage(p);

               // Update the star, and the background.
               updateFavouriteStar((ImageView) v, isFav);
               updateBackground(pageItem, isFav);
            }
         });
      } else {
         favStar.setVisibility(View.GONE);
      }
   }

   /**
    * Update which star we display.
    */
   private void updateFavouriteStar(ImageView favStar, boolean isFavourite) {
      if (isFavourite) {
         favStar.setImageResource(R.drawable.button_star_yellow);
      } else {
         favStar.setImageResource(R.drawable.button_star_white);
      }
   }

   /**
    * Update the background according to the favourite status.
    */
   private void updateBackground(View pageItem, boolean isFavourite) {
      if (isFavourite) {
         pageItem.setBackgroundResource(R.drawable.background_event_selected);
      } else {
         pageItem.setBackgroundResource(R.drawable.background_event);
      }
   }

   @Override
   public void updateHeaderView(ViewGroup parent, View headerView, HeaderData<Page> headerData) {

      // Headers other than PageListTitleHeader get an empty title.
      String title = "";
      if (headerData instanceof PageListTitleHeader) {
         title = ((PageListTitleHeader) headerData).getHeaderTitle();
      }

      TextView headerText = (TextView) headerView.findViewById(R.id.header_text);
      headerText.setText(title);

      // A null colour leaves the colour from the header layout in place.
      if (headerTextColor != null) {
         headerText.setTextColor(headerTextColor);
      }

      if (headerBackgroundColor != null) {
         headerView.setBackgroundColor(headerBackgroundColor);
      }

   }

}
