package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.Viewport;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * A form. Its controls are those parsed while it was open, which need not lie inside
 * it in the tree (a form that opens in a table holds the controls of its cells).
 * Sending gathers their values into a FormSubmitData and loads the action URL: with
 * them as query for GET, as the body of the request for POST.
 */
public class DFormElement extends DElement implements HTMLFormElement {
    private final Vector controls = new Vector();

    DFormElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** Adds a control parsed while the form is open. */
    void addHackElement(DElement control) {
        controls.addElement(control);
        if (control instanceof FormTypeElement) {
            ((FormTypeElement) control).form = this;
        }
    }

    /** Sends the form after the submit event (19), unless a listener prevents it. */
    void submitWithEvent(DInputElement submitter) {
        DOMEvent e = doc.createDOMEvent(19, this);
        doc.processEvent(e);
        if (!e.isDefaultCancelled()) {
            send(submitter);
        }
    }

    /**
     * The Enter key in a text field sends the form, as its first submit button would.
     * @return true when the form was sent
     */
    boolean submitUsingSubmitkey() {
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof DInputElement && ((DInputElement) c).getType().equals("submit")) {
                submitWithEvent((DInputElement) c);
                return true;
            }
        }
        return false;
    }

    /** Returns the data the form sends when <code>owner</code> sends it. */
    FormSubmitData getSubmitData(Object owner) {
        String charset = getAcceptCharset();
        if (charset == null || charset.trim().length() == 0) {
            charset = doc.getInputEncoding() != null ? doc.getInputEncoding() : "ISO-8859-1";
        }
        FormSubmitData data = new FormSubmitData(charset.trim().split("[ ,]")[0]);
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof FormTypeElement) {
                ((FormTypeElement) c).recordData(data, owner);
            }
        }
        return data;
    }

    private void send(Object owner) {
        String url = doc.resolveUrl(getAction() != null ? getAction() : "");
        String target = getTarget();
        if (target == null || target.length() == 0) {
            target = doc.getBaseTarget();
        }
        if (url == null || doc.pilot == null) {
            return;
        }
        try {
            FormSubmitData data = getSubmitData(owner);
            if (!"post".equalsIgnoreCase(getMethod())) {
                int q = url.indexOf('?');
                doc.pilot.renderContent((q >= 0 ? url.substring(0, q) : url) + "?"
                                        + data.getURLEncoded(), null, target);
                return;
            }
            String type = getEnctype();
            byte[] body;
            if (type != null && type.equalsIgnoreCase("multipart/form-data")) {
                String boundary = "----------" + Long.toHexString(System.currentTimeMillis());
                body = data.getMultipart(boundary);
                type = type + "; boundary=" + boundary;
            } else {
                body = data.getURLEncoded().getBytes("ISO-8859-1");
                type = "application/x-www-form-urlencoded";
            }
            ContentLoader loader = new ContentLoader(url, null);
            loader.setPostData(body, type);
            loader.setReferer(doc.getBaseUrl());
            Viewport v = doc.pilot.getTargetViewport(target);
            if (v == null) {
                doc.pilot.getStorm().renderContent(loader, target);
                return;
            }
            doc.pilot.getStorm().renderViewportContent(loader, v);
        } catch (IOException ex) {
            if (Debug.ex) Debug.ex(ex);
        }
    }

    // ---- org.w3c.dom.html.HTMLFormElement

    public HTMLCollection getElements() {
        return new DNodeList((Vector) controls.clone());
    }

    public int getLength() {
        return controls.size();
    }

    public String getName() {
        return getAttribute(63);
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    public String getAcceptCharset() {
        return getAttribute(2);
    }

    public void setAcceptCharset(String charset) {
        setAttribute(2, charset);
    }

    public String getAction() {
        return getAttribute(5);
    }

    public void setAction(String action) {
        setAttribute(5, action);
    }

    public String getEnctype() {
        return getAttribute(39);
    }

    public void setEnctype(String enctype) {
        setAttribute(39, enctype);
    }

    public String getMethod() {
        return getAttribute(61);
    }

    public void setMethod(String method) {
        setAttribute(61, method);
    }

    public String getTarget() {
        return getAttribute(108);
    }

    public void setTarget(String target) {
        setAttribute(108, target);
    }

    /** Sends the form without the submit event. */
    public void submit() {
        send(null);
    }

    /** Restores the controls after the reset event (20), unless a listener prevents it. */
    public void reset() {
        DOMEvent e = doc.createDOMEvent(20, this);
        doc.processEvent(e);
        if (!e.isDefaultCancelled()) {
            for (int i = 0; i < controls.size(); i++) {
                Object c = controls.elementAt(i);
                if (c instanceof FormTypeElement) {
                    ((FormTypeElement) c).reset();
                }
            }
        }
    }

    // ---- scripts

    /** A control by its name or id comes before the form's own members. */
    public Object getDynamicValue(String name, DynEnv env) {
        Object control = getElements().namedItem(name);
        if (control != null) {
            return control;
        }
        switch (name) {
            case "elements":
                return getElements();
            case "length":
                return env.wrapInt(getLength());
            case "submit":
            case "reset":
                return env.wrapMethod(this, name);
        }
        return super.getDynamicValue(name, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        if (name.equals("submit")) {
            submit();
            return env.wrapVoid();
        }
        if (name.equals("reset")) {
            reset();
            return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }
}
