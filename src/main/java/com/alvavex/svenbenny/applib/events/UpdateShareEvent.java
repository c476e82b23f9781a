/*
 * Posted when the page in view settles, to refresh sharing.
 */
package com.alvavex.svenbenny.applib.events;

public class UpdateShareEvent
{
}
