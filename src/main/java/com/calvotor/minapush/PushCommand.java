/*
 * Empty class with no fields or methods.
 */
package com.calvotor.minapush;

public class PushCommand {

}
