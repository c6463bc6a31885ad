/*
 * Starts the standalone browser from the command line. It reads options from the arguments,
 * installs a security manager and the URL stream handler factory, and sets the user-agent and
 * emulation properties. It then creates the StormBase and loads modules given with -m:, optionally
 * enables the loading-page detour, and attaches visited-link and parse-tree listeners. Next it
 * picks a callback class from the toolkit name. Finally it opens one viewport for each non-option
 * argument, or the home page if there are none.
 */
package ice.browser;

import ice.debug.Debug;
import ice.setup.storage.DirectoryStorage;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.net.URLStreamHandlerFactory;
import ice.util.security.SecurityKit;

import java.io.File;
import java.net.URL;
import java.util.Vector;

/**
 * Main class for standalone MiniBrowser.
 */
public class Main {
  static final String HOME_URL = "http://www.browser-home.example/";

  static final String helpMsg =
"\n"+
"    ICEbrowser supports several options which might be useful.\n"+
"\n"+
"    This list summarises a few of those options:\n"+
"\n"+
"--help    prints this help\n"+
"-p        prints the DOM tree to ice_output.txt in current directory\n"+
"-t:XXX    names toolkit to use.  Default is awt, another option is swing\n"+
"-nosm     specifies that there should be no security manager\n"+
"-hNUM     specifies height of window\n"+
"-wNUM     specifies width of window\n"+
"-c:XXX    names compatibility mode.  Default is icebrowser. Other options are\n" +
"          'ie' for Internet Explorer 5, and 'ns6' for Netscape 6.";

  static Vector modules = new Vector();
  static int reqWidth = 600;
  static int reqHeight = 600;

  public static final void main(String args[]) {
    String workAgent = "ib";
    String toolkitName = "awt";
    boolean useSecurityManager = true;
    // Unknown options are skipped, a later option overrides an earlier one, and --help prints the
    // text and returns before any setup.
    if (args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        if (args[i].startsWith("-t:")) {
          toolkitName = args[i].substring(3);
        } else if (args[i].startsWith("-w")) {
          // A malformed number such as "-wabc" keeps the default width of 600; the same applies to
          // the height below.
          try { reqWidth = Integer.parseInt(args[i].substring(2)); }
          catch (Exception e) {}
        } else if (args[i].startsWith("-h")) {
          try { reqHeight = Integer.parseInt(args[i].substring(2)); }
          catch (Exception e) {}
        } else if (args[i].startsWith("-c:")) {
          workAgent = args[i].substring(3);
        } else if (args[i].equals("-nosm")) {
          useSecurityManager = false;
        } else if (args[i].equals("--help")) {
          System.out.println(helpMsg);
          return;
        }
      }
    }
    
    // Set system security manager

    if (useSecurityManager && !SecurityKit.usesJava2Security()) {
      SecurityKit.installDefaultSecurityManager();
    }

    // Configure URLStreamHandlers

    URLStreamHandlerFactory f = new URLStreamHandlerFactory();
    URLStreamHandlerFactory.removeStreamHandler("http");
    URLStreamHandlerFactory.removeStreamHandler("https");
    // The JVM accepts this factory only once, so it must be set before any URL opens a connection.
    URL.setURLStreamHandlerFactory(f);

    // Configure "User-Agent" header

    String mode = null;
    // The default "ib" and any unknown -c: value fall through to the last branch, which leaves
    // both properties untouched.
    if(workAgent != null) {
      if(workAgent.equals("ns")) {
        mode = "ns";
        workAgent = "Mozilla/4.7 [en] (Win98; I)";
      } else if(workAgent.equals("ns+")) {
        mode = "ns";
        workAgent = "Mozilla/4.7 [en] ( X11 ; U; "+Defs.sysProperty("os.name")+
          ' '+Defs.sysProperty("os.version")+
          ' '+Defs.sysProperty("os.arch")+" )";
      } else if(workAgent.equals("ns6")) {
        mode = "ns6";
        workAgent = "Mozilla/5.0 (Windows; N; Win98; en-US; m14) Netscape6/6.0b1";
      } else if(workAgent.equals("ie")) {
        mode = "ie";
        workAgent = "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)";
      } else {
        // Unknown mode: leave the user agent unchanged
        workAgent = null;
      }
    }
    if(workAgent != null) {
      Defs.setProperty("ice.browser.http.agent", workAgent);
      Defs.setProperty("ice.browser.emulation", mode);
    }

    StormBase base = new StormBase();
    DirectoryStorage storage = DirectoryStorage.inHomeDir("IB5");

    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-m:")) {
        String mname = args[i].substring(3);
        try {
          // The module name is prefixed with the package, so "-m:Foo" loads ice.browser.Foo, which
          // must implement IBModule; a failure is only traced, and the remaining modules still
          // load.
          Class c = Class.forName("ice.browser."+mname);
          IBModule m = (IBModule) c.newInstance();
          m.initModule(base, storage);
          modules.addElement(m);
        } catch (Exception ex) {
          if (Debug.trace) Debug.trace("Could not load module \""+mname+"\"");
          if (Debug.ex) Debug.ex(ex);
        }
      }
    }

    // Enable http detour if set
    if (Defs.sysPropertyBoolean("ice.browser.http.detour", false)) {
      Detour.getInstance(base);
    }
    
    String propFileName = Defs.sysProperty("ice.browser.parseTreeOutput");
    VisitedLinks visitedLinks = new VisitedLinks();
    base.addPropertyChangeListener(visitedLinks,null);
    
    base.setComponentToolkitName(toolkitName);

    int opened;
    try {
      // The class name is derived from the toolkit, so "-t:swing" loads
      // ice.browser.MyCallback_swing; if it cannot be loaded, main returns without opening any
      // window.
      CallbackImplBase callback = (CallbackImplBase) 
          Class.forName("ice.browser.MyCallback_"+toolkitName).newInstance();
      // The same object serves as both the viewport callback and the scripter callback.
      base.setViewportCallback(callback);
      base.setScripterCallback(callback);
      opened  = 0;
    } catch (Exception e) {
      if (Debug.ex) Debug.ex(e);
      if (Debug.trace) Debug.trace("Could not run browser for toolkit \""+toolkitName+"\"");
      return;
    }

    for (int i = 0; i < args.length; i++) {
      // A ParseTreePrinter is attached when the argument starts with -p or the output property is
      // set; an error while creating it is ignored.
      if (args[i].startsWith("-p") || propFileName != null) {
          try {
              ParseTreePrinter printer = new ParseTreePrinter(propFileName);
              base.addPropertyChangeListener(printer,null);
          } catch( Exception ex ){
              //don't worry
          }
      }
      if (!args[i].startsWith("-")) {
        String uri = args[i];
        File file = new File(uri);
        if(file.exists()) {
          try {
            uri = file.getAbsolutePath();
            if(File.separatorChar == '\\') {
              // Fix path to Ice-expected format.
              uri = "file://localhost/"+uri.replace('\\', '/');
            } else {
              uri = "file://localhost"+uri;
            }
          } catch(RuntimeException ex) {
            // Ignore errors in conversion to normal uri
          }
        } else {
          if(uri.indexOf(":") < 0) {
            uri = "http://"+uri;
          }
        }
        // Viewport ids count up from zero, so the arguments open in icemain0, icemain1, and so on.
        base.renderContent(uri, null, "icemain"+opened);
        opened++;
      }
    }
    // With no page arguments, the home URL opens in icemain0.
    if (opened==0) {
      base.renderContent(HOME_URL, null, "icemain"+opened);
    }
  }

  static void exit(StormBase base) {
    // Browser app specific code to exit.
    base.dispose();
    // Called after base.dispose(), and ends the JVM with status 0.
    System.exit(0);
  }
}
