package com.calvotor.minapush;

/**
 * A failed server reply as NetworkException carries it; message is the text shown for it.
 */
public class Response {

	public String message;

}
