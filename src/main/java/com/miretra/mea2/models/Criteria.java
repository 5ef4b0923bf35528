package com.miretra.mea2.models;

/**
 * A test that the finders of AppData apply to each candidate.
 */
public interface Criteria<T> {

	boolean matches(T candidate);
}
