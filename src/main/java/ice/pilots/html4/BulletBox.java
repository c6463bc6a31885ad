/*
 * Draws a list bullet as one inline chunk that cannot be broken. calcBreaks must run first,
 * because it sets ascent, descent and size from the font, and getChunkDescentAscent and paintChunk
 * both read them.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;

class BulletBox extends CSSBox
{
	private int      bulletType;
	private int      ascent;
	private int      descent;
	private int      size;

	BulletBox ( DElement e, CSSAttribs a, int bulletType, CSSLayout layout )
	{
		super (e, a, layout);

		this.bulletType = bulletType;
	}

	void dispose () {
		super.dispose();
		element = null;
	}

	DNode getDomNode () {
		return element;
	}

	int calcBreaks () {
		FontMetrics fm = css.getFontMetrics();
		ascent = fm.getAscent();
		descent = fm.getDescent();
		// The bullet is a third of the font height and the chunk is two bullets wide, leaving a
		// gap of the same width. With ascent 12 and descent 3, size is 5 and totalWidth is 10.
		size = (ascent + descent) / 3;
		totalWidth = size * 2;
		return 0;
	}

	int getBreaks (int [] breaks, int break_offset) {
		return 0;
	}

	int getChunkDescentAscent (int start, int end) {
		// Descent goes in the upper 16 bits and ascent in the lower ones.
		return (descent<<16) + ascent;
	}

	void paintChunk (Graphics g, int start, int width, int lineDescent, int baseline) {
		if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
			return;

		g.setColor(css.color);
		// 98: circle, 99: square, 97: disc
		if (bulletType == 98)
			g.drawOval(start, baseline - (size * 3 >> 1), size, size);
		else if (bulletType == 99)
			g.drawRect(start, baseline - (size * 3 >> 1), size, size);
		else if (bulletType == 97)
			g.fillOval(start, baseline - (size * 3 >> 1), size, size);
	}
}
