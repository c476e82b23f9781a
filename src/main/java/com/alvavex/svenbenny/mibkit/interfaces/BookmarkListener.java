package com.alvavex.svenbenny.mibkit.interfaces;

/**
 * Keeps bookmarks of issues (verticalID null) and of their verticals.
 */
public interface BookmarkListener
{
    /**
     * A bookmark is named by the pair issueID and verticalID; removeBookmark and isBookmarked take
     * the same pair.
     */
    void addBookmark(String issueID, String verticalID, String favoriteName, int verticalNumber, int favoriteType, boolean isLocalAsset);

    void removeBookmark(String issueID, String verticalID);

    boolean isBookmarked(String issueID, String verticalID);
}
