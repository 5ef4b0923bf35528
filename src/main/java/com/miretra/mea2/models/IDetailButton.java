/*
 * Describes a configurable button: where it sits (Position), what it does (Function), its title
 * and its weight, and makes buttons comparable. Each enum constant carries its CMS string twice,
 * as a Gson @SerializedName and as a field, so a value maps to the same constant whether Gson or
 * fromCmsJsonKey parses it. Each Function also carries the drawable resource used as its icon.
 */
package com.miretra.mea2.models;

import com.miretra.mea.app.R;
import com.google.gson.annotations.SerializedName;

public interface IDetailButton extends Comparable<IDetailButton> {

    public enum Position {
        @SerializedName("top left") TOP_LEFT("top left"),
        @SerializedName("top right") TOP_RIGHT("top right"),
        @SerializedName("bottom left") BOTTOM_LEFT("bottom left"),
        @SerializedName("bottom right") BOTTOM_RIGHT("bottom right"),
        @SerializedName("bottom inline") BOTTOM_INLINE("bottom inline");

        private String cmsJsonKey;

        private Position(String cmsJsonKey) {
            this.cmsJsonKey = cmsJsonKey;
        }

        /**
         * Package-private, unlike the key getter in Function, so only this package can read the
         * key.
         */
        String getPositionJsonKey() {
            return this.cmsJsonKey;
        }

        /**
         * A case-sensitive linear scan; null or any unmatched string, for example "Top Left",
         * gives null.
         */
        public static Position fromCmsJsonKey(String value) {
            Position res = null;
            if (null != value) {
                for (Position pos : Position.values()) {
                    if (value.equals(pos.cmsJsonKey)) {
                        res = pos;
                        break;
                    }
                }
            }

            return res;
        }

    }

    public enum Function {
        UNKNOWN("unknown", 0),
        @SerializedName("link") LINK("link", R.drawable.internet_monitor),
        @SerializedName("map") MAP("map", R.drawable.map_icon),
        @SerializedName("notes") NOTES("notes", R.drawable.notes_color),
        @SerializedName("photo") PHOTO("photo", R.drawable.camera_icon),
        @SerializedName("favorite") FAVORITE("favorite",  R.drawable.button_star_white),
        @SerializedName("free") FREE("free", R.drawable.free_icon),
        @SerializedName("chat") CHAT("chat", R.drawable.chat_grey),
        @SerializedName("facebook share") FACEBOOK_SHARE("facebook share", R.drawable.facebook),
        @SerializedName("twitter share") TWITTER_SHARE("twitter share", R.drawable.share_white),
        @SerializedName("email contact") EMAIL_US("email contact", R.drawable.email_icon),
        @SerializedName("ticket website") TICKET_WEBSITE("ticket website", R.drawable.tickets_icon),
        @SerializedName("ticket phone") TICKET_PHONE("ticket phone", R.drawable.phone_icon),
        /**
         * Icon 0 is not a valid resource id, so no drawable is bound to this function.
         */
        @SerializedName("checkin attendee") CHECKIN_ATTENDEE("checkin attendee", 0),
        @SerializedName("associated pages") ASSOCIATED_PAGES("associated pages", R.drawable.calendar_w_arrow),
        @SerializedName("associated events") ASSOCIATED_EVENTS("associated events", R.drawable.calendar_w_arrow);

        private String cmsJsonKey;
        private int iconResourceId;

        private Function(String functionJsonKey, int iconResourceId) {
            this.cmsJsonKey = functionJsonKey;
            this.iconResourceId = iconResourceId;
        }

        public String getFunctionJsonKey() {
            return this.cmsJsonKey;
        }

        public int getIconResourceId() {
            return this.iconResourceId;
        }

        /**
         * Unlike Position.fromCmsJsonKey, this never returns null: null or an unknown string such
         * as "share" gives UNKNOWN, and "unknown" also matches UNKNOWN.
         */
        public static Function fromCmsJsonKey(String value) {
            Function res = UNKNOWN;
            if (null != value) {
                for (Function func : Function.values()) {
                    if (value.equals(func.cmsJsonKey)) {
                        res = func;
                        break;
                    }
                }
            }

            return res;
        }
    }

    String getTitle();
    Position getPosition();    
    Function getFunction();
    int getWeight();

}
