/*
 * Lists four feed parser kinds: SAX, DOM, Android SAX, XML pull.
 */
package com.miretra.mea2.rss;

public enum ParserType {

    SAX, DOM, ANDROID_SAX, XML_PULL
}
