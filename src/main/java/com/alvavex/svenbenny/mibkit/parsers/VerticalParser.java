/*
 * Reads one vertical.xml with a pull parser in a single forward pass, turning the vertical element
 * into a Vertical, each slide element kept for the current orientation into a Slide, and each
 * recognised element after it into a block with its frame on that slide. parse opens the file and
 * builds an instance that holds the XML parser, the file's folder, the scale and the issue id.
 * read walks the start tags, block builds a block for a tag name, and value, number, px and uri
 * read the current element's attributes. The current slide is the only state carried between
 * elements: a block joins whichever kept slide started last, since nesting is never checked.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;
import android.webkit.URLUtil;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.model.Vertical;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a vertical.xml into a Vertical.
 */
public class VerticalParser
{
    /**
     * Positioned at the current start tag by read; value and the helpers built on it read that
     * element's attributes.
     */
    private final XmlPullParser parser;
    /**
     * Folder holding vertical.xml, against which relative file, src and panorama image paths are
     * resolved.
     */
    private final File dir;
    /**
     * Multiplier for every px attribute, e.g. x="100" at scale 1.5 gives 150.
     */
    private final float scale;
    /**
     * Stamped onto every area block.
     */
    private final String issueId;

    private VerticalParser(XmlPullParser parser, File dir, float scale, String issueId)
    {
        this.parser = parser;
        this.dir = dir;
        this.scale = scale;
        this.issueId = issueId;
    }

    /**
     * Reads the vertical at xmlPath. Positions and sizes are multiplied by scale; paths are taken
     * in the vertical's folder, links with a scheme as they are (a web PDF link becomes a "pdf:"
     * area with the link as its link URL). A slide with an orientation attribute ("portrait" or
     * "landscape") is read only in that orientation (a Configuration.ORIENTATION_ value); a slide
     * without a transition attribute has no TransitionSpec. With headerOnly only the vertical's
     * file and text are read. An unreadable file is reported as a SAXException.
     */
    public static Vertical parse(String xmlPath, int orientation, boolean headerOnly, float scale, String basePath, String issueId) throws SAXException
    {
        // The stream is closed whether read returns or throws.
        try (InputStream in = new FileInputStream(xmlPath))
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the document itself.
            parser.setInput(in, null);
            return new VerticalParser(parser, new File(xmlPath).getParentFile(), scale, issueId).read(orientation, headerOnly);
        }
        catch (IOException | XmlPullParserException e)
        {
            // IO and parse failures both surface as SAXException, the only checked exception
            // callers see.
            throw new SAXException(e);
        }
    }

    private Vertical read(int orientation, boolean headerOnly) throws IOException, XmlPullParserException
    {
        // Stays null until a vertical element is seen, so a file without one returns null.
        Vertical vertical = null;
        Slide slide = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
        {
            // End tags, text and other events are skipped; only start tags drive the parse.
            if (type != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals("vertical"))
            {
                // Resolved against the folder, e.g. file="share.pdf" becomes dir/share.pdf.
                String file = value("file");
                vertical = new Vertical(file == null ? null : new File(dir, file).getPath(), value("text"));
            }
            else if (name.equals("slide"))
            {
                String only = value("orientation");
                // Reset before the test so blocks after a skipped slide are dropped instead of
                // landing on the previous kept slide.
                slide = null;
                // E.g. landscape with orientation="portrait" skips the slide; no attribute keeps
                // it in both. headerOnly skips every slide but still reads to the end.
                if (!headerOnly && (only == null || only.equals(orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait")))
                {
                    // The transition attribute's presence decides; an absent interpolator reads as
                    // 0.
                    TransitionSpec transition = value("transition") == null ? null
                            : new TransitionSpec((int) number("transition"), (int) number("interpolator"));
                    slide = new Slide(px("height"), transition);
                    vertical.getSlides().add(slide);
                }
            }
            else if (slide != null)
            {
                // Unrecognised element names give null and are ignored.
                AbstractBlockItem block = block(name);
                if (block != null)
                {
                    // Each value is scaled and truncated separately, e.g. x=10, width=20 at scale
                    // 2 gives left 20, right 60.
                    int x = px("x");
                    int y = px("y");
                    slide.addBlock(block, new Rect(x, y, x + px("width"), y + px("height")));
                }
            }
        }
        return vertical;
    }

    private AbstractBlockItem block(String name)
    {
        switch (name)
        {
        case "image":
            ImageBlock image = new ImageBlock();
            image.setUri(uri(value("src")));
            return image;
        case "area":
            ClickableAreaBlock area = new ClickableAreaBlock();
            String href = value("href");
            area.setUri(URLUtil.isNetworkUrl(href) && href.endsWith(".pdf") ? Uri.parse("pdf:") : uri(href));
            area.setLinkUrl(href);
            area.setType(ClickableAreaBlock.parseType(value("type")));
            area.setTrigger(ClickableAreaBlock.parseTrigger(value("trigger")));
            area.setAllowExternalBrowser(Boolean.parseBoolean(value("allowExternal")));
            // Set only when present, so the area otherwise keeps its own default.
            if (value("highlightColor") != null)
                area.setHighlightColor(Color.parseColor(value("highlightColor")));
            area.setLabel(value("label"));
            area.setIssue(issueId);
            // The area carries its scaled position and size itself, besides the frame read builds.
            area.setX(px("x"));
            area.setY(px("y"));
            area.setWidth(px("width"));
            area.setHeight(px("height"));
            return area;
        case "html":
            HtmlBlock html = new HtmlBlock();
            html.setUri(uri(value("src")));
            html.setWideViewport(Boolean.parseBoolean(value("wideViewport")));
            html.setBackgroundMode((int) number("background"));
            html.setTouchPassThrough(Boolean.parseBoolean(value("passThrough")));
            return html;
        case "media":
            MediaBlock media = new MediaBlock();
            media.setUri(uri(value("src")));
            media.setWidth(px("width"));
            media.setHeight(px("height"));
            media.setMediaType((int) number("mediaType"));
            media.setHideMediaAtEnd(Boolean.parseBoolean(value("hideAtEnd")));
            media.setRepeatMediaAtEnd(Boolean.parseBoolean(value("repeat")));
            return media;
        case "panorama":
            PanoramaBlock panorama = new PanoramaBlock();
            List<String> images = new ArrayList<>();
            // Comma-separated and trimmed, order kept: "a.jpg, b.jpg" gives dir/a.jpg then
            // dir/b.jpg.
            for (String face : value("images").split(","))
                images.add(new File(dir, face.trim()).getPath());
            panorama.setImagePaths(images);
            // Field-of-view values stay floats and are not scaled.
            panorama.setInitFov(number("initFov"));
            panorama.setMinFov(number("minFov"));
            panorama.setMaxFov(number("maxFov"));
            panorama.setRotateX((int) number("rotateX"));
            panorama.setRotateY((int) number("rotateY"));
            panorama.setUpLimit((int) number("upLimit"));
            panorama.setDownLimit((int) number("downLimit"));
            panorama.setLeftLimit((int) number("leftLimit"));
            panorama.setRightLimit((int) number("rightLimit"));
            panorama.setUseGyro(Boolean.parseBoolean(value("gyro")));
            return panorama;
        }
        return null;
    }

    private String value(String name)
    {
        // No namespace; null when the element lacks the attribute.
        return parser.getAttributeValue(null, name);
    }

    private Uri uri(String path)
    {
        // A path with a scheme such as http: is parsed as it is; otherwise it becomes a file Uri
        // under the folder, e.g. "img/a.png" gives dir/img/a.png.
        return Uri.parse(path).getScheme() != null ? Uri.parse(path) : Uri.fromFile(new File(dir, path));
    }

    /**
     * An absent attribute reads as 0.
     */
    private float number(String name)
    {
        // A non-numeric value throws NumberFormatException, which parse does not wrap.
        return value(name) == null ? 0 : Float.parseFloat(value(name));
    }

    private int px(String name)
    {
        // Truncates toward zero after scaling, e.g. 3 at scale 1.5 gives 4.5 and so 4.
        return (int) (number(name) * scale);
    }
}
