/*
 * Shows a file upload input element as a panel holding a text field for the path and a Browse
 * button that opens a file dialog. refresh copies read-only, disabled, maxlength and value from
 * the element into the text field. textValueChanged truncates the field's text to maxChars and
 * writes it to the element on every change. Choosing a file in the dialog puts the directory plus
 * the file name into the field. Events reach the panel's own handling only if
 * docView.onComponentEvent accepts them, and focus gain and loss on the panel compare the field's
 * text to decide whether to dispatch a change.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormInputUpload extends Panel implements ObjectPainter, TextListener, Movable, ActionListener
{
  private DocView docView;
  private DInputElement inputElement;

  private ObjectBox box;
  private TextField textField = null;
  private Button browseButton = null;
  /**
   * Used only as the owner of the file dialog; it is never shown itself.
   */
  private Frame frame = null;
  private FileDialog fileDialog = null;
  /**
   * Starts at 100 and is replaced by any nonzero maxlength in refresh. A zero maxlength keeps the
   * current limit.
   */
  private int          maxChars = 100;

  /**
   * Null between a permanent focus loss and the next gain, so only the first gain after a loss
   * takes a snapshot.
   */
  private String       textAtFocus;    // text at focus gain, for detecting changes

  FormInputUpload(DocView docView, DElement element)
  {
    this.docView = docView;
    this.inputElement = (DInputElement) element;

    textField = new TextField();
    browseButton = new Button("Browse");
    frame = new Frame();
    // The dialog is built once here and reused for every Browse click.
    fileDialog = new FileDialog(frame);
    browseButton.setBackground(Color.lightGray);


    // refresh runs before the panel has a parent, so the text field is not displayable and the
    // caret step is skipped.
    refresh();
    int size = inputElement.getAttributeAsInt("size");
    if (size <= 0)
      size = DInputElement.DEFAULT_SIZE;
    // Columns are set on the inner text field, and a size of zero or less uses DEFAULT_SIZE.
    textField.setColumns(size);
    this.setLayout(new BorderLayout());
    this.add(textField, BorderLayout.CENTER);
    this.add(browseButton, BorderLayout.EAST);

    textField.setBackground(Color.white);
    textField.setFont(new Font("Monospaced", Font.PLAIN, 12));

    // Events are enabled on the panel, not on the text field or button, so processEvent and the
    // focus tracking see only events aimed at the panel itself.
    enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    textField.addTextListener(this);
    browseButton.addActionListener(this);
  }

  private void refresh()
  {
    textField.setEditable(!inputElement.getReadOnly());
    textField.setEnabled(!inputElement.getDisabled());
    int max = inputElement.getMaxLength();
    if (max != 0)
      maxChars = max;
    String val = inputElement.getValue();
    // A file input without a value, as after a reset, shows an empty field.
    if (val == null)
      val = "";
    if (val != null && !val.equals(textField.getText()))
    {
      textField.setText(val);
    }
    // The caret moves to the end on every refresh that has a peer, even when the text did not
    // change.
    if (val != null && textField.isDisplayable())
        textField.setCaretPosition(val.length());
  }

  public void textValueChanged(TextEvent ev)
  {
    String text = textField.getText();
    // Example: with maxChars 100, a 120-character path is cut to its first 100 characters and the
    // caret is set to 100.
    if (text.length() > maxChars)
    {
      text = text.substring(0, maxChars);
      textField.setText(text);
      if (textField.isDisplayable())
        textField.setCaretPosition(maxChars);
    }
    // Unlike the plain text input, the element is written on every text event, even when its value
    // already matches.
    inputElement.setValue(text); // don't know if really "changed" yet
  }

  /**
   * Notification that an element's attribute was just changed.
   */
  public void onElementAttrChange(DElement element, DAttr attr)
  {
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
    if (this.isVisible())
      return;

    g.setColor(Color.lightGray);
    g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
  }

  public void syncDom(int x, int y, boolean visible)
  {
    this.setLocation(x, y);
    // Validating first lets the BorderLayout place the text field and button before the panel is
    // moved and shown.
    if (!isValid())
      validate();
    this.setVisible(visible);
  }

    public void actionPerformed(ActionEvent actionEvent) {
        // show blocks until the dialog closes, because a FileDialog is modal.
        fileDialog.show();
        // No file chosen when the dialog was cancelled.
        if (fileDialog.getFile() == null)
            return;
        // The path is the dialog's directory string followed directly by the file name.
        String fileLocation = fileDialog.getDirectory() + fileDialog.getFile();
        textField.setText(fileLocation);
    }

  /*-------------------------------------------------------------------*/

  protected void processEvent(AWTEvent ev)
  {
    // Component.processEvent routes focus events to processFocusEvent, so focus tracking happens
    // only for events the view accepts.
    if (docView.onComponentEvent(this, ev))
      super.processEvent(ev);
  }

  protected void processFocusEvent(FocusEvent ev)
  {
    int id = ev.getID();
    if (FocusEvent.FOCUS_GAINED == id)
        handleFocusGained(ev);
    else if (FocusEvent.FOCUS_LOST == id)
        handleFocusLost(ev);
    super.processFocusEvent(ev);
  }

  private void handleFocusGained(FocusEvent ev)
  {
      if (textAtFocus == null)
        textAtFocus = textField.getText();
  }

  private void handleFocusLost(FocusEvent ev)
  {
      // Temporary losses neither dispatch a change nor clear the snapshot.
      if (ev.isTemporary())
        return;

          // An onchange occurs only if the text differs from the one at focus gain.
          if (!textField.getText().equals(textAtFocus))
            inputElement.dispatchChange();
          // Cleared after each permanent loss so the next gain takes a fresh snapshot.
          textAtFocus = null;
  }
}
