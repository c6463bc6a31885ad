package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.awt.event.InputEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * An event by its id. Ids 1-10 and 21-24 are user events (DOMUIEvent), 25-29
 * mutation events (DMutationEvent); the names are those a listener is added for.
 */
public class DOMEvent extends DynamicObject implements Event {
    private static final String[] NAMES = {
        null, "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
        "keypress", "keydown", "keyup", "resize", null, "load", "unload", "abort", "error", "select",
        "change", "submit", "reset", "focus", "blur", "help", "contextmenu", "DOMSubtreeModified",
        "DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified", "CSSModified"
    };

    public int typeId;
    public DNode target;
    DNode currentTarget;
    short phase;
    boolean stopped;
    private boolean cancelled;
    private boolean defaultDone;
    private EventListener action;
    private Object systemEvent;
    private final long timeStamp = System.currentTimeMillis();

    DOMEvent(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    /** Tells whether a listener called preventDefault. */
    public boolean isDefaultCancelled() {
        return cancelled;
    }

    /** Tells whether the default action was done already, by a form control. */
    public boolean isDefaultDone() {
        return defaultDone;
    }

    public void setDefaultDone() {
        defaultDone = true;
    }

    /** Returns the listener that runs before the default action: the control the event came from. */
    public EventListener getAction() {
        return action;
    }

    public void setAction(EventListener action) {
        this.action = action;
    }

    /** Returns the AWT event this event was made of. */
    public Object getSystemEvent() {
        return systemEvent;
    }

    public void setSystemEvent(InputEvent e) {
        systemEvent = e;
    }

    // ---- org.w3c.dom.events.Event

    public String getType() {
        return typeId < NAMES.length && NAMES[typeId] != null ? NAMES[typeId] : "";
    }

    public EventTarget getTarget() {
        return target;
    }

    public EventTarget getCurrentTarget() {
        return currentTarget;
    }

    public short getEventPhase() {
        return phase;
    }

    /** Load, unload, abort, error, focus and blur stay at their target. */
    public boolean getBubbles() {
        return !(typeId >= 13 && typeId <= 16 || typeId == 21 || typeId == 22);
    }

    public boolean getCancelable() {
        return true;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void preventDefault() {
        cancelled = true;
    }

    public void initEvent(String type, boolean canBubble, boolean cancelable) {
        for (int i = 1; i < NAMES.length; i++) {
            if (type.equals(NAMES[i])) {
                typeId = i;
            }
        }
    }
}
