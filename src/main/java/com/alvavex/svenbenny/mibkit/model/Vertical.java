package com.alvavex.svenbenny.mibkit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical as its vertical.xml describes it: the file it shares (or null), its share text (or
 * null) and its slides from top to bottom.
 */
public class Vertical
{
    /**
     * Already joined with the vertical's folder by VerticalParser, so this is not the attribute as
     * written.
     */
    private final String filePath;
    private final String text;
    private final List<Slide> slides = new ArrayList<>();

    public Vertical(String filePath, String text)
    {
        this.filePath = filePath;
        this.text = text;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getText()
    {
        return text;
    }

    public List<Slide> getSlides()
    {
        // Live list; the parser appends slides to it.
        return slides;
    }
}
