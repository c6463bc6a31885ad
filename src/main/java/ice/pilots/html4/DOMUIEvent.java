package ice.pilots.html4;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * A mouse, key or focus event. Positions are in the coordinates of the box hit;
 * <code>mouseButtons</code> is a bit set: 1 the first button, 4 the second, 2 the third.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent {
    public int detail;
    public int posX;
    public int posY;
    int scrollX;
    int scrollY;
    /** the node of the object an image map AREA belongs to */
    public DNode nodeAfterMap;
    /** the node left for an over event, entered for an out event */
    public DNode relatedNode;
    private int keyCode;
    private char charCode;
    private boolean altKey;
    private boolean ctrlKey;
    private boolean shiftKey;
    private short mouseButtons;
    private ObjectPainter objectPainter;

    DOMUIEvent(int typeId) {
        super(typeId);
    }

    /** Copies position, keys, buttons and the AWT event of another event. */
    public void copyUIDataFrom(DOMUIEvent e) {
        detail = e.detail;
        posX = e.posX;
        posY = e.posY;
        scrollX = e.scrollX;
        scrollY = e.scrollY;
        nodeAfterMap = e.nodeAfterMap;
        relatedNode = e.relatedNode;
        keyCode = e.keyCode;
        charCode = e.charCode;
        altKey = e.altKey;
        ctrlKey = e.ctrlKey;
        shiftKey = e.shiftKey;
        mouseButtons = e.mouseButtons;
        objectPainter = e.objectPainter;
        setSystemEvent((java.awt.event.InputEvent) e.getSystemEvent());
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int x) {
        posX = x;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int y) {
        posY = y;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /** Sets the scroll offset of the pane the position is in. */
    public void setScrollX(int x) {
        scrollX = x;
    }

    public void setScrollY(int y) {
        scrollY = y;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int code) {
        keyCode = code;
    }

    public int getCharCode() {
        return charCode;
    }

    public void setCharCode(char c) {
        charCode = c;
    }

    public void setAltKey(boolean b) {
        altKey = b;
    }

    public void setCtrlKey(boolean b) {
        ctrlKey = b;
    }

    public void setShiftKey(boolean b) {
        shiftKey = b;
    }

    public short getMouseButtons() {
        return mouseButtons;
    }

    public void setMouseButtons(short buttons) {
        mouseButtons = buttons;
    }

    public ObjectPainter getObjectPainter() {
        return objectPainter;
    }

    public void setObjectPainter(ObjectPainter painter) {
        objectPainter = painter;
    }

    // ---- org.w3c.dom.events.MouseEvent

    public AbstractView getView() {
        return target != null ? target.doc.getDefaultView() : null;
    }

    public int getDetail() {
        return detail;
    }

    public void initUIEvent(String type, boolean canBubble, boolean cancelable, AbstractView view,
                            int detail) {
        initEvent(type, canBubble, cancelable);
        this.detail = detail;
    }

    public int getScreenX() {
        return posX;
    }

    public int getScreenY() {
        return posY;
    }

    public int getClientX() {
        return posX;
    }

    public int getClientY() {
        return posY;
    }

    public boolean getCtrlKey() {
        return ctrlKey;
    }

    public boolean getShiftKey() {
        return shiftKey;
    }

    public boolean getAltKey() {
        return altKey;
    }

    public boolean getMetaKey() {
        return false;
    }

    /** Returns 0 for the first button, 1 for the second and 2 for the third. */
    public short getButton() {
        return (short) ((mouseButtons & 1) != 0 ? 0 : (mouseButtons & 4) != 0 ? 1
                        : (mouseButtons & 2) != 0 ? 2 : 0);
    }

    public EventTarget getRelatedTarget() {
        return relatedNode;
    }

    public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view,
                               int detail, int screenX, int screenY, int clientX, int clientY,
                               boolean ctrlKey, boolean altKey, boolean shiftKey, boolean metaKey,
                               short button, EventTarget relatedTarget) {
        initUIEvent(type, canBubble, cancelable, view, detail);
        posX = clientX;
        posY = clientY;
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.shiftKey = shiftKey;
        mouseButtons = (short) (button == 0 ? 1 : button == 1 ? 4 : 2);
        relatedNode = (DNode) relatedTarget;
    }
}
