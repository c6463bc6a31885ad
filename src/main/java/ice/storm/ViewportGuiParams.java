package ice.storm;

/**
 * The window features asked for a new top level viewport.
 */
public class ViewportGuiParams {
    /** True for a dialog window rather than a frame. */
    public boolean dialog;
}
