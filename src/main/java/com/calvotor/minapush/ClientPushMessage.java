/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.calvotor.minapush;

public class ClientPushMessage {
}
