package com.alvavex.svenbenny.mibkit.model;

/**
 * A vertical as issue.xml lists it (or a TOC entry pointing at one): its id, which names its
 * folder under verticals/, and its title.
 */
public class VerticalListElement
{
    /**
     * Names the vertical's folder under verticals/; a TOC entry carries the same id.
     */
    private final String id;
    private final String title;

    public VerticalListElement(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }
}
