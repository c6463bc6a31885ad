package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A drop-down standing in for a select element. Options become items, selection flows both ways,
 * and option structure changes are batched.
 */
class FormSelectChoice extends Choice implements Runnable,
                         DSelectElement.SelectPainter, ItemListener, Movable, EventListener
{
  private DocView          docView;
  private DSelectElement   selectElement;
  private ObjectBox         box;

  /**
   * True while this class itself changes items or selection, so itemStateChanged does not report
   * those changes as user choices.
   */
  private boolean updating;

  FormSelectChoice(DocView docView, DElement element)
  {
    this.docView = docView;
    this.selectElement = (DSelectElement) element;
    refresh();
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                 | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    addItemListener(this);
  }

  private void refresh()
  {
   // Optimization for reload case.
    boolean match = true;
    // If the items already equal the option texts in order and number, only the selection is
    // synced.
    int count = getItemCount();
    int i = 0;
    DOptionElement opt = selectElement.firstDOption();
    for (; i < count && opt != null; i++)
    {
      String curr = getItem(i);
      String s = opt.getTextOrEmptyString();
      // Comparing lengths first is a quick reject before equals.
      if (curr.length() != s.length() || !curr.equals(s))
      {
        match = false;
        break;
      }
      opt = selectElement.nextDOption(opt);
    }
    // A match needs three things: no mismatch, every item checked, and no options left over.
    if (match && i == count && opt == null)
    {
        syncSelection();
        return;
    }

    // Any item event raised while rebuilding is ignored.
    updating = true;
    this.removeAll();

    // update items
    for (opt = selectElement.firstDOption(); opt != null; 
          opt = selectElement.nextDOption(opt))
    {
      addItem(opt.getTextOrEmptyString());
    }
    updateEnabled();
    updating = false;

    syncSelection();
  }

  private void syncSelection()
  {
    updating = true;
    int i = selectElement.getSelectedIndex();
    if (i >= 0 && i < getItemCount())      // ignore an index out of range
      select(i);
    updating = false;
  }

  private void updateEnabled()
  {
    this.setEnabled(!selectElement.getDisabled());
  }

  public void itemStateChanged(ItemEvent ev)
  {
    // A Choice has a single selection, so its index is sent directly.
    if (!updating)
      selectElement.setSelectedIndexByUser(this.getSelectedIndex());
  }

  /**
   * Notification that an element's attribute was just changed.
   */
  public void onElementAttrChange(DElement element, DAttr attr)
  {
    updateEnabled();
  }

  /*-------------------------------------------------------------------*/

  boolean refreshPosted = false;
  
  // invoked on the event thread after the delay set by onOptionStructChange
  public void run()
  {
    // Cleared before refresh, so a structure change during refresh schedules another run.
    refreshPosted = false;
    refresh();
  }

  public void onOptionStructChange()
  {
    // Further structure changes within the delay join the pending run.
    if (!refreshPosted)
    {
      refreshPosted = true;
      // Thus invoke refresh only as necessary, i.e. once per 100 msecs.
      docView.getPilot().getStorm().runOnEventThreadLater(this, 100);
    }
  }


  public void onOptionSelectionChange()
  {
    syncSelection();
  }

  /**
   * Notification that an option's attribute was just changed elsewhere.
   */
  public void onOptionAttrChange(DOptionElement option, DAttr attr)
  {
    int index = selectElement.getOptionIndex(option);
    if (index >= 0 && index < this.getItemCount())
    {
      updating = true;
      // The label is compared here, while refresh uses the option text.
      String text = option.getLabel();
      if (text != null && !this.getItem(index).equals(text))
      {
        remove(index);  // rats not "replaceItem" like List
        insert(text, index);
        // Expects setBox to have been called with a non-null box.
        box.invalidate();   // changing widget size
        box.reqReflow();    // update all layout
      }
      updating = false;
    }
  }

  /*-------------------------------------------------------------------*/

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
    // Setting a non-null box re-checks the items against the options; a null box skips that.
    if (box != null)
      refresh();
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
    if (this.isVisible())
      return;

    g.setColor(Color.lightGray);
    g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
  }

  public void syncDom(int x, int y, boolean visible)
  {
    // Lays out before moving and showing.
    super.doLayout();
    this.setLocation(x, y);
    this.setVisible(visible);
  }

  /*-------------------------------------------------------------------*/

  protected void processEvent(AWTEvent ev)
  {
    // Non-null only for up and down arrows, which a drop-down also uses to change selection.
    FormSelectChoice sticker = null;
    if (ev instanceof KeyEvent)
    {
      KeyEvent keyEv = (KeyEvent) ev;
      int code = keyEv.getKeyCode();
      // Up and down arrows are flagged for the view.
      if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)
        sticker = this;
    }

    if (docView.onComponentEvent(this, ev, sticker))
      super.processEvent(ev);
  }

  /*-------------------------------------------------------------------*/

  /**
   * Unique method to org.w3c.dom.event.EventListener interface
   * Handles events sent to the parent element.
   */
  public void handleEvent(Event event)
  {
    DOMEvent pEvent = (DOMEvent) event;
    // Events of this type are ignored; every other event is taken as a UI event.
    if (pEvent.getTypeId() != 22)
    {
      DOMUIEvent uiEvent = (DOMUIEvent) pEvent;
      // Pass the original AWT event on to the component.
      super.processEvent((AWTEvent) uiEvent.getSystemEvent());
      uiEvent.setDefaultDone();
    }
  }

    /**
     * Sets the font of this component.
     * @param f the font to become this component's font;
     *   if this parameter is <code>null</code> then this
     *   component will inherit  the font of its parent. 
     * @see Component#getFont
     * @see Component#isFontSet
     */
    public void setFont(Font f) 
    {
        // The component is removed from its parent and re-added around the font change.
        Container parent = getParent();
        // Requires a parent. Re-adding puts the component at the end of the parent's children.
        parent.remove(this);
        super.setFont(f);
        parent.add(this);
    }
}
