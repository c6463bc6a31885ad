/*
 * Parses pages with Html4Kit.parse, which builds a document without showing it, and compares the
 * short tree form, where '*' marks elements the parser added. The tests cover implied html, head
 * and body, entity decoding and raw-text elements, kept blanks, dropped unknown tags, end tags
 * HTML implies, table repair, forms in tables, charset switching and generated content fed in
 * pieces.
 */
package ice.pilots.html4;

import static ice.pilots.html4.Html4Kit.body;
import static ice.pilots.html4.Html4Kit.parse;
import static ice.pilots.html4.Html4Kit.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParserTest {
    @Test
    void pageWithoutHtmlHeadAndBodyGetsThem() {
        DDocument doc = parse("<!DOCTYPE html><title>A &amp; B</title><p>x<!-- <p> -->y</p>"
            + "<p>late<title>other</title> end");
        // The comment goes, joining "x" and "y"; a title inside the body is dropped with its text,
        // leaving "late" and " end" as separate nodes, and the document title stays the first one.
        assertEquals("#document(HTML*(HEAD*(TITLE(\"A & B\")),BODY*(P(\"xy\"),P(\"late\",\" end\"))))",
                     tree(doc));
        assertEquals("A & B", doc.getTitle());
        assertEquals("BODY*(P(\"x\",\"after\"))", body("<p>x<title></title>after"));
    }

    @Test
    void entitiesAreDecodedOutsideScriptAndStyle() {
        // &amp without a semicolon is decoded and &bogus; kept; script and style text stays raw;
        // textarea and pre lose their leading newline and &amp; in textarea becomes "&"; the tab
        // in pre shows as a blank.
        assertEquals("BODY*(P(\"<é€A& &bogus; \",SCRIPT(\"a<b && c('</p>')\"),TEXTAREA(\"&x\n\"),"
                     + "STYLE(\"i { content: '&amp;' }\")),PRE(\" a\"))",
                     body("<p>&lt;&eacute;&#8364;&#x41;&amp &bogus; <script>a<b && c('</p>')</script>"
                          + "<textarea>\n&amp;x\n</textarea><style>i { content: '&amp;' }</style><pre>\n\ta</pre>"));
        // Sixty lines make one text node, each newline becoming a blank.
        assertEquals("BODY*(P(\"" + "a & b ".repeat(60) + "\"))", body("<p>" + "a &amp; b\n".repeat(60)));
    }

    @Test
    void aBlankAfterAnImageOrControlIsKept() {
        // Runs of blanks and newlines collapse to one blank, yet a blank after an image or control
        // is still kept as its own node.
        assertEquals("BODY*(P(\"a \",IMG,\" \",INPUT,\" \",SELECT,\" \",B(\"b\")))",
                     body("<p>a <img> <input>  <select></select>\n <b>b</b>"));
    }

    @Test
    void aDroppedTagTakesItsNamespaceDeclarationsAlong() {
        // foo and the s: prefixed elements are dropped but their text stays; the B after them is
        // still HTML, so the default namespace declared on s:i went with it.
        assertEquals("BODY*(P(\"a\",\"c\",\"b\",\"d\",B(\"e\")))",
                     body("<p>a<foo xmlns:s='urn:x'>c<s:b>b</s:b><s:i xmlns='urn:x'>d</s:i><b>e</b>"));
    }

    @Test
    void openElementsEndWhereHtmlEndsThem() {
        assertEquals("BODY*(P(\"a\"),UL(LI(\"1\"),LI(\"2\",B(\"b\"))),P(\"c\"),DIV(\"d\"),"
                     + "DL(DT(\"t\"),DD(\"d\"),DT(\"u\")),SELECT(OPTION(\"x\"),OPTION(\"y\")))",
                     body("<p>a<ul><li>1<li>2<b>b</ul><p>c<div>d</div><dl><dt>t<dd>d<dt>u</dl>"
                          + "<select><option>x<option>y</select>"));
    }

    @Test
    void tablesGetTheirImpliedPartsAndLoseMisplacedContent() {
        // Text and the B misplaced inside the table end up before it; the first row's TBODY and TR
        // are implied, while the explicit THEAD and TBODY are not starred.
        assertEquals("BODY*(\"oops \",B(\"b\"),TABLE(TBODY*(TR*(TD(\"1\"),TD(\"2\")),TR(TD(\"3\")))),"
                     + "TABLE(THEAD(TR(TH(\"h\"))),TBODY(TR(TD(\"4\")))))",
                     body("<table>\n<td>1 <td>2 \n<tr><td>3</td> oops <b>b</b>\n</table>"
                          + "<table><thead><tr><th>h<tbody><tr><td>4</table>"));
    }

    @Test
    void formInTableHoldsTheControlsOfItsCells() {
        DDocument doc = parse("<table><form action=x><tr><td><input name=a><td><select name=b></select>"
                              + "</form></table><input name=c>");
        // The form stays an empty FORM in the first cell, yet gets the two controls of the cells;
        // c, after the table, has no form.
        assertEquals("BODY*(TABLE(TBODY*(TR(TD(FORM,INPUT),TD(SELECT)))),INPUT)", tree(doc.getDBody()));
        DFormElement form = (DFormElement) doc.getForms().item(0);
        assertEquals(2, form.getLength());
        assertEquals(null, ((DInputElement) doc.getElementsByName("c").item(0)).getDForm());
    }

    @Test
    void metaCharsetReadsThePageAgainUnlessTheHeaderLockedIt() throws Exception {
        byte[] page = "<meta charset=windows-1252><p>\u20ac</p>".getBytes("windows-1252");
        // The meta charset makes the parser read the windows-1252 bytes again in that charset.
        assertEquals("BODY*(P(\"\u20ac\"))", tree(Html4Kit.parse(page, null, false).getDBody()));
        // With the ISO-8859-1 charset locked, the meta is ignored and the two UTF-8 bytes of é
        // read as two Latin-1 characters.
        assertEquals("BODY*(P(\"\u00c3\u00a9\"))",
                     tree(Html4Kit.parse("<meta http-equiv=Content-Type content='text/html; charset=koi8-r'><p>\u00e9"
                                         .getBytes("UTF-8"), "ISO-8859-1", true).getDBody()));
    }

    @Test
    void scriptOutputIsParsedWhereTheScriptWrote() throws Exception {
        DDocument doc = new DOM().createDDocument(null, true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // The tag "<b" is cut across two pieces of generated content; the parser must hold it
        // until its rest arrives, and the last call with true ends the input.
        lex.appendGeneratedContent("<p>one <b");
        lex.parse(true, false);
        lex.appendGeneratedContent(">two</b>");
        lex.parse(false, false);
        lex.parse(false, true);
        assertEquals("BODY*(P(\"one \",B(\"two\")))", tree(doc.getDBody()));
    }
}
