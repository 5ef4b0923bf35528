/*
 * Contract for turning a feed into a list of RssMessage items.
 */
package com.miretra.mea2.rss;

import java.util.List;

public interface FeedParser {

    public abstract List<RssMessage> parse();
}
