package ice.pilots.image;

/**
 * The component the image pilot paints in.
 */
public interface ImageComponent {
    void init(ThePilot pilot);

    /** Called when the image or its size has changed. */
    void updateYourself();
}
