/*
 * Measures and paints one run of DOM text inside an inline layout. calcBreaks runs computeLayout
 * on first use, which reads the parent box's CSS, font metrics and the node's break offsets to
 * build cumulative pixel widths at each break and the total width. paintChunk, getCharacterIndex
 * and the selection drawing then map between those widths and character offsets. A negative break
 * offset or width carries a flag in its sign; consumers mostly use the magnitude, and paintChunk
 * also tests the sign of the last break. computeLayout must run before painting or hit-testing,
 * since they read breakWidths, css, ascent and descent set there.
 */
package ice.pilots.html4;

import ice.util.Defs;
import ice.util.alg.Bidi;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

class TextBox extends CSSBox {

    private DTextNode textNode;
    /**
     * Cumulative width in pixels from the start of the text to each break, in the same order as
     * textNode.breakOffset, negated where the matching offset is negative.
     */
    private int[] breakWidths;
    /**
     * Stays zero until computeLayout runs, so calcBreaks uses it as the "already measured" test; a
     * font whose space is zero pixels wide would be re-measured on every call.
     */
    private int spaceWidth = 0;
    private int descent;
    private int ascent;
    /**
     * lineDescent and lineAscent start as the font's descent and ascent and are then adjusted for
     * line-height.
     */
    private int lineDescent;
    private int lineAscent;
    /**
     * Set by computeLayout from the direction test there; paintChunk then draws the chunk's
     * characters in reverse order.
     */
    private boolean reversed;

    /**
     * Read once when the class loads; when true, paintChunk checks glyph coverage and may switch
     * to another font family.
     */
    private static boolean testAllGlyphs;

    static {

	testAllGlyphs = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs", false);
    }

    TextBox(DTextNode textNode, CSSLayout cssLayout) {
	super(cssLayout);
	descent = 0;
	ascent = 0;
	lineDescent = 0;
	lineAscent = 0;
	reversed = false;

	this.textNode = textNode;
    }

    void dispose() {
	super.dispose();
	breakWidths = null;
	textNode = null;
    }

    boolean isEmpty() {
	return textNode.isEmpty();
    }

    DNode getDomNode() {
	return textNode;
    }

    /**
     * Measures only on the first call and returns the break count, which is zero for nowrap text.
     */
    int calcBreaks() {
	if (spaceWidth == 0)
	    computeLayout();
	return numBreaks;
    }

    /**
     * breakWidths exists only after calcBreaks, and the caller's array needs room for numBreaks
     * entries from offset.
     */
    int getBreaks(int[] breaks, int offset) {
	System.arraycopy(breakWidths, 0, breaks, offset, numBreaks);
	return numBreaks;
    }

    /**
     * Packs descent into the high 16 bits and ascent into the low 16, for any start and end;
     * descent 3 and ascent 11 give 196608 + 11 = 196619.
     */
    int getChunkDescentAscent(int start, int end) {
	return (lineDescent << 16) + lineAscent;
    }

    private final void computeLayout() {
	FontMetrics fm;
	char[] text;
	int[] breakOffsets;
	int ofs;
	int width;
	int i, count, end;
	int[] charWidths;

	// Reversal is only considered under a parent element with tagId 10, comparing the parent box's
	// direction flag with the grandparent's, so the grandparent box must exist.
	DNode parentNode = parentBox.element;
	if (parentNode != null && parentNode.tagId == 10) {
	    byte thisDir  = parentBox.css.directionFlag;
	    byte parentDir = parentBox.parentBox.css.directionFlag;
	    if (thisDir == CSSAttribs.DIR_RTL_SET && thisDir != parentDir)
		reversed = true;
	    else if (thisDir == CSSAttribs.DIR_LTR_SET && parentDir == CSSAttribs.DIR_RTL_SET)
		reversed = true;
	}

	// A text box has no style of its own and uses its parent box's CSS.
	css = parentBox.css;

	// With nowrap there are no break points, so breakWidths is empty and the whole text is one
	// unbreakable chunk.
	if ((css.misc & CSSAttribs.MISC_NOWRAP) != 0)
	    numBreaks = 0;
	else
	    numBreaks = textNode.numBreaks;

	breakWidths = new int[numBreaks];

	text = textNode.text;
	breakOffsets = textNode.breakOffset;

	fm = css.getFontMetrics();
	lineDescent = descent = fm.getDescent();
	// Ascent is the full font height minus descent, so it includes the leading.
	lineAscent = ascent = fm.getHeight() - descent;

   	if (css.line_height != 0) {
	    // line height given as a percentage of the font height
	    if ((css.percentage_flag & CSSAttribs.PERCENTAGE_LINE_HEIGHT) != 0) {
		// Percentages scale both parts: descent 4, ascent 12 and line-height 150 give 6 and 18.
		lineDescent = (descent * css.line_height) / 100;
   		lineAscent = (ascent * css.line_height) / 100;
	    } else {
		int lineAdd;

   		// A fixed line height splits the difference from the font height equally; a line height of
   		// 20 with a font height of 16 adds 2 on each side.
   		lineAdd = (css.line_height - fm.getHeight()) >> 1;
   		lineAscent += lineAdd;
		lineDescent += lineAdd;
    	    }
	}

	spaceWidth = fm.charWidth(' ');

	width = 0;

	// A width table indexed by character code; characters beyond it are measured through
	// FontMetrics, and a newline counts as one pixel.
	charWidths = css.getFontCharWidths();	

	// width is never reset between breaks, so each entry is cumulative: for "ab cd" with a break
	// at offset 3 and 7-pixel characters, breakWidths[0] is 21 and totalWidth is 35.
	for (ofs = i = 0; i < numBreaks; i++) {
	    end = breakOffsets[i];
	    if (end < 0)
		end = -end;
	    count = end;
	    for (; ofs < count; ofs++) {
		if (text[ofs] >= charWidths.length)
		    width += fm.charWidth(text[ofs]);
		else if (text[ofs] == '\n')
		    width += 1;
		else
		    width += charWidths[text[ofs]];
	    }
	    if (breakOffsets[i] < 0)
		breakWidths[i] = -width;
	    else
		breakWidths[i] = width;
	}

	// Characters after the last break only add to the total width.
	for (; ofs < text.length; ofs++)
	    if (text[ofs] >= charWidths.length)
		width += fm.charWidth(text[ofs]);
	    else if (text[ofs] == '\n')
		width += 1;
	    else
		width += charWidths[text[ofs]];

	totalWidth = width;
    }

    private Font cachedFont = null;

    /**
     * Reuses the last font that worked if it still covers the range; otherwise it tries each
     * available family at the current style and size, caches the first that covers the range, or
     * returns null.
     */
    private Font findDisplayableFont(char[] text, int start, int end) {
	if (cachedFont != null &&
	    canDisplayRange(cachedFont, text, start, end))
	    return cachedFont;

	String[] faces = css.getAvailableFontFamilies();
	for (int i = 0; i < faces.length; i++) {
	    Font font = new Font(faces[i], css.font_style, css.font_size);
	    if (canDisplayRange(font, text, start, end)) {
		cachedFont = font;
		return font;
	    }
	}

	return null;
    }

    /**
     * Calls Font.canDisplayUpTo(char[], int, int) through reflection; -1 means every character can
     * be shown, and a result equal to end-start is also accepted. Any exception, including the
     * method being absent, counts as displayable, so painting continues with the current font.
     */
    private boolean canDisplayRange(Font font, char[] text, int start, int end) {
	try {
	    Class fontClass = font.getClass();
	    Method method = fontClass.getMethod("canDisplayUpTo",
						new Class[]{text.getClass(), Integer.TYPE, Integer.TYPE});
	    Object[] args = new Object[]{text, new Integer(start), new Integer(end)};
	    int result = ((Integer)method.invoke(font, args)).intValue();
	    if (result == -1)
		return true;
	    else
		return (result == end-start);
	} catch (Throwable e) {
	    return true;
	}
    }

    /**
     * start and width are pixel positions along this text, on the same scale as breakWidths, and y
     * is the baseline. The chunk's character range is found by matching start and start+width
     * against breakWidths; then the text, its decorations and any selection highlight are drawn.
     */
    void paintChunk(Graphics g, int start, int width, int lineDescent, int y) {
	int startOfs;
	int endOfs;
	char[] text;
	int i;
	int x1, x2, startOfs2, endOfs2;
	int breakX1, breakX2;
	boolean partlySelected;

	css = parentBox.css;

	if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
	    return;

	startOfs = 0;
	endOfs = textNode.text.length;
	text = textNode.text;

	// The break whose cumulative width equals start gives the chunk's first character; if none
	// matches, drawing starts at offset 0.
	if (start != 0) {
	    for (i = 0; i < numBreaks; i++)
		if ((breakWidths[i] < 0 && breakWidths[i] == -start) ||
		    (breakWidths[i] >= 0 && breakWidths[i] == start)) {
		    startOfs = textNode.breakOffset[i];
		    if (startOfs < 0)
			startOfs = -startOfs;
		    break;
		}
	} else
	    i = 0;

	// When no break matched start, the search for the end begins again from the first break.
	if (i == numBreaks)
	    i = 0;

	// The end search continues from the start break; a space or newline just before the end break
	// is not drawn.
	if (start + width != totalWidth) {
	    for (; i < numBreaks; i++)
		if ((breakWidths[i] < 0 && breakWidths[i] == -(start + width)) ||
		    (breakWidths[i] >= 0 && breakWidths[i] == start + width)) {
		    endOfs = textNode.breakOffset[i];
		    if (endOfs < 0)
			endOfs = -endOfs;
		    if (text[endOfs-1] == ' ' || text[endOfs-1] == '\n') {
			endOfs--;
		    }
		    break;
		}
	} else {
	    // For a chunk running to the end, a last break width of -totalWidth drops the final
	    // character.
	    if (numBreaks > 0 && breakWidths[numBreaks-1] == -totalWidth)
		endOfs--;
	}

	// An empty range returns before any text or decoration is drawn.
	if (startOfs >= endOfs)
	    return;

	Font font = css.getFont();
	if (g.getFont() != font)
	    g.setFont(font);

	// Fall back to another font family when the current font cannot display all glyphs
	if (testAllGlyphs) {
	    if (!canDisplayRange(font, text, 0, text.length)) {
		Font alt = findDisplayableFont(text, 0, text.length);
		if (alt != null) {
		    g.setFont(alt);
		}
	    }
	}
	
	partlySelected = false;

	// A node lying wholly inside the selection gets a blue fill with white text. A node at either
	// selection boundary is drawn normally and has its selected part painted over further down.
	if (cssLayout.somethingSelected) {
	    if (cssLayout.selection.isInside(textNode)) {
		if (cssLayout.selection.startContainer == textNode ||
		    cssLayout.selection.endContainer == textNode) {
		    partlySelected = true;
		    g.setColor(css.color);
		} else {
		    g.setColor(Color.blue);
		    g.fillRect(start, 0, width, y + lineDescent);
		    g.setColor(Color.white);
		}
    	    } else
		g.setColor(css.color);
	} else
	    g.setColor(css.color);

	// Two vertical-align types move the baseline: one puts it at the font ascent from the box top,
	// the other lowers it by lineDescent minus descent.
	if (css.vertical_align_type == 16)
	    y = ascent;
	else if (css.vertical_align_type == 17)
	    y = y+lineDescent-descent;

	// Reversed text is copied backwards and drawn as one run from start.
	if (reversed) {
	    char[] reversedText;

	    int len = endOfs - startOfs;
	    reversedText = new char[len];
	    int idx = 0;
	    for (int k=endOfs-1; k>=startOfs; k--)
		reversedText[idx++] = textNode.text[k];
	    g.drawChars(reversedText, 0, len, start, y);
	} else
	    if (textNode.doc.charsetId != 0) {
		char[] unicodeText;
		Bidi nodeTextBidi;
		FontMetrics fm;
		int x;

		nodeTextBidi = Bidi.createBidi(textNode.doc.charsetId,
					       textNode.text,
					       startOfs, endOfs);
		unicodeText = nodeTextBidi.getChars();
		if (unicodeText != null) {
		    fm = g.getFontMetrics();
		    x = start;
		    for (int k = 0; k < unicodeText.length; k++) {
			g.drawChars(unicodeText, k, 1, x, y);
			x += fm.charWidth(unicodeText[k]);
		    }
		}
	    } else
		g.drawChars(text, startOfs, endOfs-startOfs, start, y);

	// The underline sits 2 pixels above the bottom of the font descent.
	if ((css.text_decoration & CSSAttribs.DECORATION_UNDERLINE) != 0)
	    g.drawLine(start, y + descent - 2, start+width, y + descent - 2);
	if ((css.text_decoration & CSSAttribs.DECORATION_OVERLINE) != 0)
	    g.drawLine(start, y + lineDescent - ascent - descent + 1,
		       start+width, y + lineDescent - ascent - descent + 1);
	if ((css.text_decoration & CSSAttribs.DECORATION_LINE_THROUGH) != 0) {
	    i = y + lineDescent - 2;
	    // This line sits halfway between the underline and the overline.
	    i = i + (y + lineDescent - ascent - descent + 1 - i)/2;
	    g.drawLine(start, i, start+width, i);
	}

	if ((css.misc & CSSAttribs.MISC_OUTLINE) != 0) {
	    cssLayout.outlinePainter.addRectangle(this, start, 0, width, y + lineDescent);
	}

	// The remaining steps only overpaint the selected part of a node at a selection boundary.
	if (!partlySelected)
	    return;

	startOfs2 = startOfs;
	endOfs2 = endOfs;
	breakX1 = start;
	breakX2 = start+width;
	x2 = breakX2;
	x1 = breakX1;

	FontMetrics fm = css.getFontMetrics();

	// For a selection starting here, x1 comes from the first break at or after the start offset,
	// minus the widths of the characters between them. With a break at offset 10 and width 70,
	// start offset 8 and 7-pixel characters, x1 is 56. With no such break, widths are added up
	// from the last break or the start of the text.
	if (cssLayout.selection.startContainer == textNode) {
	    startOfs2 = cssLayout.selection.startOffset;
	    
	    if (startOfs2 >= endOfs)
		return;

	    if (startOfs2 > startOfs) {
		for (i = 0; i < numBreaks; i++) {
		    int ofs = textNode.breakOffset[i];
		    if (ofs < 0)
			ofs = -ofs;
		    if (ofs >= startOfs2) {
			breakX1 = breakWidths[i];
			if (breakX1 < 0)
			    breakX1 = -breakX1;
			x1 = breakX1;
			for (int k = ofs - startOfs2; k > 0; k--)
			    x1 -= fm.charWidth(text[ofs - k]);
			break;
		    }
		}
		if (i == numBreaks) {
		    x1 = breakX1;
		    int ofs = 0;
		    if (i > 0) {
			ofs = textNode.breakOffset[i-1];
			if (ofs < 0)
			    ofs = -ofs;
			x1 = breakWidths[i-1];
			if (x1 < 0)
			    x1 = -x1;
		    }
		    for (int k = ofs; k < startOfs2; k++)
			x1 += fm.charWidth(text[k]);
		}
	    } else
		startOfs2 = startOfs;
	}

	// The selection end is placed the same way to give x2; past the last break, x2 is reduced by
	// the widths of the characters after the end offset.
	if (cssLayout.selection.endContainer == textNode) {
    	    endOfs2 = cssLayout.selection.endOffset;
	    if (endOfs2 <= startOfs)
		return;
	    if (endOfs2 < endOfs) {
		for (i = 0; i < numBreaks; i++) {
		    int ofs = textNode.breakOffset[i];
		    if (ofs < 0)
			ofs = -ofs;
		    if (ofs >= endOfs2) {
			breakX2 = breakWidths[i];
			if (breakX2 < 0)
			    breakX2 = -breakX2;
			x2 = breakX2;
			for (int k = ofs - endOfs2; k > 0; k--)
			    x2 -= fm.charWidth(text[ofs - k]);
			break;
		    }
		}

		if (i == numBreaks) {
		    int tail = text.length - endOfs2;
		    x2 = breakX2;
		    for (int k = 0; k < tail; k++)
			x2 -= fm.charWidth(text[text.length - k - 1]);
		}
	    } else
		endOfs2 = endOfs;
	}

	// The selected substring is drawn again in white on blue over the normal text.
	if (startOfs2 < endOfs2) {
	    g.setColor(Color.blue);
	    g.fillRect(x1, 0, x2-x1, y + lineDescent);
	    g.setColor(Color.white);
	    g.drawChars(text, startOfs2, endOfs2-startOfs2, x1, y);
	}
    }

    /**
     * Treats each break as a line of height ascent + descent and counts the lines whose bottom is
     * at or above yMouse, up to the number of breaks; if either metric is zero, the result is 0.
     */
    public int getRenderedLineNumber(int yMouse) {
	int line, y, i;

	line = 0;

	if (descent > 0 && ascent > 0) {
	    y = 0;
	    for (i = 0; i < breakWidths.length; i++) {
		y += descent + ascent;
		if (yMouse < y)
		    break;
		line++;
	    }
	}

	return line;
    }

    /**
     * Finds the first break whose cumulative width exceeds xMouse, then walks that segment's
     * characters to find the offset under the pointer.
     */
    int getCharacterIndex(int xMouse, boolean reversed) {
	if (reversed) {
	    int i;
	    int textWidth;
	    int start;
	    int end;
	    int width;

	    FontMetrics fm = css.getFontMetrics();

	    // In reversed text a segment is walked from its last character, taking off widths until
	    // the remainder falls below xMouse.
	    for (i = 0; i < numBreaks; i++) {
		width = breakWidths[i];
		if (width < 0)
		    width = -width;
		if (xMouse < width) {
		    if (i == 0)
			start = 0;
	    	    else
			start = textNode.breakOffset[i-1];
		    end = textNode.breakOffset[i];
		    width = breakWidths[i];
		    if (start < 0)
			start = -start;
		    if (end < 0)
			end = -end;
		    if (width < 0)
			width = -width;
		    String s = new String(textNode.text).substring(start, end);
		    for (int j = s.length()-1; j >= 0; j--) {
			width -= fm.charWidth(s.charAt(j));
			if (width < xMouse)
			    return start+j;
		    }
		    return start;
		}
	    }

	    // Past every break, widths are added from the last break offset onward.
	    textWidth = 0;
	    String text = new String(textNode.text);
	    int startBreak = 0;
	    if (numBreaks > 0) {
		textWidth = breakWidths[breakWidths.length-1];
		if (textWidth < 0)
		    textWidth = -textWidth;
		startBreak = textNode.breakOffset[textNode.breakOffset.length-1];
		if (startBreak < 0)
		    startBreak = -startBreak;
	    }

	    for (i = startBreak; i < text.length(); i++) {
		textWidth += fm.charWidth(text.charAt(i));
		if (textWidth > xMouse)
		    return i;
	    }
	    return 0;
	} else {
	    FontMetrics fm = css.getFontMetrics();
	    
	    int i;
	    int start = 0, end = 0, xWidth = 0;
	    // The forward walk skips the segment's last character and returns the offset after the
	    // character under the pointer: with 7-pixel characters from offset 0 and xMouse 10, the
	    // second character reaches 14 and 2 is returned.
	    for (i = 0; i < numBreaks; i++) {
		xWidth = breakWidths[i];
		if (xWidth < 0)
		    xWidth = -xWidth;
		if (xMouse < xWidth) {
		    end = textNode.breakOffset[i];
		    start = 0;
		    xWidth = 0;
		    if (i > 0) {
			start = textNode.breakOffset[i-1];
			xWidth = breakWidths[i-1];
		    }
		    if (xWidth < 0)
			xWidth = -xWidth;
		    if (end < 0)
			end = -end;
		    if (start < 0)
			start = -start;
		    String s = new String(textNode.text).substring(start, end-1);
		    for (int j = 0; j < s.length(); j++) {
			xWidth += fm.charWidth(s.charAt(j));
			if (xMouse < xWidth)
			    return start+j+1;
		    }
		    return end;
		}
	    }
	    
	    // Beyond the last break the remaining characters are measured, starting from the last
	    // break's width.
	    int totalLen = 0;
	    int startText = 0;
	    String text = "";
	    if (this.breakWidths.length > 0) {
		totalLen = this.breakWidths[this.breakWidths.length-1];
		if (totalLen < 0)
		    totalLen = -totalLen;
		startText = this.textNode.breakOffset[this.textNode.breakOffset.length-1];
		if (startText < 0)
		    startText = -startText;
		// A text that ends in its last break leaves nothing after it to measure.
		text = new String(this.textNode.text).substring(Math.min(startText, this.textNode.text.length-1),
								this.textNode.text.length-1);
	    }
	    else
		text = new String(this.textNode.text);

	    for (i = 0; i < text.length(); i++) {
		totalLen += fm.charWidth(text.charAt(i));
		if (xMouse < totalLen)
		    return startText+i+1;
	    }

	    // A pointer beyond all the text maps to the text length.
	    return this.textNode.getLength();
	}
    }

    /**
     * Climbs from the parent box, adding margin, border, padding and offset for type-0 boxes and
     * text indent for the others, until it reaches a type-1 box. That block records a rectangle of
     * totalWidth for this inline. A zero width falls back to the block's own bounding box;
     * otherwise, except for two position values, r is shifted by the absolute position of the
     * block's parent. If no block is found, r is left unchanged.
     */
    void findBoundingBox(Rectangle r) {
	CSSBox parent;
	BlockBox startBlock;
	int x;
	Point p;

	startBlock = null;

	x = ox;

	parent = parentBox;
	while (parent.parentBox != null) {
	    // type 0 is an inline box, type 1 a block box
	    if (parent.getType() == 0)
		x += parent.css.margin_left + parent.css.border_left_width + parent.css.padding_left +
		    parent.ox;
	    else
		x += parent.css.text_indent;

	    if (parent.getType() == 1) {
		startBlock = (BlockBox) parent;
		break;
	    }
	    parent = parent.parentBox;
	}

	if (startBlock != null) {
	    startBlock.recordBoundingBoxForInline(r, x, totalWidth);

	    if (r.width == 0) {
		r.x = r.y = r.width = r.height = 0;
		startBlock.findBoundingBox(r);
	    } else {
		if (parent.css.position != 126 &&
		    parent.css.position != 6) {
		    p = new Point();
		    if (parent.parentBox != null)
			parent.parentBox.findAbsolutePosition(p);
		    r.x += p.x;
		    r.y += p.y;
		}
	    }
	}
    }
}
