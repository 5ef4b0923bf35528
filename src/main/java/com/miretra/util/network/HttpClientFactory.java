package com.miretra.util.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients the app talks to its servers with.
 */
public class HttpClientFactory {

	private static final int CONNECTION_TIMEOUT = 15000; // 15 sec
	private static final int SOCKET_TIMEOUT = 30000; // 30 sec

	/**
	 * @return a new client that gives up on a connection after 15 s and on a silent socket after
	 *         30 s
	 */
	public static HttpClient getClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
