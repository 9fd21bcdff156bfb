/*
 * Picks a language-specific font resource and code-point ranges, then reads per-font metrics from
 * a stream into parallel static arrays indexed by font number. selectFont sets the ranges and
 * fontFile and reports whether the path changed. readFonts calls it first, then fills the glyph
 * and metric tables, copying each font's settings into the slots after it when its span marks
 * variants. Actual drawing uses the platform's small proportional Font, and stringWidth measures
 * with Main.fonts[0]. All state is static and shared by every caller.
 */
import javax.microedition.lcdui.Font;

public final class Font2 {
    /**
     * Defaults are Latin A to Z (65 to 90) and a to z (97 to 122), and selectFont overwrites all
     * four.
     */
    private static int baseStart = 65;
    private static int baseEnd = 90;
    private static int lowerStart = 97;
    private static int lowerEnd = 122;
    
    public static boolean selectFont() {
        // Lowercasing the code lets "EL" and "el" take the same branch.
        String lang = GameMain.langCodes[GameMain.langIndex].toLowerCase();
        String path;
        if (lang.equals("el")) {
            path = "/font__el";
            // Greek capitals Alpha to Omega and their lowercase forms, as Unicode code points. The
            // Russian branch does the same for the Cyrillic capital and lowercase alphabets.
            baseStart = 913;
            baseEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (lang.equals("ru")) {
            path = "/font__ru";
            baseStart = 1040;
            baseEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            path = "/font";
            baseStart = 65;
            baseEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }
        // Each range is end minus start, so it is the offset of the last letter: Latin gives 25
        // for 26 letters, and Russian gives 31.
        upperRange = baseEnd - baseStart;
        lowerRange = lowerEnd - lowerStart;
        // fontFile starts null and path is never null, so the first call always reports a change.
        boolean changed = !path.equals(fontFile);
        // On a change, the glyph slots are nulled in place and the array keeps its length.
        if (changed && glyphs != null && glyphs.length > 0) {
            for (int k = glyphs.length - 1; k >= 0; --k) {
                glyphs[k] = null;
            }
        }
        fontFile = path;
        return changed;
    }
    
    private static Image2[] glyphs;
    private static byte[] glyphSpans;
    private static int fontCount;

    public static void prepare() {
        // Clears only up to fontCount, and does nothing while glyphs is null, which is the case
        // once readFonts has finished.
        for (int i = 0; glyphs != null && i < fontCount; ++i) {
            glyphs[i] = null;
        }
    }

    /**
     * Stream layout: short font count; glyph blocks; two UTF strings and a length-prefixed byte
     * table; a discarded short; a second discarded short; then for each span block a UTF string of
     * extra characters, a short tag count and that many tag-value pairs.
     */
    public static void readFonts(DataInput dataInput) {
        selectFont();
           fontCount = dataInput.readShort();
            glyphs = new Image2[fontCount];
            glyphSpans = new byte[fontCount];
            // i advances by the span readGlyphs left at slot i. A span of 3 at slot 0 makes the
            // next read start at slot 3.
            for (int i = 0; i < fontCount; i += glyphSpans[i]) {
                ArrayUtil.readGlyphs(dataInput, glyphs, glyphSpans, i, -1);
            }
            baseDiacritics = dataInput.readUTF();
            baseLetters = dataInput.readUTF();
            baseDecodes = new byte[dataInput.readShort()];
            if (baseDecodes.length > 0) {
                dataInput.readFully(baseDecodes);
            }
            // The three base tables are meant to match index for index. A mismatch is only logged,
            // and reading continues.
            if (baseDiacritics.length() != baseLetters.length() || baseLetters.length() != baseDecodes.length) {
                Main.log("ASSERT: nesouhlasi pocty zakladu sady - baseDiacriticts:" + baseDiacritics
                          .length() + " baseLetters:" + baseLetters.length() + " baseDecodes:" + baseDecodes.length);
            }
            // Read and discarded to keep the stream aligned.
            dataInput.readShort();
            Main.log("Pocet fontu:" + fontCount);
            extraChars = new String[fontCount];
            fontWidths = new byte[fontCount];
            fontCellWidths = new byte[fontCount];
            fontLeads = new byte[fontCount];
            fontTrails = new byte[fontCount];
            fontExtras = new byte[fontCount];
            upperLetter = new boolean[fontCount];
            boldFlags = new boolean[fontCount];
            letterData = new byte[fontCount][];
        fontSpacing = new byte[fontCount];
        fontAscents = new byte[fontCount];
            dataInput.readShort();
            for (int i = 0; i < fontCount; ++i) {
                // Span of this font, used after its tags to copy its settings into the following
                // variant slots.
                int dup = glyphSpans[i];
                extraChars[i] = dataInput.readUTF();
                upperLetter[i] = false;
                letterData[i] = null;
                fontSpacing[i] = 0;
                int blocksCnt = dataInput.readShort();
                while (--blocksCnt >= 0) {
                    switch (dataInput.readByte()) {
                    case 0: {
                        upperLetter[i] = dataInput.readBoolean();
                        break;
                    }
                    case 1: {
                        short len = dataInput.readShort();
                        Main.log("letters:" + len);
                        letterData[i] = new byte[len];
                        if (len > 0) {
                            dataInput.readFully(letterData[i]);
                        }
                        // Width is letter bytes 3 plus 4, so tag 1 needs at least five bytes. A
                        // later tag 4 for the same font overrides it.
                        fontWidths[i] = (byte) (letterData[i][3] + letterData[i][4]);
                        break;
                    }
                    case 2: {
                        fontSpacing[i] = dataInput.readByte();
                        break;
                    }
                    case 3: {
                        fontExtras[i] = dataInput.readByte();
                        break;
                    }
                    case 4: {
                        fontWidths[i] = dataInput.readByte();
                        break;
                    }
                    case 5: {
                        fontLeads[i] = dataInput.readByte();
                        break;
                    }
                    case 6: {
                        fontTrails[i] = dataInput.readByte();
                        break;
                    }
                    case 7: {
                        boldFlags[i] = (dataInput.readByte() != 0);
                        break;
                    }
                    case 8: {
                        fontAscents[i] = dataInput.readByte();
                        break;
                    }
                    }
                }
                // Without a positive tag 8, the ascent falls back to letter byte 2, which needs
                // tag 1 to have been read for this font.
                if (fontAscents[i] <= 0) {
                    fontAscents[i] = letterData[i][2];
                }
                Main.log("font:" + i + " extra znaky:" + extraChars[i] + " fontW:" + fontCellWidths[i] + " upperL:" + upperLetter[i]);
                // With a span of 3 at font i, slots i+1 and i+2 receive the same metrics and share
                // the same letterData array. i ends at i+2, so the outer ++i skips the variants
                // and the stream holds one entry per block.
                while (dup > 1) {
                    Main.log("Vytvariam variantu fontu:" + dup);
                    int n = i + 1;
                    extraChars[n] = extraChars[i];
                    fontWidths[n] = fontWidths[i];
                    fontCellWidths[n] = fontCellWidths[i];
                    upperLetter[n] = upperLetter[i];
                    letterData[n] = letterData[i];
                    fontSpacing[n] = fontSpacing[i];
                    fontAscents[n] = fontAscents[i];
                    fontLeads[n] = fontLeads[i];
                    fontTrails[n] = fontTrails[i];
                    fontExtras[n] = fontExtras[i];
                    boldFlags[n] = boldFlags[i];
                    ++i;
                    --dup;
                }
            }

          // Only the glyph array is dropped; the metric tables stay loaded.
          glyphs = null;
    }
    /**
     * Static initializers run in textual order after the range defaults, so both ranges start at
     * 25 until selectFont recomputes them.
     */
    private static int upperRange = baseEnd - baseStart;
    private static int lowerRange = lowerEnd - lowerStart;
    private static String baseDiacritics;
    private static String baseLetters;
    private static byte[] baseDecodes;
    private static String[] extraChars;
    private static byte[] fontWidths;
    private static byte[] fontCellWidths;
    private static byte[] fontLeads;
    private static byte[] fontTrails;
    private static byte[] fontExtras;
    private static byte[][] letterData;
    private static boolean[] upperLetter;
    private static boolean[] boldFlags;
    private static byte[] fontAscents;
    private static byte[] fontSpacing;
    /**
     * Path last chosen by selectFont; null before the first call.
     */
    public static String fontFile;
    
   

    /**
     * Colour codes 1, 7 and 8 pick fixed RGB values, and any other code keeps the white. The font
     * is always small proportional, and x, y and anchor follow Graphics.drawString.
     */
    public static void drawString(int color, String text, int x, int y, int anchor) {
    	 Graphics2 g = Main.getGraphics2();
         
         // Set white color and font before drawing
         g.setColor(16777215);
         g.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         if (color==1) {
        	 g.graphics.setColor(0xffff33);
		}else if (color==8) {
			g.graphics.setColor(0xc4a605);
		}
         else if (color==7) {
        	 g.graphics.setColor(0x07f845);
		}
         
          
         g.graphics.drawString(text,x,y,anchor);
    }
   

    /**
     * Each character counts as the width of one fixed character in Main.fonts[0], so the result is
     * length times that width, and an empty string gives 0.
     */
    public static int stringWidth(String text) {
        int width = 0;
        int i = 0;
        int length = text.length();
        for (; i < length; ++i) {
            width += Main.fonts[0].charWidth('\u6211');
        }
        return width;
    }
    /**
     * The type argument has no effect. The result is the height of the same small proportional
     * font that drawString uses.
     */
    public static final int getHeight(int type) {
    	return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }
}
