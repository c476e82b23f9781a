/*
 * An event with no fields; its type alone tells subscribers what happened.
 */
package com.alvavex.svenbenny.mibkit.events;

public class SingleTapEvent
{
}
