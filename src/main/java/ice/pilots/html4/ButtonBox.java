package ice.pilots.html4;

import java.awt.Graphics;

/* Inline box that wraps a single inner block box holding the button contents.
   Children added to this box go into the inner block. */
class ButtonBox extends InlineBox
{
	private BlockBox block;
	private int      spacing = 0;

	ButtonBox ( DElement e, CSSAttribs a, CSSLayout layout, byte layoutMode )
	{
		// The inline wrapper gets fresh attributes inherited from a; the
		// inner block keeps a itself
		super (e, new CSSAttribs(layout.sdata, a), layout, layoutMode);

		// Set on a before the inner block is built; the wrapper is unaffected because it holds its
		// own attributes object.
		a.display = 41;
		block = new BlockBox(e, a, layout, layoutMode);
		block.setParentBox(this);
		last = block;
		first = block;
	}

	void dispose () {
		block.dispose();
		block = null;
		super.dispose();
	}

	BlockBox getBlock () {
		return block;
	}

	CSSBox addChild (CSSBox child) {
		// The inner block's addChild may return another box, so the field is replaced; callers
		// always get the wrapper back.
		block = (BlockBox) block.addChild(child);
		return this;
	}

	int calcBreaks () {
		block.calcMinMaxWidths();
		minWidth = block.minWidth;
		maxWidth = block.maxWidth;
		totalWidth = block.maxWidth;

		FloatManager floats = new FloatManager(0, totalWidth);
		block.layout (block.maxWidth, -1, floats);

		// The block's border box fills the chunk: its width is the block's, insets included.
		block.ox = 0;
		block.oy = 0;

		return 0;
	}

	int getBreaks (int [] breaks, int break_offset) {
		return 0;
	}

	int getChunkDescentAscent (int start, int end) {
		// Block height goes in the low bits with no descent above them, so the whole button sits
		// above the baseline.
		return block.height;
	}

	void paintChunk (Graphics g, int start, int width, int lineDescent, int baseline) {
		if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
			return;
		block.paint(g);
	}
}
