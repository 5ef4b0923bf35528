package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

/**
 * Tag read from JSON: "id", "name" and "description". Two tags of the same kind are equal when
 * their ids are, so tags built at different times can be compared and looked up in lists.
 */
public abstract class JsonTag extends AbstractJsonObject {

	protected JsonTag(JSONObject json, AppData appData) {
		super(json, appData);
	}

	public long getId() {
		return getLong("id");
	}

	public String getName() {
		return getString("name");
	}

	public String getDescription() {
		return getString("description");
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((JsonTag) o).getId() == getId();
	}

	@Override
	public int hashCode() {
		long id = getId();
		return (int) (id ^ (id >>> 32));
	}
}
