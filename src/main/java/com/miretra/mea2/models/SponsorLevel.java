package com.miretra.mea2.models;

/**
 * A sponsorship level that sponsors belong to.
 */
public interface SponsorLevel {

	long getId();
}
