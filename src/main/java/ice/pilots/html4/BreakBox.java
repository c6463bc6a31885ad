package ice.pilots.html4;

import java.awt.FontMetrics;

class BreakBox extends CSSBox
{
	private int      chunkDescentAscent = 0;
	private boolean  suppress           = false;

	BreakBox ( DElement e, CSSAttribs a, CSSLayout layout )
	{
		super (e, a, layout);

		// A <br> counts as a single break of width 1
		numBreaks = 1;
		totalWidth = 1;

		FontMetrics fm = a.getFontMetrics();

		int descent = fm.getDescent();

		// Descent in the upper 16 bits, the rest of the line height below
		chunkDescentAscent = (descent<<16) + (fm.getHeight() - descent);
	}

	void dispose () {
		super.dispose();
		element = null;
	}

	DNode getDomNode () {
		return element;
	}

	int calcBreaks () {
		return 1;
	}

	int getBreaks (int [] breaks, int break_offset) {
		// Recomputed on every call, so no result from an earlier pass carries over.
		suppress = false;
		if (break_offset == 0) {
			if (parentBox instanceof BlockBox) {
				DNode node = parentBox.getDomNode();
				// Set the flag unless the box is a direct child of an element with id 14
				if (node != null && node.getNameId() == 14)
					;
				else
					suppress = true;
			} else if (parentBox instanceof InlineBox) {
				// Set the flag if this is the first child of the inline box
				if (((InlineBox) parentBox).first == this)
					suppress = true;
			} else {
				suppress = true;
			}
		} else {
			// A negative previous entry, such as this method itself writes, also sets the flag.
			if (breaks[break_offset - 1] < 0)
				suppress = true;
		}
		breaks [break_offset] = -1;
		return 1;
	}

	int getChunkDescentAscent (int start, int end) {
		// The packed height from the constructor counts only while the flag is set, so getBreaks
		// must run first; otherwise this break adds no height to its line.
		return suppress ? chunkDescentAscent : 0;
	}
}
