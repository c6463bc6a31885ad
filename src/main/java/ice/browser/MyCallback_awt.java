package ice.browser;

import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

/**
 * Simple implementation of callback class. This class could be used
 * as a starting point for you own implementation of ViewportCallback.
 * It creates java.awt.Frame instances for top-level windows.
 * String resources for the implementation are stored in the class itself.
 *
 */
public class MyCallback_awt extends CallbackImplBase {
  /** Text for "ok" button in modal dialogs */
  public String okText = "Ok";
  
  /** Text for "cancel" button in modal dialogs */
  public String cancelText = "Cancel";

  /** Map from viewport_id to top-level component of the viewport.
    tables of non-top-level components don't have an entry in this table. */
  protected Hashtable windows = new Hashtable();

  /** Create associated top-level component for given viewport.
    Method is called once for each viewport id if it's not a part
    of other top-level component. */
  public Container createTopLevelContainer(Viewport vp) {
    boolean dlg = false;
    ViewportGuiParams gp = vp.getGuiParams();
    if(gp != null) {
      dlg = gp.dialog;
    }
    if(dlg) {
      BrowserDialog dialog = new BrowserDialog(base, vp);
      // Registered by viewport id so disposeTopLevelContainer can find it; the dialog is not made
      // visible here, while the frame is.
      windows.put(vp.getId(), dialog);
      return dialog.getPanel();
    }
    BrowserFrame frame = new BrowserFrame(base, vp);
    windows.put(vp.getId(), frame);
    frame.setVisible(true);
    return frame.getPanel();
  }

  public void disposeTopLevelContainer(Viewport vp) {
    Window win = (Window) windows.get(vp.getId());
    if(win != null) {
      windows.remove(vp.getId());
      win.setVisible(false);
      win.dispose();
      // Closing the last registered window disposes the base and exits the JVM.
      if(windows.isEmpty()) {
        Main.exit(base);
      }
    }
  }

  // Helper methods/classes
  
  static final int ACTION_CLOSE = 1;
  static final int ACTION_SET_TRUE = 2;
  
  private static final class Action implements ActionListener {
    private Dialog dialog;
    private int actionId;
    private Object result;

    Action(Dialog d, int id, Object res) {
      dialog = d;
      actionId = id;
      result = res;
    }

    public void actionPerformed(ActionEvent ae) {
      switch(actionId) {
      case ACTION_CLOSE:
        dialog.setVisible(false);
        break;
      case ACTION_SET_TRUE:
        ((boolean[])result)[0] = true;
        dialog.setVisible(false);
        break;
      default:
      }
    }
  }

  /**
   * Returns top-level AWT frame associated
   * with given viewport. Method can return null
   * if current AWT window model is weird then we can 
   * don't care about it in general case. Let methods
   * return immediate value of script engine... 
   */
  private Frame findFrame(Viewport vp) {
    Container topLevel = vp.getTopLevelContainer();
    if(topLevel instanceof Frame) {
      return (Frame)topLevel;
    }
    // Walks up to the root viewport; a viewport with no parent and no Frame of its own yields
    // null.
    Viewport root = null, k = vp;
    
    while((k = k.getParent()) != null) {
      root = k;
    }
    if(root == null) {
      // With no frame the show methods return defaults: no message, false, or "".
      return null;
    }
    
    topLevel = root.getTopLevelContainer();
    if(topLevel instanceof Frame) {
      return (Frame)topLevel;
    }
    return null;
  }

  /**
   * Creates properly configured dialog for
   * message windows.
   */
  private Dialog createDialog(Frame parent, String title) {
    // Modal, so show blocks until the dialog is hidden; closing the window hides it, which counts
    // as cancel.
    Dialog dlg = new Dialog(parent, title, true);
    dlg.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dlg.setVisible(false);
      }
    });
    return dlg;
  }
  
  private void packAndShow(Dialog dialog, Frame parent) {
    dialog.pack();
    Point pos = parent.getLocation();
    Dimension windowSize = parent.getSize();
    Dimension dlgSize = dialog.getSize();
    // Centred on the parent and clamped at 0; a parent at (100,50) sized 400x300 with a 200x100
    // dialog gives (200,150).
    int x = pos.x + (windowSize.width - dlgSize.width) / 2;
    if(x < 0) { 
        x = 0;
    }
    int y = pos.y + (windowSize.height - dlgSize.height) / 2;
    if(y < 0) {
        y = 0;
    }
        
    dialog.setLocation(x, y);
    dialog.show();
    // Runs only after the modal show has returned, releasing the dialog's native resources.
    dialog.dispose();
  }
   
  void showMessage(Viewport vp, String title, String message) {
    Frame parent = findFrame(vp);
    if(parent == null) {
      return;
    }
    Dialog dlg = createDialog(parent, title);
    Panel content = new Panel();
    content.add(new MultiLabel(message, 100));
    Button ok = new Button(okText);
    ok.addActionListener(new Action(dlg, ACTION_CLOSE, null));
    dlg.add(content, BorderLayout.NORTH);
    dlg.add(ok, BorderLayout.SOUTH);
    packAndShow(dlg, parent);
  }
  
  boolean showConfirmation(Viewport vp, String title, String message) {
    boolean[] accepted = new boolean[]{false};
    Frame parent = findFrame(vp);
    if(parent == null) {
      return false;
    }
    Dialog dlg = createDialog(parent, title);
    Panel content = new Panel();
    content.add(new MultiLabel(message, 100));
    Button ok = new Button(okText);
    ok.addActionListener(new Action(dlg, ACTION_SET_TRUE, accepted));
    Button cancel = new Button(cancelText);
    cancel.addActionListener(new Action(dlg, ACTION_CLOSE, null));
    Panel buttons = new Panel();
    buttons.add(ok);
    buttons.add(cancel);
    dlg.add(content, BorderLayout.NORTH);
    dlg.add(buttons, BorderLayout.SOUTH);
    packAndShow(dlg, parent);
    return accepted[0];
  }

  String showPrompt(Viewport vp, String title, String message, String defaultInput) {
    boolean[] accepted = new boolean[] { false };
    Frame parent = findFrame(vp);
    if(parent == null) {
      return "";
    }
    Dialog dlg = createDialog(parent, title);
    Panel content = new Panel();
    content.setLayout(new GridLayout(2, 1));
    content.add(new MultiLabel(message, 100));
    TextField tf = new TextField(defaultInput, 30);
    // Enter in the text field acts like OK.
    tf.addActionListener(new Action(dlg, ACTION_SET_TRUE, accepted));
    content.add(tf);
    Button ok = new Button(okText);
    ok.addActionListener(new Action(dlg, ACTION_SET_TRUE, accepted));
    Button cancel = new Button(cancelText);
    cancel.addActionListener(new Action(dlg, ACTION_CLOSE, null));
    Panel buttons = new Panel();
    buttons.add(ok);
    buttons.add(cancel);
    dlg.add(content, BorderLayout.NORTH);
    dlg.add(buttons, BorderLayout.SOUTH);
    packAndShow(dlg, parent);
    // Cancel or closing the window returns defaultInput, not the edited text.
    return accepted[0] ? tf.getText() : defaultInput;
  }
}
