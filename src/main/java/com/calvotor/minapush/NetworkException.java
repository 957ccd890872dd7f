/*
 * Checked exception for network failures. The two constructors that take a Response use its
 * message field as the exception message and keep the Response in networkResponse; the other
 * constructors leave it null.
 */
package com.calvotor.minapush;

public class NetworkException extends Exception {

	public Response networkResponse;
	public NetworkException() {
		this.networkResponse = null;
	}

	public NetworkException(String message) {
		super(message);
		this.networkResponse = null;
	}

	public NetworkException(Throwable cause) {
		super(cause);
		this.networkResponse = null;
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
		this.networkResponse = null;
	}

	/**
	 * res must not be null, because res.message is read before anything is stored.
	 */
	public NetworkException(Response res,Throwable cause) {
		super(res.message,cause);
		this.networkResponse = res;
	}
	
	public NetworkException(Response res) {
		super(res.message);
		this.networkResponse = res;
	}

}
