package com.miretra.mea2.models;

/**
 * An information item that shows its own HTML body.
 */
public interface InformationPage extends InformationItem {

	String getBody();
}
