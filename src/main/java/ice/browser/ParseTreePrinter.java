/*
 * Listens to a viewport for the end of each content load, then writes the pilot's document to a
 * file as an indented tree. propertyChange filters the events and opens the writer; print walks
 * the nodes depth first, each child two spaces deeper than its parent. Each finished load
 * overwrites the file from the start.
 */
package ice.browser;

import ice.storm.Pilot;
import ice.storm.Viewport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes the document tree of each page loaded into a file, one line per node indented by its
 * depth: elements with their attributes, and text.
 */
public class ParseTreePrinter implements PropertyChangeListener {
    private final String fileName;

    /**
     * @param fileName the file to write, or null for ice_output.txt in the current folder
     */
    public ParseTreePrinter(String fileName) {
        this.fileName = fileName != null ? fileName : "ice_output.txt";
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Only a contentLoading event whose new value is "end" goes on; "error" and all other
        // events return here.
        if (!"contentLoading".equals(e.getPropertyName()) || !"end".equals(e.getNewValue())) {
            return;
        }
        Pilot pilot = ((Viewport) e.getSource()).getPilot();
        // A viewport with no pilot, or a pilot with no document yet, writes nothing.
        Node doc = pilot == null ? null : pilot.getDocument();
        if (doc == null) {
            return;
        }
        try {
            PrintWriter out = new PrintWriter(new FileWriter(fileName));
            print(out, doc, "");
            out.close();
        } catch (IOException ex) {
            // A failed write is printed only when Debug.ex is on; otherwise it is dropped.
            if (ice.debug.Debug.ex) ice.debug.Debug.ex(ex);
        }
    }

    private static void print(PrintWriter out, Node node, String indent) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            StringBuffer sb = new StringBuffer(indent).append('<').append(node.getNodeName());
            NamedNodeMap attrs = node.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                // Attribute values are written as they are, with no escaping.
                sb.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
            }
            out.println(sb.append('>'));
        } else if (node.getNodeType() == Node.TEXT_NODE) {
            // Whitespace-only text is skipped, and inner newlines become spaces: "  a\nb " prints
            // as "a b".
            String text = node.getNodeValue().trim().replace('\n', ' ');
            if (text.length() != 0) {
                out.println(indent + text);
            }
        } else if (node.getNodeType() != Node.DOCUMENT_NODE) {
            // Other nodes, comments say, print only their node name, such as "#comment".
            out.println(indent + node.getNodeName());
        }
        // The document node adds no indent, so the root element starts at column 0.
        String inner = node.getNodeType() == Node.DOCUMENT_NODE ? indent : indent + "  ";
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            print(out, c, inner);
        }
    }
}
