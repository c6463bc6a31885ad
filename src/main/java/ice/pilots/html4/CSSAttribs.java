/*
 * Holds the computed CSS properties of one box, with the defaults set as field initializers; the
 * second constructor copies the inherited subset from a parent. Several properties pack many
 * values into one int. percentage_flag marks which lengths are percentages, do_floats mixes float
 * side and clear bits, misc gathers visibility, outline, wrap and overflow flags, and page_break
 * packs three 3-bit parts. Font metrics and character widths come from the font cache in sdata.
 * equals and hashCode compare field by field, so two objects can be matched by their values.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;

class CSSAttribs
{
	StormData sdata;

	// Marker for an automatic value
	static final int AUTO                               = -123456;

	static final int PERCENTAGE_BACKGROUND_POSITION_X   = 0x01;
	static final int PERCENTAGE_BACKGROUND_POSITION_Y   = 0x02;
	static final int PERCENTAGE_BOTTOM                  = 0x04;
	static final int PERCENTAGE_HEIGHT                  = 0x08;
	static final int PERCENTAGE_LEFT                    = 0x10;
	static final int PERCENTAGE_MARGIN_TOP              = 0x20;
	static final int PERCENTAGE_MARGIN_BOTTOM           = 0x40;
	static final int PERCENTAGE_MARGIN_LEFT             = 0x80;
	static final int PERCENTAGE_MARGIN_RIGHT            = 0x100;
	static final int PERCENTAGE_MAX_HEIGHT              = 0x200;
	static final int PERCENTAGE_MAX_WIDTH               = 0x400;
	static final int PERCENTAGE_MIN_HEIGHT              = 0x800;
	static final int PERCENTAGE_MIN_WIDTH               = 0x1000;
	static final int PERCENTAGE_PADDING_TOP             = 0x2000;
	static final int PERCENTAGE_PADDING_BOTTOM          = 0x4000;
	static final int PERCENTAGE_PADDING_LEFT            = 0x8000;
	static final int PERCENTAGE_PADDING_RIGHT           = 0x10000;
	static final int PERCENTAGE_RIGHT                   = 0x20000;
	static final int PERCENTAGE_TEXT_INDENT             = 0x40000;
	static final int PERCENTAGE_TOP                     = 0x80000;
	static final int PERCENTAGE_WIDTH                   = 0x100000;
	static final int PERCENTAGE_LINE_HEIGHT             = 0x200000;

	/**
	 * Each bit matches one PERCENTAGE_ constant and marks that length as given in percent; equals
	 * compares the whole mask.
	 */
	int percentage_flag = 0;

	int display = 0;

	/**
	 * Copied from the parent when inheriting. The DIR_ constants below are its values, and
	 * DIR_LTR_DEF, which is 0, is the unset default.
	 */
	byte directionFlag = 0;
	static final byte DIR_LTR_DEF=0;
	static final byte DIR_RTL_SET=1;
	static final byte DIR_LTR_SET=2;
	int position = 0x7c;

	/**
	 * The offsets start as AUTO, the same marker that width and height use.
	 */
	int top = AUTO;
	int bottom = AUTO;
	int left = AUTO;
	int right = AUTO;

	static final byte FLOATS_NONE       = 0x00;
	static final byte FLOATS_LEFT       = 0x01;
	static final byte FLOATS_RIGHT      = 0x02;
	static final byte FLOATS_CLEAR_LEFT = 0x04;
	static final byte FLOATS_CLEAR_RIGHT= 0x08;

	/**
	 * FLOATS_ bits combine; for example, FLOATS_LEFT | FLOATS_CLEAR_RIGHT gives 0x09.
	 */
	byte do_floats = FLOATS_NONE;

	CSSRect clip = null;

	int border_top_width = 0;
	int border_bottom_width = 0;
	int border_left_width = 0;
	int border_right_width = 0;

	Color border_top_color = null;
	Color border_bottom_color = null;
	Color border_left_color = null;
	Color border_right_color = null;

	int border_top_style = 8;
	int border_bottom_style = 8;
	int border_left_style = 8;
	int border_right_style = 8;

	int margin_top = 0;
	int margin_bottom = 0;
	int margin_left = 0;
	int margin_right = 0;

	int padding_top = 0;
	int padding_bottom = 0;
	int padding_left = 0;
	int padding_right = 0;

	Color background_color = null;
	Object background_image = null;

	static final byte BACKGROUND_NOREPEAT_X    = 0x01;
	static final byte BACKGROUND_NOREPEAT_Y    = 0x02;
	static final byte BACKGROUND_FIXED         = 0x04;
	static final byte BACKGROUND_PRETILED      = 0x08;
	static final byte BACKGROUND_ALIGN_RIGHT   = 0x10;
	/**
	 * BACKGROUND_ bits combine in one byte. stealBackgroundFrom moves them together with the color
	 * and image.
	 */
	byte background_params = 0;

	int text_align = 0x0f;
	int vertical_align_type = 0x8c;
	int line_height = 0;

	int width = AUTO;
	int height = AUTO;

	// X and Y size of vertical/horizontal spacing between cells in
	// tables
	int border_spacing_x = 3;
	int border_spacing_y = 3;

	int cursor = -1;
	Color color = Color.black;
	short text_indent = 0;
	int z_index = 0;

	static final byte DECORATION_NONE         = 0x00;
	static final byte DECORATION_UNDERLINE    = 0x01;
	static final byte DECORATION_LINE_THROUGH = 0x02;
	static final byte DECORATION_OVERLINE     = 0x04;

	/**
	 * The inheriting constructor ORs in the parent's bits, so ancestors' decorations add up
	 * instead of replacing each other.
	 */
	byte text_decoration = 0;

	int outline_width = 0;
	Color outline_color = null;
	short outline_style = 8;

	byte listStyleType = (byte) 'a';

	static final short MISC_VISIBILITY          = 0x01;
	static final short MISC_OUTLINE             = 0x02;
	static final short MISC_NOWRAP              = 0x04;
	static final short MISC_TD_NOWRAP           = 0x08;
	static final short MISC_OVERFLOW_SCROLL     = 0x10;
	static final short MISC_INHERIT			 	= 0x20;
	static final short MISC_BLOCK_CENTER		= 0x40;
	static final short MISC_OVERFLOW_HIDDEN	 	= 0x80;

	/**
	 * Starts with only MISC_INHERIT. The inheriting constructor adds the parent's visibility,
	 * outline and nowrap bits; the td-nowrap, overflow and block-center bits are never inherited.
	 */
	short misc = MISC_INHERIT;

	// Encoding of the page-break css attribute
	static final int PAGE_BREAK_AUTO                    = 0x00;
	static final int PAGE_BREAK_ALWAYS                  = 0x01;
	static final int PAGE_BREAK_AVOID                   = 0x02;
	static final int PAGE_BREAK_LEFT                    = 0x03;
	static final int PAGE_BREAK_RIGHT                   = 0x04;

	static final int PAGE_BREAK_BEFORE                  = 0x00;
	static final int PAGE_BREAK_AFTER                   = 0x01;
	static final int PAGE_BREAK_INSIDE                  = 0x02;

	/* Three bits per part: before at bit 0, after at bit 3,
	   inside at bit 6 */

	int page_break = PAGE_BREAK_AUTO;

	int font_family = 0;
	int font_size = 12;		// Absolute size in pixel
	int font_style = 0;

	/**
	 * Builds attributes with no parent. The font size comes from the cache, called with 3 and
	 * webFont, and the family is the cache's default; every other field keeps its initializer.
	 */
	CSSAttribs (StormData sdata, int webFont) {
		this.sdata = sdata;
		font_size = sdata.fontCache.getFontSizeAbs(3, webFont);
		font_family = sdata.fontCache.defaultFontFamily;
	}

	/**
	 * Copies only the inherited properties. Margins, borders, padding, background, offsets, width
	 * and height keep their defaults. A null parent leaves every field at its initializer,
	 * font_size 12 included, with no cache lookup.
	 */
	CSSAttribs (StormData sdata, CSSAttribs parent) {
		this.sdata = sdata;

		// Without a parent nothing is inherited
		if (parent == null)
			return;

		misc |= parent.misc & MISC_VISIBILITY;
		directionFlag = parent.directionFlag;
		z_index = parent.z_index;
		color = parent.color;
		cursor = parent.cursor;

		font_family = parent.font_family;
		font_style = parent.font_style;
		font_size = parent.font_size;

		text_decoration |= parent.text_decoration;
		text_align = parent.text_align;
		text_indent = parent.text_indent;
		line_height = parent.line_height;
		// Only the line-height percentage bit travels with line_height, so an inherited percentage
		// stays a percentage; all other percentage bits start clear.
		percentage_flag |= parent.percentage_flag & PERCENTAGE_LINE_HEIGHT;
		listStyleType = parent.listStyleType;

		misc |= parent.misc & CSSAttribs.MISC_OUTLINE;
		misc |= parent.misc & CSSAttribs.MISC_NOWRAP;
	}

	/**
	 * The value must fit in 3 bits (0 to 7), or it spills into the next part. For example, what =
	 * PAGE_BREAK_AFTER and value = PAGE_BREAK_ALWAYS clears bits 3 to 5 and then ORs in 1 << 3 =
	 * 8.
	 */
	void setPageBreak (int what, int value) {
		// Clear old bits
		page_break &= ~(0x07 << (what * 3));
		// Set new value
		page_break |= (value << (what * 3));
	}

	/**
	 * Returns the 3-bit part, 0 to 7. With page_break 8 and what 1, it gives (8 >> 3) & 7 = 1.
	 */
	int getPageBreak (int what) {
		return (page_break >> (what * 3)) & 0x07;
	}

	/**
	 * Taken from the metrics, so it is the font the cache chose for these attributes.
	 */
	Font getFont () {
		return getFontMetrics().getFont();
	}

	String [] getAvailableFontFamilies () {
		return sdata.fontCache.getAvailableFontFamilies();
	}

	FontMetrics getFontMetrics () {
		return sdata.fontCache.getFontMetrics(this);
	}

	int [] getFontCharWidths () {
		FontMetrics fm = sdata.fontCache.getFontMetrics(this);
		int [] charWidths = fm.getWidths();
		// getWidths covers the first 256 characters. A zero width for 'a' is taken to mean the
		// table is not filled in, so each of the 256 characters is measured with stringWidth and
		// written into that array.
		if (charWidths['a'] == 0) {
			for (int c = 0; c < 256; c++)
				charWidths[c] = fm.stringWidth("" + (char) c);
			return charWidths;
		}
		return charWidths;
	}

	public void finalize () {
		// Only a pretiled background image is flushed; other images are left untouched.
		if (background_image != null && (background_image instanceof Image)) {
			if ((background_params & BACKGROUND_PRETILED) != 0)
				((Image) background_image).flush();
		}
	}

	/**
	 * Moves the background rather than copying it, then clears the source. The source's finalize
	 * then finds no image and cannot flush a pretiled image that this object now holds.
	 */
	void stealBackgroundFrom (CSSAttribs from) {
		background_color = from.background_color;
		from.background_color = null;
		background_image = from.background_image;
		from.background_image = null;
		background_params = from.background_params;
		from.background_params = 0;

	}

	/**
	 * Uses only three fields that equals also compares, so objects that are equal always get the
	 * same hash.
	 */
	public int hashCode () {
		return display ^ font_size ^ font_style;
	}

	/**
	 * sdata, directionFlag and listStyleType are not compared, so objects that differ only in
	 * these are equal.
	 */
	public boolean equals (Object o)
	{
		if (o instanceof CSSAttribs == false)
			return false;

		CSSAttribs s = (CSSAttribs) o;

		if (percentage_flag != s.percentage_flag)
			return false;
		if (display != s.display)
			return false;
		if (position != s.position)
			return false;
		if (top != s.top)
			return false;
		if (bottom != s.bottom)
			return false;
		if (left != s.left)
			return false;
		if (right != s.right)
			return false;
		if (do_floats != s.do_floats)
			return false;

		// Two null clips match. If only one is null the objects are unequal; otherwise
		// CSSRect.equals decides.
		if (clip != null || s.clip != null) {
			if (clip == null || s.clip == null)
				return false;
			if (clip.equals(s.clip) == false)
				return false;
		}

		if (border_top_width != s.border_top_width)
			return false;
		if (border_bottom_width != s.border_bottom_width)
			return false;
		if (border_left_width != s.border_left_width)
			return false;
		if (border_right_width != s.border_right_width)
			return false;

		// Colors are compared by reference, so two distinct Color objects with the same value
		// count as different.
		if (border_top_color != s.border_top_color)
			return false;
		if (border_bottom_color != s.border_bottom_color)
			return false;
		if (border_left_color != s.border_left_color)
			return false;
		if (border_right_color != s.border_right_color)
			return false;

		if (border_top_style != s.border_top_style)
			return false;
		if (border_bottom_style != s.border_bottom_style)
			return false;
		if (border_left_style != s.border_left_style)
			return false;
		if (border_right_style != s.border_right_style)
			return false;

		if (margin_top != s.margin_top)
			return false;
		if (margin_bottom != s.margin_bottom)
			return false;
		if (margin_left != s.margin_left)
			return false;
		if (margin_right != s.margin_right)
			return false;

		if (padding_top != s.padding_top)
			return false;
		if (padding_bottom != s.padding_bottom)
			return false;
		if (padding_left != s.padding_left)
			return false;
		if (padding_right != s.padding_right)
			return false;

		if (background_color != s.background_color)
			return false;
		// The image is compared by reference, whatever its type.
		if (background_image != s.background_image)
			return false;
		if (background_params != s.background_params)
			return false;
		if (text_align != s.text_align)
			return false;
		if (vertical_align_type != s.vertical_align_type)
			return false;
		if (line_height != s.line_height)
			return false;
		if (width != s.width)
			return false;
		if (height != s.height)
			return false;
		if (border_spacing_x != s.border_spacing_x)
			return false;
		if (border_spacing_y != s.border_spacing_y)
			return false;
		if (cursor != s.cursor)
			return false;
		if (color != s.color)
			return false;
		if (text_indent != s.text_indent)
			return false;
		if (z_index != s.z_index)
			return false;

		if (text_decoration != s.text_decoration)
			return false;

		if (outline_width != s.outline_width)
			return false;
		if (outline_color != s.outline_color)
			return false;
		if (outline_style != s.outline_style)
			return false;

		if (misc != s.misc)
			return false;

		if (page_break != s.page_break)
			return false;

		if (font_family != s.font_family)
			return false;
		if (font_size != s.font_size)
			return false;
		if (font_style != s.font_style)
			return false;

		return true;
	}
}
