/*
 * Checked exception that can carry either a message or the Apache HttpResponse that caused it.
 */
package com.miretra.mea2.models;

import org.apache.http.HttpResponse;

public class HttpNotAuthorizedException extends Exception {
	private static final long serialVersionUID = -6430786956058480511L;
	private HttpResponse response;
	
	public HttpNotAuthorizedException() {
		super();
	}
	
	public HttpNotAuthorizedException(String e) {
		super(e);
	}
	
	public HttpNotAuthorizedException(HttpResponse response) {
		this.response = response;
	}
	
	/**
	 * Null unless the exception was built with the HttpResponse constructor.
	 */
	public HttpResponse getResponse() {
		return this.response;
	}
}
