/*
 * An event with no fields; its type alone is the whole message.
 */
package com.alvavex.svenbenny.mibkit.events;

public class LongPressEvent
{
}
