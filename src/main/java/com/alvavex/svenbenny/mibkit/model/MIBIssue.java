/*
 * parse streams issue.xml with a pull parser and fills the fields from the start tags in document
 * order, ignoring end tags, text and nesting: the issue tag sets the scalar fields, each vertical
 * tag appends to verticals, a toc tag starts a fresh TOC list that later entry tags fill, and any
 * track tag marks a playlist. The getters then return that state as read.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue as its issue.xml describes it: ids and titles, the page size, the navigation, the
 * verticals in reading order, the optional TOC and playlist.
 */
public class MIBIssue
{
    public enum NavigationType
    {
        Standard, LinksNoChrome
    }

    /**
     * The folder handed to parse; ReaderFragment builds vertical paths under it.
     */
    private String basePath;
    private String issueId;
    private String title;
    private String subtitle;
    private int pageWidth;
    private int pageHeight;
    private NavigationType navigationType = NavigationType.Standard;
    private boolean navigationLocked;
    private boolean bookmarks;
    /**
     * Reading order is the order of vertical tags in the file; duplicate ids stay as separate
     * entries.
     */
    private final List<VerticalListElement> verticals = new ArrayList<>();
    private List<VerticalListElement> toc;
    /**
     * Set by any track tag; the tracks themselves are not kept here.
     */
    private boolean playlist;

    /**
     * Reads issueFolder/issue.xml. Absent attributes keep their defaults (no subtitle, Standard
     * navigation, unlocked, no bookmarks); the TOC is null without a toc element.
     */
    public static MIBIssue parse(String issueFolder) throws IOException, XmlPullParserException
    {
        MIBIssue issue = new MIBIssue();
        issue.basePath = issueFolder;
        try (InputStream in = new FileInputStream(new File(issueFolder, "issue.xml")))
        {
            XmlPullParser p = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            p.setInput(in, null);
            for (int type = p.next(); type != XmlPullParser.END_DOCUMENT; type = p.next())
            {
                if (type != XmlPullParser.START_TAG)
                    continue;
                switch (p.getName())
                {
                case "issue":
                    issue.issueId = p.getAttributeValue(null, "id");
                    issue.title = p.getAttributeValue(null, "title");
                    issue.subtitle = p.getAttributeValue(null, "subtitle");
                    // Both page sizes are required: a missing attribute makes parseInt throw
                    // NumberFormatException.
                    issue.pageWidth = Integer.parseInt(p.getAttributeValue(null, "pageWidth"));
                    issue.pageHeight = Integer.parseInt(p.getAttributeValue(null, "pageHeight"));
                    if (p.getAttributeValue(null, "navigation") != null)
                        issue.navigationType = NavigationType.valueOf(p.getAttributeValue(null, "navigation"));
                    // parseBoolean gives true only for "true", ignoring case; absent or other text
                    // gives false.
                    issue.navigationLocked = Boolean.parseBoolean(p.getAttributeValue(null, "navigationLocked"));
                    issue.bookmarks = Boolean.parseBoolean(p.getAttributeValue(null, "bookmarks"));
                    break;
                case "vertical":
                    issue.verticals.add(new VerticalListElement(p.getAttributeValue(null, "id"), p.getAttributeValue(null, "title")));
                    break;
                case "toc":
                    // A second toc tag starts a new list, dropping entries read before it.
                    issue.toc = new ArrayList<>();
                    break;
                case "entry":
                    // Needs a toc tag earlier in the file, since toc is null until one is read.
                    issue.toc.add(new VerticalListElement(p.getAttributeValue(null, "vertical"), p.getAttributeValue(null, "title")));
                    break;
                case "track":
                    issue.playlist = true;
                    break;
                }
            }
        }
        return issue;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public String getIssueId()
    {
        return issueId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    public NavigationType getNavigationType()
    {
        return navigationType;
    }

    public boolean isNavigationLocked()
    {
        return navigationLocked;
    }

    public boolean hasBookmarks()
    {
        return bookmarks;
    }

    public List<VerticalListElement> getVerticals()
    {
        // The live list, not a copy.
        return verticals;
    }

    /**
     * The TOC entries (vertical id and entry title), or null when the issue has no TOC.
     */
    public List<VerticalListElement> getToc()
    {
        return toc;
    }

    public boolean hasToc()
    {
        // An empty toc element counts as no TOC.
        return toc != null && !toc.isEmpty();
    }

    public boolean hasPlaylist()
    {
        return playlist;
    }
}
