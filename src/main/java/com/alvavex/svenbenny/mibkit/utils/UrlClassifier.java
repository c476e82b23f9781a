package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;

import de.greenrobot.event.EventBus;

/**
 * Sorts the links of areas and web blocks: the ones the app handles itself, web links and PDF links.
 */
public class UrlClassifier
{
    /**
     * Path types: 6 an http link, 7 an https link, 12 a link with the "pdf" scheme (the PDF itself
     * is named by the area's link URL), 0 anything else.
     */
    public static int getPathType(Uri uri)
    {
        String scheme = uri.getScheme();
        // Schemes match regardless of case here. A link without a scheme gives 0.
        if ("http".equalsIgnoreCase(scheme))
            return 6;
        if ("https".equalsIgnoreCase(scheme))
            return 7;
        if ("pdf".equalsIgnoreCase(scheme))
            return 12;
        return 0;
    }

    /**
     * Handles an "internal://" link by posting an InternalLinkEvent with the destination after the
     * "//", as WhiteLabelActivity does for an incoming intent.
     * @return true if the link was handled here
     */
    public static boolean handleUri(Uri uri, Context context)
    {
        // This match is case-sensitive, unlike getPathType.
        if (!"internal".equals(uri.getScheme()))
            return false;
        InternalLinkEvent linkEvent = new InternalLinkEvent();
        linkEvent.mDestination = uri.getSchemeSpecificPart().substring(2);
        EventBus.getDefault().post(linkEvent);
        return true;
    }
}
