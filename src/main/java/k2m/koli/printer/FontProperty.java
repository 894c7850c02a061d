package k2m.koli.printer;

import android.graphics.Typeface;

/**
 * Font of the text PrintGraphics draws: typeface (null for the default), size in pixels and
 * effects.
 */
public class FontProperty {
    public Typeface sFace;
    public int iSize;
    public boolean bBold;
    public boolean bItalic;
    public boolean bUnderLine;
    public boolean bStrikeout;
}
