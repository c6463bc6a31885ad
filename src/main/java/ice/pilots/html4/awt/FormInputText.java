/*
 * Shows a single-line text input element as an AWT text field and keeps the two in step. refresh
 * copies read-only, disabled, maxlength and value from the element into the field, at construction
 * and on every attribute change. textValueChanged goes the other way: it cuts text to maxChars and
 * writes it to the element. processEvent first passes every enabled AWT event to
 * docView.onComponentEvent, and the field handles it only if the view accepts. It also records the
 * text at focus gain so that a permanent focus loss can dispatch a change.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends TextField implements EventListener, ObjectPainter,
                            TextListener, Movable
{
  private DocView       docView;
  private DInputElement inputElement;

  private ObjectBox    box;
  /**
   * Upper bound on the text length: a positive maxlength, else 10000 (for a missing, zero or
   * negative one).
   */
  private int          maxChars = DInputElement.DEFAULT_MAX_LENGTH;

  /**
   * Stays null between a permanent focus loss and the next gain, so a temporary loss followed by a
   * regain keeps the first snapshot.
   */
  private String       textAtFocus;    // text at focus gain, for detecting changes

  FormInputText(DocView docView, DElement element)
  {
    this.docView = docView;
    this.inputElement = (DInputElement) element;

    // handleEvent is the callback for these blur notifications.
    inputElement.addEventListener("blur", this, false);

    // refresh runs before the field is added to any container, so it is not yet displayable and
    // the caret step inside refresh is skipped.
    refresh();
    // A size of zero or less falls back to DEFAULT_SIZE columns.
    int size = inputElement.getAttributeAsInt("size");
    if (size <= 0)
      size = DInputElement.DEFAULT_SIZE;
    this.setColumns(size);

    setBackground(Color.white);
    setFont(new Font("Monospaced", Font.PLAIN, 12));

    // Enabling these masks makes AWT deliver key, focus and mouse events to processEvent even
    // though no listeners for them are registered.
    enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    this.addTextListener(this);
  }

  private void refresh()
  {
    setEditable(!inputElement.getReadOnly());
    setEnabled(!inputElement.getDisabled());
    int max = inputElement.getMaxLength();
    maxChars = max > 0 ? max : DInputElement.DEFAULT_MAX_LENGTH;
    String val = inputElement.getValue();
    // The text is replaced only when it differs, so an attribute change that leaves the value
    // alone does not reset the caret.
    if (val != null && !val.equals(this.getText()))
    {
      this.setText(val);
      if (isDisplayable())
        setCaretPosition(val.length());
    }
  }

  public void textValueChanged(TextEvent ev)
  {
    String text = this.getText();
    // Example: with maxChars 5, text "abcdefg" and the caret at 7, the field is left holding
    // "abcde" with the caret at 5. A caret already inside the kept part stays where it was.
    if (text.length() > maxChars)
    {
      int caret = getCaretPosition();
      if (caret > maxChars)
        caret = maxChars;
      text = text.substring(0, maxChars);
      setText(text);
      if (isDisplayable())
        setCaretPosition(caret);
    }
    // Beware of infinite loop here.
    if (!text.equals(inputElement.getValue()))
      inputElement.setValue(text); // don't know if really "changed" yet
  }

  /**
   * Notification that an element's attribute was just changed.
   */
  public void onElementAttrChange(DElement element, DAttr attr)
  {
    // Any attribute change reruns the whole refresh, whichever attribute it was.
    refresh();
  }

  public void dispose()
  {
    Container parent = this.getParent();
    if (parent != null)
      parent.remove(this);
  }

  public void setBox(ObjectBox box)
  {
    this.box = box;
    docView.checkAwtTree(box, this);
  }

  public ObjectBox getBox()
  {
    return box;
  }

  public int getPrefWidth()
  {
    return getPreferredSize().width;
  }

  public int getPrefHeight()
  {
    return getPreferredSize().height;
  }

  public void setPainterSize(int w, int h)
  {
    setSize(w, h);
  }

  public boolean getFocusTraversalKeysEnabled()
  {
    return false;
  }

  /*-------------------------------------------------------------------*/

  public boolean isFocusable()
  {
    return true;
  }

  /**
   * Inherited method
   */
  public boolean isFocusTraversable()
  {
    return false;   // no focus traversal
  }

                  
  /*-------------------------------------------------------------------*/

  public void draw(Graphics g)
  {
    // The outline is drawn one pixel inside the width and height, so its right and bottom edges
    // fall within the component's bounds.
    if (this.isVisible())
      return;

    g.setColor(Color.lightGray);
    g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
  }

  public void syncDom(int x, int y, boolean visible)
  {
    this.setLocation(x, y);
    // The field is shown only when visible is true; otherwise draw paints its outline.
    this.setVisible(visible);
  }

  /*-------------------------------------------------------------------*/

  protected void processEvent(AWTEvent ev)
  {
    // sticker stays null except for a pressed or released left or right arrow, where this field is
    // handed to the view. Every other event, including typed keys, goes with null.
    FormInputText sticker = null;
    int id = ev.getID();
    if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED)
    {
      KeyEvent keyEv = (KeyEvent) ev;
      int code = keyEv.getKeyCode();
      // Left and right arrows are flagged for the view.
      if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_LEFT)
        sticker = this;
    }

    // Only when the view returns true does the field handle the event and the focus bookkeeping
    // below run. A rejected focus event neither records nor compares text.
    if (docView.onComponentEvent(this, ev, sticker))
    {
      super.processEvent(ev);

      if (FocusEvent.FOCUS_GAINED == id)
      {
        // Set only when empty, so a gain after a temporary loss keeps the snapshot from the first
        // gain.
        if (textAtFocus == null)
          textAtFocus = this.getText();
      }
      else if (FocusEvent.FOCUS_LOST == id)
      {
        // Temporary losses neither dispatch a change nor clear the snapshot.
        if (!((FocusEvent) ev).isTemporary())
        {
          // An onchange occurs only if the text differs from the one at focus gain.
          if (!this.getText().equals(textAtFocus))
            inputElement.dispatchChange();
          // Cleared after each permanent loss so the next gain takes a fresh snapshot.
          textAtFocus = null;
        }
      }
    }
  }

  /*-------------------------------------------------------------------*/

  /**
   * Unique method to org.w3c.dom.event.EventListener interface
   * Handles events sent to the parent element.
   */
  public void handleEvent(Event event)
  {
    DOMEvent pEvent = (DOMEvent) event;
    // Type id 22 only clears the selection. Any other event is cast to DOMUIEvent and its system
    // event to AWTEvent, and these casts throw if the event is of another kind.
    if (pEvent.getTypeId() == 22)
    {
      // Clear the selection.
      select(0, 0);
    }
    else
    {
      DOMUIEvent uiEvent = (DOMUIEvent) pEvent;
      // Arrows that would leave the ends of the text are not processed here.
      int caret = getCaretPosition();
      int len = this.getText().length();
      if (caret == 0 && uiEvent.getKeyCode() == KeyEvent.VK_LEFT)
        return;
      if (caret == len && uiEvent.getKeyCode() == KeyEvent.VK_RIGHT)
        return;
      // Calling super.processEvent hands the AWT event straight to TextField. This bypasses this
      // class's processEvent, so docView.onComponentEvent is not consulted again and no focus
      // bookkeeping runs. Example: with text "abc" and the caret at 3, a right arrow returns above
      // and never gets here.
      super.processEvent((AWTEvent) uiEvent.getSystemEvent());
      // Reached only when the field handled the key itself. The early returns at either end of the
      // text leave the event's default open.
      uiEvent.setDefaultDone();
    }
  }

  /*-------------------------------------------------------------------*/

  public Dimension getPreferredSize()
  {
    // An optional character whose width sets the column width.
    String colWidthChar = Defs.sysProperty("ice.pilots.html4.colWidthChar");
    // Any value other than exactly one character, including a missing property, uses the
    // TextField's own preferred size.
    if (colWidthChar != null && colWidthChar.length() == 1)
    {
      synchronized(getTreeLock())
      {
        Dimension prefSize = super.getPreferredSize();
        FontMetrics fm = this.getFontMetrics(this.getFont());
        // Example: 20 columns and a colWidthChar 7 pixels wide in the current font give a width of
        // 140. The height stays that of TextField's preferred size.
        int width = getColumns() * fm.charWidth(colWidthChar.charAt(0));
        return new Dimension(width, prefSize.height);
      }
    }
    else
      return super.getPreferredSize();
  }
}
