/*
 * Contract for a list adapter whose backing rows can be replaced by a fresh list.
 */
package com.miretra.mea2.activities.fragments;

import java.util.List;

public interface IUpdatableListAdapter<T> {

	void update(List<T> newData);

}
