package com.alvavex.svenbenny.mibkit.utils;

/**
 * The size of an issue's pages in issue units (issue.xml's pageWidth and pageHeight).
 */
public class IssueSize
{
    public final int width;
    public final int height;

    /**
     * Both must be nonzero for calculateScale to give a finite scale.
     */
    public IssueSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
