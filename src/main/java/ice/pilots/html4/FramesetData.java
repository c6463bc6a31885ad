package ice.pilots.html4;

import ice.storm.Viewport;

/**
 * The frameset tree of a document: frame rectangles, child viewports, dividers and the frameset
 * onload.
 */
class FramesetData {
    FramesetData(ThePilot pilot) { throw new UnsupportedOperationException("GAP: frames"); }
    void dispose() { throw new UnsupportedOperationException("GAP: frames"); }
    void layout(int x, int y, int width, int height) { throw new UnsupportedOperationException("GAP: frames"); }
    void sendFramesetOnload() { throw new UnsupportedOperationException("GAP: frames"); }
    void updateFramesetInfo(DElement frameset, int[] divsX, int[] symbX, int[] divsY, int[] symbY) { throw new UnsupportedOperationException("GAP: frames"); }
    void beginFrameset(DElement frameset, int[] divsX, int[] symbX, int[] divsY, int[] symbY, FramesDivider divider) { throw new UnsupportedOperationException("GAP: frames"); }
    void endFrameset() { throw new UnsupportedOperationException("GAP: frames"); }
    boolean addFramesetChild(Viewport viewport, FramesDivider divider) { throw new UnsupportedOperationException("GAP: frames"); }
}
