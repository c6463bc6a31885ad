/*
 * Handles the messages that the viewport and script engine send to the browser, and reduces each
 * one to one of three abstract dialog calls that a toolkit-specific subclass supplies: a message,
 * a confirmation or a prompt. Script close requests, long-running script checks, alert, confirm
 * and prompt all go through these dialogs. Script errors are formatted into a single report, which
 * is traced when debugging is on and shown as a dialog only when reportScriptExceptions is set.
 * The StormBase passed to init is kept for subclasses, which also create and dispose the top-level
 * containers.
 */
package ice.browser;

import ice.debug.Debug;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.Defs;

import java.awt.Container;

/**
 * Base class to handle messages send by IceBrowser.
 *
 */
public abstract class CallbackImplBase implements ViewportCallback, ScripterCallback {
  /**
   * Configuration option to indicate the Scipter should report exceptions.
   */
  boolean reportScriptExceptions = false;

  /**
   * Null until init stores the StormBase; subclasses read it from here.
   */
  StormBase base;

  public void init(StormBase base) {
    this.base = base;
  }

  public void processViewportMessage(Viewport viewport, String name, 
      Object oldValue, Object newValue) {
  }

  // Open/close windows
  
  public boolean allowScriptClose(Viewport vp, boolean allowByDefault) {
    // A dialog appears only when the engine would refuse the close by default; otherwise the close
    // is approved silently.
    if(!allowByDefault) {
      return showConfirmation(vp, "Script Request Conformation",
          "Close the window as requested by script code?");
    } else {
      return true;
    }
  }

  // Scipter messages
  
  public long getMaxScriptRunningTime() {
    // Limit in milliseconds, taken from the system property, with 5000 as the default.
    return Defs.sysPropertyInt("ice.scripters.timelimit", 5000);
  }
  
  /**
   * A true result asks the engine to stop the script, and the answer comes from the subclass
   * confirmation dialog.
   */
  public boolean interruptLongRunningScript(Viewport vp, long runningTime) {
    return showConfirmation(vp, "Script Problem", 
        "Long running script is detected (run time = "+runningTime+" ms). Terminate it?");
  }
  
  public void reportScriptError(Viewport viewport, boolean isWarning, String message,
      String sourceName, int lineNumber, String line, int column) {
    // The warning flag selects only the header, and the body is built the same way in both cases.
    String header = isWarning ? "SCRIPT WARNING" : "SCRIPT ERROR";
    StringBuffer sb = new StringBuffer();
    sb.append(sourceName);
    sb.append(':');
    sb.append(lineNumber+1);
    sb.append(':');
    sb.append(column);
    sb.append(": ");
    sb.append(message);
    if(line != null) {
      sb.append('\n');
      sb.append(line);
      sb.append('\n');
      // Puts column-1 dots before the caret, so the caret falls under a one-based column; for
      // column 3 the result is "..^", and for column 0 or 1 there are no dots.
      for(int k = 0; k < column-1; ++k) {
        sb.append('.');
      }
      sb.append('^');
    }
    String body = sb.toString();
    if (Debug.trace) {
      Debug.trace(header+": "+body);
    }
    // Defaults to false, so script errors appear only in the trace unless the option is set.
    if(reportScriptExceptions) {
      showMessage(viewport, header, body);
    }
  }

  public void scriptAlert(Viewport vp, String message) {
    showMessage(vp, "Script Alert", message);
  }

  public boolean scriptConfirm(Viewport vp, String message) {
    return showConfirmation(vp, "Script Confirm", message);
  }

  public String scriptPrompt(Viewport vp, String message, String defaultInput) {
    return showPrompt(vp, "Script Prompt", message, defaultInput);
  }

  /**
   * Scripter reported that javascript code calls window.print.
   * Ignore the message.
   */
  public void scriptPrint(Viewport vp) {
    if(Debug.trace) Debug.trace("window.print is called from script");
  }

  /**
   * Shows the warning message with "OK" button.
   */
  abstract void showMessage(Viewport vp, String title, String message);

  /**
   * Shows the confirmation dialog with OK/CANCEL buttons.
   */
  abstract boolean showConfirmation(Viewport vp, String title, String message);

  /**
   * Show text input dialog with OK button and optional
   * CANCEL button.
   */
  abstract String showPrompt(Viewport vp, String title, 
          String message, String defaultText);
  
  /** Creating and disposing top-level components */
  public abstract void disposeTopLevelContainer(Viewport viewport);

  public abstract Container createTopLevelContainer(Viewport viewport);
}
