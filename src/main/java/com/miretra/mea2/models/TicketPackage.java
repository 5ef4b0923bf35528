package com.miretra.mea2.models;

/**
 * A ticket package that events can be sold in.
 */
public interface TicketPackage {

	long getId();
}
