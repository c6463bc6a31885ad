package ice.pilots.html4;

/**
 * Scrolls in small steps instead of jumping.
 */
class SmoothScrollHandler extends ScrollHandler {
    SmoothScrollHandler(ThePilot pilot) {
        super(pilot);
    }
}
