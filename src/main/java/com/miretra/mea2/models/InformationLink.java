package com.miretra.mea2.models;

import java.net.URL;

/**
 * An information item that opens a web address.
 */
public interface InformationLink extends InformationItem {

	URL getURL();
}
