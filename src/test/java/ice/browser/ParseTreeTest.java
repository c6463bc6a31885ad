/*
 * Runs the browser with -p on a page of loose HTML and polls the file named by
 * ice.browser.parseTreeOutput for the tree it writes. The expected tree adds HTML, HEAD, BODY and
 * TBODY, closes the open cell and list items, decodes &amp; and gives the input its default type.
 */
package ice.browser;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.Poll;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseTreeTest {
    @TempDir
    static File dir;

    @Test
    void pageTreeIsWrittenRepairedToTheNamedFile() throws Exception {
        File page = new File(dir, "page.html");
        Files.writeString(page.toPath(), "<style>p { color: red }</style>"
            + "<table><tr><td>a &amp; b</table><ul><li>1<li>2</ul><form><input name=q></form>");
        File out = new File(dir, "tree.txt");
        System.setProperty("ice.browser.parseTreeOutput", out.getPath());
        Main.main(new String[] {"-nosm", "-p", page.getPath()});
        String tree = "<HTML>\n  <HEAD>\n    <STYLE>\n      p { color: red }\n  <BODY>\n    <TABLE>\n"
            + "      <TBODY>\n        <TR>\n          <TD>\n            a & b\n    <UL>\n      <LI>\n        1\n"
            + "      <LI>\n        2\n    <FORM>\n      <INPUT name=\"q\" type=\"text\">\n";
        Poll.until(() -> out.exists() && tree.equals(read(out)));
    }

    static String read(File f) {
        try {
            // Line separators become "\n" so the expected string holds on any platform; null while
            // the file is not yet readable keeps the poll waiting.
            return Files.readString(f.toPath()).replace(System.lineSeparator(), "\n");
        } catch (Exception e) {
            return null;
        }
    }
}
