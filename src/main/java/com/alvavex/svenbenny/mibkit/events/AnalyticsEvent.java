/*
 * Plain event data for analytics: a description, a screen tag and a parameter map that starts
 * empty.
 */
package com.alvavex.svenbenny.mibkit.events;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent
{
    public String mEventDescription;
    public String mScreenTag;
    public Map<String, String> mParameters = new HashMap<>();
}
