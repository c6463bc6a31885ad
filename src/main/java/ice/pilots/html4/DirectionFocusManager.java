package ice.pilots.html4;

/**
 * A focus manager that moves the focus with the arrow keys to the nearest element in that
 * direction.
 */
class DirectionFocusManager extends FocusManager {
    DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
        super(doc, layout, pilot);
    }
}
