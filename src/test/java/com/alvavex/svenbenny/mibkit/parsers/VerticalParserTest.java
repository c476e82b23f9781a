/*
 * Drives MIBIssue.parse and VerticalParser.parse on small XML files written to a temporary folder.
 * For an issue, it checks each attribute, and the defaults when optional ones are absent. For a
 * vertical, it checks orientation filtering, scaling of sizes and frames, resolution of relative
 * paths, and the exception thrown when the file does not exist.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.graphics.Rect;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Vertical;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VerticalParserTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the XML as UTF-8 under the temporary root; commons-io creates any missing parent
     * folders, so a name such as "a/issue.xml" works. The full path is returned for the parsers.
     */
    private String write(String name, String xml) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeStringToFile(file, xml, "UTF-8");
        return file.getPath();
    }

    @Test
    public void readsIssueWithAndWithoutOptionalParts() throws Exception
    {
        write("a/issue.xml", "<issue id='7' title='T' subtitle='S' pageWidth='768' pageHeight='1024' navigation='LinksNoChrome' navigationLocked='true' bookmarks='true'>"
                + "<vertical id='v1' title='One'/><vertical id='v2' title='Two'/><toc><entry vertical='v2' title='Second'/></toc>"
                + "<playlist><track file='a.mp3'/></playlist><file path='verticals/v1/vertical.xml'/></issue>");
        // MIBIssue.parse takes the issue folder, not the file, and reads issue.xml from inside it.
        MIBIssue issue = MIBIssue.parse(tmp.getRoot() + "/a");
        // All nine values are packed into one string. The last two flags are true because the XML
        // has a toc element and a playlist element.
        assertEquals("7 T S 768x1024 LinksNoChrome true true true true", issue.getIssueId() + " " + issue.getTitle() + " " + issue.getSubtitle() + " "
                + issue.getPageWidth() + "x" + issue.getPageHeight() + " " + issue.getNavigationType() + " " + issue.isNavigationLocked() + " "
                + issue.hasBookmarks() + " " + issue.hasToc() + " " + issue.hasPlaylist());
        assertEquals("v2 Two", issue.getVerticals().get(1).getId() + " " + issue.getVerticals().get(1).getTitle());
        // A toc entry takes its id from its vertical attribute and its title from the entry
        // itself, "Second", not from the vertical's "Two".
        assertEquals("v2 Second", issue.getToc().get(0).getId() + " " + issue.getToc().get(0).getTitle());

        write("b/issue.xml", "<issue id='8' title='T' pageWidth='100' pageHeight='200'><vertical id='v' title='V'/></issue>");
        issue = MIBIssue.parse(tmp.getRoot() + "/b");
        // With subtitle, navigation, flags, toc and playlist all left out, the results are null,
        // "Standard" and four false values.
        assertEquals("null Standard false false false false", issue.getSubtitle() + " " + issue.getNavigationType() + " "
                + issue.isNavigationLocked() + " " + issue.hasBookmarks() + " " + issue.hasToc() + " " + issue.hasPlaylist());
        assertNull(issue.getToc());
    }

    @Test
    public void readsVerticalScaledForTheOrientation() throws Exception
    {
        String path = write("v/vertical.xml", "<vertical file='a.pdf' text='Read'>"
                + "<slide height='1000' transition='1' interpolator='2'><image src='p.png' x='10' y='20' width='100' height='200'/>"
                + "<area x='0' y='0' width='50' height='60' type='1' trigger='tap' highlightColor='#80FFFF00' href='https://a.org/b.pdf'/></slide>"
                + "<slide height='1000' orientation='landscape'/><slide height='800' orientation='portrait'/></vertical>");
        // Parses for portrait at scale 0.5, with the temporary root as base folder and issue id
        // "7".
        Vertical vertical = VerticalParser.parse(path, Configuration.ORIENTATION_PORTRAIT, false, 0.5f, tmp.getRoot().getPath(), "7");
        // The file attribute is resolved against the folder that holds vertical.xml, giving
        // v/a.pdf.
        assertEquals(new File(tmp.getRoot(), "v/a.pdf").getPath() + " Read", vertical.getFilePath() + " " + vertical.getText());
        // Of the three slides, the landscape one is dropped for a portrait device; the unmarked
        // one and the portrait one remain.
        assertEquals(2, vertical.getSlides().size());
        Slide slide = vertical.getSlides().get(0);
        // A height of 1000 times 0.5 gives 500; transition and interpolator codes are copied
        // without scaling.
        assertEquals("500 1 2", slide.getHeight() + " " + slide.getTransition().getTransitionType() + " " + slide.getTransition().getInterpolatorType());
        // The image box x=10, y=20, w=100, h=200 scaled by 0.5 gives left 5, top 10, right
        // 5+50=55, bottom 10+100=110.
        assertEquals(new Rect(5, 10, 55, 110), slide.getFrame(0));
        // The image src also resolves beside vertical.xml and becomes a file URI.
        assertEquals("file://" + tmp.getRoot() + "/v/p.png", ((ImageBlock) slide.getBlocks().get(0)).getUri().toString());
        ClickableAreaBlock area = (ClickableAreaBlock) slide.getBlocks().get(1);
        // The area's 50x60 size scales to 25x30, its href ending in .pdf yields a "pdf:" URI, and
        // the ARGB color #80FFFF00 parses to 0x80ffff00.
        assertEquals("pdf: https://a.org/b.pdf 25 30 0x80ffff00", area.getUri() + " " + area.getLinkUrl() + " " + area.getWidth() + " " + area.getHeight()
                + " 0x" + Integer.toHexString(area.getHighlightColor()));
        Slide portrait = vertical.getSlides().get(1);
        // The portrait slide's 800 scales to 400, and a slide with no transition attribute has a
        // null transition.
        assertEquals("400 null", portrait.getHeight() + " " + portrait.getTransition());

        // In landscape, with the flag true and scale 1, the single unmarked slide is not kept, and
        // the missing file and text attributes come back null.
        vertical = VerticalParser.parse(write("w/vertical.xml", "<vertical><slide height='10'/></vertical>"), Configuration.ORIENTATION_LANDSCAPE, true, 1, "", "7");
        assertEquals("null null 0", vertical.getFilePath() + " " + vertical.getText() + " " + vertical.getSlides().size());
        try
        {
            // A path that does not exist makes parse throw SAXException; fail() catches the case
            // where it returns normally.
            VerticalParser.parse(tmp.getRoot() + "/none.xml", 1, false, 1, "", "7");
            fail();
        }
        catch (SAXException expected)
        {
        }
    }
}
