/*
 * Gson-mapped user: a numeric id, a key string, the ids of its festivals, its roles and its name.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GsonUser {
	
	@SerializedName("id")
	private long id;
	
	@SerializedName("key")
	private String key;
	
	@SerializedName("festivalIds")
	private long[] festivalIds;
	
	@SerializedName("roles")
	private List<Role> roles;

	@SerializedName("name")
	private PersonName name;
	
	public enum Role {
		@SerializedName("admin")
		ADMIN,
		@SerializedName("mea-admin")
		MEA_ADMIN
	}
	
	public long getId() {
		return this.id;
	}
	
	public List<Role> getRoles() {
		return this.roles;
	}
	
	public String getKey() {
		return this.key;
	}
	
	/**
	 * Returns the array itself, not a copy.
	 */
	public long[] getFestivalIds() {
		return this.festivalIds;
	}
	
	public PersonName getName() {
		return this.name;
	}
}
