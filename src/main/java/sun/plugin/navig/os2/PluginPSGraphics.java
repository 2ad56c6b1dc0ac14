package sun.plugin.navig.os2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintGraphics;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.text.AttributedCharacterIterator;

/**
  * This class is a cable that diverts drawing calls issued
  * to it into a PluginPSPrintStream, which accumulates them.
  */

class PluginPSGraphics extends Graphics implements PrintGraphics {
    /**
      * standard page sizes
      */
    public static Dimension Letter      = new Dimension(  612,   792 );
    public static Dimension Legal       = new Dimension(  612,  1008 );
    public static Dimension Executive   = new Dimension(  540,   720 );
    public static Dimension A4          = new Dimension(  595,   841 );

    /**
      * default font, dialog-12
      */
    private final Font defaultFont = new Font("Dialog", Font.PLAIN, 12);

    /**
      * output stream
      */
    PluginPSPrintStream stream;

    /**
      * page number
      */
    int pageNumber;

    /**
      * foreground color
      */
    Color foreground;

    /**
      * current font
      */
    Font font;

    /**
      * cliprect
      */
    Rectangle clipRect;

    /**
      * origin
      */
    int originX;
    int originY;

    /**
      * offset between origin and topleft
      */
    int adjustX;
    int adjustY;

    /**
      * current FontMetrics
      */
    FontMetrics curMetrics;

    /**
      * Drawing attributed text is not supported; only traces the call.
      */
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        // This should not be called...
        Plugin.trace("Called drawString?");
    }

    /**
      * Constructs a PS graphics.
      */
    public PluginPSGraphics(PluginPSPrintStream stream, int pageNumber) {
        this.stream = stream;
        this.pageNumber = pageNumber;
        // The adjustment depends on stream.paperDim, so the stream must be set before newAdjust
        // runs.
        newAdjust();
    }

    /**
      * Copy constructor
      */

    public PluginPSGraphics(PluginPSGraphics from) {
        // Field-by-field copy; clipRect is shared by reference with the source, which holds up
        // only because clip changes always assign a new Rectangle instead of mutating it.
        this.stream     = from.stream;
        this.pageNumber = from.pageNumber;
        this.foreground = from.foreground;
        this.font       = from.font;
        this.clipRect   = from.clipRect;
        this.originX    = from.originX;
        this.originY    = from.originY;
        this.adjustX    = from.adjustX;
        this.adjustY    = from.adjustY;
        // A copy of a constrained context keeps its enforced limit.
        this.enforcedClipRect = from.enforcedClipRect;
        this.curMetrics = from.curMetrics;
    }

    /**
      * Creates a copy of this graphics context.
      * @implements java.awt.Graphics::create
      */
    public Graphics create() {
        return new PluginPSGraphics(this);
    }

    /**
      * Disposes this graphic context.
      */
    public void dispose() {
        // we are a no-op here
    }

    /**
      * Recomputes adjustX/adjustY
      */
    private void newAdjust() {
        adjustX = originX;
        // PostScript's origin is bottom-left with y growing upward, so the vertical adjustment
        // flips the AWT origin against the paper height; on a 792-point Letter page with originY
        // 100, adjustY is 692.
        adjustY = stream.paperDim.height - originY;
    }

    /**
      * Returns current font.
      * @implements java.awt.Graphics::getFont
      */
    public Font getFont() {
        if (font == null) {
            setFont(defaultFont);
        }
        return font;
    }

    /**
      * Returns font metrics
      */
    public FontMetrics getFontMetrics(Font f) {
        if (f == null) {
            f = getFont();
        }
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    /**
      * sets a new font.
      * @implements java.awt.Graphics::setFont
      */
    public void setFont(Font f) {
        if (font != f) {
            font = f;
            curMetrics = null;
        }
    }

    /**
      * @implements java.awt.Graphics::getColor
      */
    public Color getColor() {
        return foreground;
    }

    /**
      * Sets a new color.
      * @implements java.awt.Graphics::setColor
      */
    public void setColor(Color c) {
        foreground = c;
    }

    /**
      * Moves origin by x,y
      * @implements java.awt.Graphics::translate
      */
    public void translate(int x, int y) {
        originX += x;
        originY += y;
        // The flipped adjustment must be recomputed whenever the origin moves, or later output
        // would be placed against the old origin.
        newAdjust();
    }

    /**
      * Sets paint mode.
      * @implements java.awt.Graphics::setPaintMode
      */
    public void setPaintMode() {
        // not implemented in PostScript
    }

    /**
      * Sets XOR mode.
      * @implements java.awt.Graphics::setXORMode
      */
    public void setXORMode(Color xor) {
        // not implemented in PostScript
    }

    /**
      * Gets clipping bounds.
      * @implements java.awt.Graphics::getClipBounds
      */
    public Rectangle getClipBounds() {
        // clipRect is kept in absolute coordinates, so the current origin is subtracted to report
        // it in user space; with origin (10,20) a stored clip at (15,25) reads back as (5,5).
        return (clipRect == null) ? null
            : new Rectangle(clipRect.x-originX, clipRect.y-originY,
                            clipRect.width, clipRect.height);
    }

    /**
      * Sets a clipping rectangle.
      * @implements java.awt.Graphics::clipRect
      */

    public synchronized void clipRect(int x, int y, int width, int height) {
        // Negative sizes are clamped to zero so the resulting clip is an empty rectangle rather
        // than an inverted one.
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        Rectangle newClip = new Rectangle(x + originX, y + originY, width, height);
        if (clipRect != null) {
            // clipRect can only shrink the clip: the new area is intersected with the existing
            // one; a null clip means unclipped, so the new rectangle is taken as is.
            newClip = newClip.intersection(clipRect);
        }

        clipRect = newClip;
    }

    /**
      * Sets a clipping rectangle.
      * @implements java.awt.Graphics::setClip
      */

    public synchronized void setClip(int x, int y, int width, int height) {
        if (width < 0) width = 0;
        if (height < 0) height = 0;

        // Unlike clipRect, setClip replaces the clip outright, which could enlarge it; the
        // enforced limit below is what bounds it.
        clipRect = new Rectangle(x + originX, y + originY, width, height);

        // Don't allow users to enlarge the clipping area that's been assigned by the parent
        // constrained environment.
        if (enforcedClipRect != null) {
            Rectangle limit = new Rectangle(enforcedClipRect);

            // enforcedClipRect is stored relative to the origin at the time it was captured, so it
            // is shifted by the current origin to match clipRect's absolute coordinates.
            limit.translate(originX, originY);
            clipRect = clipRect.intersection(limit);
        }
    }

    /**
      * Returns current clipping area (just a rectangle)
      * @implements java.awt.Graphics::getClip
      */
    public Shape getClip() {
        return getClipBounds();
    }

    /**
      * Sets a clipping area.
      * @implements java.awt.Graphics::setClip
      */
    public void setClip(Shape clip) {
        if (clip == null) {
            // A null shape clears the clip, down to the enforced limit of a constrained context.
            clipRect = null;
            if (enforcedClipRect != null)
                setClip(enforcedClipRect);
        } else if (clip instanceof Rectangle) {
            Rectangle r = (Rectangle) clip;
            setClip(r.x, r.y, r.width, r.height);
        } else {
            // Only rectangular clips can be represented, since the clip state is a single
            // Rectangle.
            throw new IllegalArgumentException("setClip(Shape) only supports Rectangle objects");
        }
    }

    /**
      * Fills a round rectangle.
      * @implements java.awt.Graphics::fillRoundRect
      */
    public void fillRoundRect(int x, int y, int w, int h, int arcw, int arch) {
        // Arc width and height are full diameters in AWT; the stream receives half of each as the
        // corner radii, as floats so odd sizes keep the half point.
        stream.sendRoundRect(this, x, y, w, h, (float)arcw/2, (float)arch/2, true);
    }

    /**
      * Draws a round rectangle.
      * @implements java.awt.Graphics::drawRoundRect
      */
    public void drawRoundRect(int x, int y, int w, int h, int arcw, int arch) {
        stream.sendRoundRect(this, x, y, w, h, (float)arcw/2, (float)arch/2, false);
    }

    /**
      * Draws an oval
      * @implements java.awt.Graphics::drawOval
      */
    public void drawOval(int x, int y, int w, int h) {
        drawArc(x, y, w, h, 0, 360);
    }

    /**
      * Fills an oval
      * @implements java.awt.Graphics::fillOval
      */
    public void fillOval(int x, int y, int w, int h) {
        fillArc(x, y, w, h, 0, 360);
    }

    /**
      * Draws an arc
      * @implements java.awt.Graphics::drawArc
      */
    public void drawArc(int x, int y, int w, int h, int begin, int len) {
        // Converts the bounding box to a centre and radii and the start plus extent to start and
        // end angles; a 100x50 box at (0,0) from 30 for 90 degrees becomes centre (50,25), radii
        // (50,25), angles 30 to 120. Integer division drops half a point on odd sizes.
        stream.sendArc(this, x+w/2, y+h/2, w/2, h/2, begin, begin + len, false);
    }

    /**
      * Fills an arc
      * @implements java.awt.Graphics::fillArc
      */
    public void fillArc(int x, int y, int w, int h, int begin, int len) {
        stream.sendArc(this, x+w/2, y+h/2, w/2, h/2, begin, begin + len, true);
    }

    /**
      * Draws a polygon
      * @implements java.awt.Graphics::drawPolygon
      */
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        stream.sendPolygon(this, xPoints, yPoints, nPoints, true, false);
    }

    /**
      * Draws a polyline
      * @implements java.awt.Graphics::drawPolyline
      */
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        stream.sendPolygon(this, xPoints, yPoints, nPoints, false, false);
    }

    /**
      * Fills a polygon
      * @implements java.awt.Graphics::fillPolygon
      */
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        stream.sendPolygon(this, xPoints, yPoints, nPoints, false, true);
    }

    /**
      * Block image transfer
      */
    private synchronized boolean blitImage(Image img,
                                           int x1, int y1,
                                           int x2, int y2,
                                           int srcx, int srcy,
                                           int srcx2, int srcy2,
                                           Color bgcolor,
                                           boolean scaleToFit) {
        // Shared path for all drawImage variants; scaleToFit means the whole image is grabbed and
        // its size is only known after grabbing.
        int t;

        // normalize first
        if (!scaleToFit) {
            // Source corners are put in ascending order, and the destination corners are swapped
            // along with them so a mirrored request keeps its mirroring in the destination.
            if (srcx2 < srcx) {
                t = x1;  x1 = x2;  x2 = t;
                t = srcx;  srcx = srcx2;  srcx2 = t;
            }
            if (srcy2 < srcy) {
                t = y1;  y1 = y2;  y2 = t;
                t = srcy;  srcy = srcy2;  srcy2 = t;
            }
        }

        boolean done = false;
        // In the scaleToFit callers the source corner is (-1,-1), giving a width and height of -1
        // from (0,0), which PixelGrabber takes as the full image size.
        PixelGrabber grabber = new PixelGrabber(img, srcx, srcy, srcx2 - srcx, srcy2 - srcy, false);
        try {
            while (!done) {
                // Waits in 5 second slices; on a timeout production is restarted and the wait
                // repeated, so this can block for as long as the image keeps loading.
                done = grabber.grabPixels(5000);
                // Check for error or abort status:
                if ((grabber.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    if (bgcolor != null) {
                        // On error or abort the destination is still painted with the background
                        // colour, if one was given, so the area is not left empty.
                        stream.fillRect(this, x1, y1, x2 - x1, y2 - y1, bgcolor);
                    }
                    // The failure is reported only through standard output and the false return
                    // value.
                    System.out.println("Image status: " + grabber.getStatus());
                    return false;
                }
                if (!done) {
                    img.getSource().startProduction(grabber);
                }
            }
        } catch (InterruptedException e) {
            if (bgcolor != null) {
                stream.fillRect(this, x1, y1, x2 - x1, y2 - y1, bgcolor);
            }
            return false;
        }

        // Send to PluginPSPrintStream
        Object pixels = grabber.getPixels();
        ColorModel cm = grabber.getColorModel();

        // For whole-image draws the source extent comes from the grabbed size, and a destination
        // with no positive extent, such as the unscaled calls where x2 equals x1, takes the
        // image's own size.
        if (scaleToFit) {
            // Image is scaled independently, receptor area must be made of original image
            srcx2 = srcx + grabber.getWidth();
            srcy2 = srcy + grabber.getHeight();
            if (x2 <= x1) {
                x2 = x1 + grabber.getWidth();
            }
            if (y2 <= y1) {
                y2 = y1 + grabber.getHeight();
            }
        }

        // PixelGrabber yields bytes only with an indexed colour model, which is why the cast to
        // IndexColorModel is paired with byte[]; otherwise the pixels are ints.
        if (pixels instanceof byte[]) {
            stream.sendPixels(this, (byte[]) pixels, (IndexColorModel) cm,
                              x1, y1, x2, y2, srcx, srcy, srcx2, srcy2, bgcolor);
        } else {
            stream.sendPixels(this, (int[]) pixels, cm,
                              x1, y1, x2, y2, srcx, srcy, srcx2, srcy2, bgcolor);
        }
        return true;
    }


    /**
      * Draws an image at x,y.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int x, int y,
                             ImageObserver observer) {
        return blitImage(img, x, y, x, y, 0, 0, -1, -1, null, true);
    }

    /**
      * Draws an image at x,y.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int x, int y,
                             Color c,
                             ImageObserver observer) {
        return blitImage(img, x, y, x, y, 0, 0, -1, -1, c, true);
    }

    /**
      * Draws an image at x,y, resized.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int x, int y,
                             int width, int height,
                             ImageObserver observer) {
        // Zero width or height draws nothing but counts as success.
        if (width == 0 || height == 0) {
            return true;
        }
        return blitImage(img, x, y, x + width, y + height, 0, 0, -1, -1, null, true);
    }

    /**
      * Draws an image at x,y, resized.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int x, int y,
                             int width, int height,
                             Color c,
                             ImageObserver observer) {
        if (width == 0 || height == 0) {
            return true;
        }
        return blitImage(img, x, y, x + width, y + height, 0, 0, -1, -1, c, true);
    }

    /**
      * Draws an image with clipping.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int dx1, int dy1,
                             int dx2, int dy2,
                             int sx1, int sy1,
                             int sx2, int sy2,
                             ImageObserver observer) {
        // An empty destination or source draws nothing and reports success.
        if (dx1 == dx2 || dy1 == dy2) {
            return true;
        }
        if (sx1 == sx2 || sy1 == sy2) {
            return true;
        }
        return blitImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, false);
    }

    /**
      * Draws an image with clipping.
      * @implements java.awt.Graphics::drawImage
      */
    public boolean drawImage(Image img,
                             int dx1, int dy1,
                             int dx2, int dy2,
                             int sx1, int sy1,
                             int sx2, int sy2,
                             Color c,
                             ImageObserver observer) {
        if (dx1 == dx2 || dy1 == dy2) {
            return true;
        }
        if (sx1 == sx2 || sy1 == sy2) {
            // With an empty source but a non-empty destination, only the background colour is
            // painted over the destination.
            stream.fillRect(this, dx1, dy1, dx2 - dx1, dy2 - dy1, c);
            return true;
        }
        return blitImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, c, false);
    }


    /**
      * Fills rectangle with the background color
      * @implements java.awt.Graphics::clearRect
      */
    public void clearRect(int x, int y, int width, int height) {
        // Clearing paints with the stream's paper colour, not with a separate background colour.
        stream.fillRect(this, x, y, width, height, stream.paperColor);
    }


    /**
      * Fills a rectangle
      * @implements java.awt.Graphics::fillRect
      */
    public void fillRect(int x, int y, int width, int height) {
        stream.sendRect(this, x, y, width, height, true);
    }

    /**
      * Draws a rectangle
      * @implements java.awt.Graphics::drawRect
      */
    public synchronized void drawRect(int x, int y, int width, int height) {
        stream.sendRect(this, x, y, width, height, false);
    }

    /**
      * Draws a string at x,y.
      * @implements java.awt.Graphics::drawString
      */
    public synchronized void drawString(String str, int x, int y) {
        stream.sendString(this, str, x, y);
    }

    /**
      * Draws an array of chars at x,y.
      * @implements java.awt.Graphics::drawChars
      */
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        drawString(new String(data, offset, length), x, y);
    }

    /**
      * Draws an array of bytes at x,y.
      * @implements java.awt.Graphics::drawBytes
      */
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        // Bytes are decoded with the platform default charset.
        drawString(new String(data, offset, length), x, y);
    }

    public synchronized void drawLine(int x1, int y1, int x2, int y2) {
        stream.sendLine(this, x1, y1, x2, y2);
    }

    /**
      * Copies a rectangle.
      * @implements java.awt.Graphics::copyArea
      */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        // not supported; only prints a stack trace
        (new Exception()).printStackTrace();
    }

    /**
      * @implements java.lang.Object::toString
      */
    public String toString() {
        return getClass().getName()
            + "[" + originX + "," + originY + "]";
    }

    /**
      * Returns the print job.
      */
    public PrintJob getPrintJob() {
        return stream.job;
    }

    private Rectangle enforcedClipRect = null;

    protected Graphics createConstrained(int x, int y, int width, int height) {
        PluginPSGraphics g = (PluginPSGraphics) create(x, y, width, height);

        // The clip in force when the constrained context is created is remembered relative to its
        // origin, so later setClip calls cannot grow past it.
        g.enforcedClipRect = g.getClipBounds();

        return g;
    }

}
