/*
 * Checks how the html4 CSS code turns text into style objects: a sheet built from a string, an
 * inline declaration, the sheets and inline styles of a parsed page, the fixed ids of property
 * names and keywords, and the helpers that read numbers and colours from attributes. Each test
 * builds its input, then reads the result back through the DOM style interfaces and through fields
 * such as selectors and specificity. The shared DOM instance feeds both the build helper and the
 * inline style test.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.stylesheets.StyleSheetList;

class CSSParserTest {
    private final DOM dom = DOM.getInstance(new StormData());

    private DStyleSheet build(String css) throws Exception {
        DStyleSheet sheet = new DStyleSheet(null, 3, null, null, null);
        new CSSBuilder(null, dom).build(sheet, new StringReader(css), "http://host/css/main.css");
        return sheet;
    }

    private static DCSSRule rule(DStyleSheet sheet, int i) {
        // The cast reaches what CSSRule lacks, such as the parsed selectors, getHref and getMedia.
        return (DCSSRule) sheet.getCssRules().item(i);
    }

    @Test
    void aSheetBecomesItsRulesAndWhatIsNotCssIsDropped() throws Exception {
        // The text is wrapped in HTML comment markers, which the parser passes over, and it holds
        // things that must vanish: an unknown property, a colour given to width, the malformed
        // selector div..x and an @page rule.
        DStyleSheet sheet = build("<!-- @import 'print.css' print;\n"
            + "h1, ul.menu > li:hover { color: red; margin: 1px 2px /* note */; bogus: 1; width: red }\n"
            + "@media screen { p + p { background: url(bg.gif) #fff no-repeat } }\n"
            + "div..x { color: red } @page { margin: 1in } a[href] { color: blue !important; color: green } -->");
        CSSRuleList rules = sheet.getCssRules();
        // Only the import, the h1 rule, the media rule and the a[href] rule remain; div..x and
        // @page leave no rule behind.
        assertEquals(4, rules.getLength());
        assertEquals(CSSRule.IMPORT_RULE, rules.item(0).getType());
        assertEquals("http://host/css/print.css", rule(sheet, 0).getHref());
        assertEquals("print", rule(sheet, 0).getMedia().getMediaText());

        DCSSRule style = rule(sheet, 1);
        assertEquals("h1, ul.menu > li:hover", style.getSelectorText());
        assertEquals("li", style.selectors[1].tag);
        assertEquals('>', style.selectors[1].combinator);
        assertEquals("ul", style.selectors[1].prev.tag);
        assertEquals(CSSLayout.PSEUDO_HOVER, style.selectors[1].pseudo);
        // 202 fits a weight of 100 for each class or pseudo-class and 1 for each tag: .menu and
        // :hover give 200, ul and li give 2.
        assertEquals(202, style.selectors[1].specificity);
        assertEquals("rgb(255, 0, 0)", style.getStyle().getPropertyValue("color"));
        assertEquals("2px", style.getStyle().getPropertyValue("margin-left"));
        // margin: 1px 2px gives four sides, with left and right taking 2px; add color for five,
        // while bogus and width: red are dropped.
        assertEquals(5, style.getStyle().getLength());

        DCSSRule media = rule(sheet, 2);
        assertEquals(CSSRule.MEDIA_RULE, media.getType());
        DCSSRule inner = (DCSSRule) media.getCssRules().item(0);
        assertEquals("url(http://host/css/bg.gif)", inner.getStyle().getPropertyValue("background-image"));
        assertEquals("no-repeat", inner.getStyle().getPropertyValue("background-repeat"));
        // The !important blue keeps its place against the later plain green.
        assertEquals("rgb(0, 0, 255)", rule(sheet, 3).getStyle().getPropertyValue("color"));

        // insertRule returns the index it used, and the same live list object sees the new rule.
        assertEquals(1, sheet.insertRule("em { z-index: 3 }", 1));
        assertEquals("em { z-index: 3; }", rules.item(1).getCssText());
        // A selector that does not parse throws instead of inserting, so the list stays at five
        // until the delete takes it back to four.
        assertThrows(DOMException.class, () -> sheet.insertRule("em..x { }", 0));
        sheet.deleteRule(1);
        assertEquals(4, rules.getLength());
    }

    @Test
    void anInlineStyleHoldsEachPropertyOnce() {
        // A declaration on a bare style rule, with no owner element.
        DStyleDeclaration style = new DStyleDeclaration(dom, new DCSSRule(CSSRule.STYLE_RULE, null, null), null);
        // color appears twice and the later rgb(0, 50%, 0) wins, 50% of 255 rounding to 128;
        // z-index: x is not a valid value and is dropped.
        style.setCssText("color: red; border: 2px solid; font: italic bold 12px/1.5 \"Times New Roman\", serif;"
                         + " color: rgb(0, 50%, 0); padding: 1px 2px 3px; z-index: x");
        assertEquals("rgb(0, 128, 0)", style.getPropertyValue("color"));
        assertEquals("2px", style.getPropertyValue("border-left-width"));
        assertEquals("solid", style.getPropertyValue("border-bottom-style"));
        // The border shorthand gave no colour, so the colour longhands are absent and read as null
        // rather than as an empty string.
        assertNull(style.getPropertyValue("border-top-color"));
        assertEquals("bold", style.getPropertyValue("font-weight"));
        assertEquals("1.5", style.getPropertyValue("line-height"));
        assertEquals("\"Times New Roman\", serif", style.getPropertyValue("font-family"));
        // padding: 1px 2px 3px has no fourth value, so left takes the right side's 2px.
        assertEquals("2px", style.getPropertyValue("padding-left"));
        assertNull(style.getPropertyValue("z-index"));
        // One colour, eight border longhands (width and style for each side), six from font and
        // four padding sides.
        assertEquals(1 + 8 + 6 + 4, style.getLength());
        style.setProperty("width", "10em", "");
        assertEquals("10em", style.getPropertyValue("width"));
    }

    @Test
    void aPageHoldsItsStyleAndLinkedSheetsAndInlineStyles() throws Exception {
        File linked = File.createTempFile("linked", ".css");
        linked.deleteOnExit();
        Files.writeString(linked.toPath(), "h1 { color: green }");
        StringBuilder css = new StringBuilder();
        // Thirty rules in one style element, to check that none is lost.
        for (int i = 0; i < 30; i++) {
            css.append(".c").append(i).append(" { color: red }\n");
        }
        DDocument doc = Html4Kit.parse("<style>" + css + "</style><link rel=stylesheet href='"
            + linked.toURI() + "'><p id=p style='color: blue; width: 3px'>x");
        StyleSheetList sheets = doc.getStyleSheets();
        // The style element and the link each give one sheet, in document order; the style
        // attribute adds none.
        assertEquals(2, sheets.getLength());
        assertEquals(30, ((DStyleSheet) sheets.item(0)).getCssRules().getLength());
        assertEquals("h1 { color: rgb(0, 128, 0); }", ((DStyleSheet) sheets.item(1)).getCssRules().item(0).getCssText());
        CSSStyleDeclaration style = ((DElement) doc.getElementById("p")).getStyle();
        assertEquals("rgb(0, 0, 255)", style.getPropertyValue("color"));
        // The inline style holds just color and width.
        assertEquals(2, style.getLength());
    }

    @Test
    void theIdsTheLayoutCodeTestsKeepTheirMeaning() {
        // Each name is paired with the id the layout code compares against, and property lookup
        // must work both ways.
        String[] props = {"background-color", "bottom", "color", "display", "font-size", "height",
            "left", "overflow", "right", "top", "visibility", "width", "z-index"};
        int[] propIds = {5, 29, 33, 39, 46, 51, 52, 74, 86, 94, 97, 100, 102};
        for (int i = 0; i < props.length; i++) {
            assertEquals(propIds[i], CSSLookup.getPropNameId(props[i]), props[i]);
            assertEquals(props[i], CSSLookup.getPropName(propIds[i]));
        }
        String[] words = {"inherit", "absolute", "none", "left", "top", "bottom", "block", "disc",
            "circle", "square", "visible", "hidden", "static", "fixed", "baseline"};
        int[] wordIds = {4, 6, 8, 15, 16, 17, 41, 97, 98, 99, 120, 121, 124, 126, 140};
        for (int i = 0; i < words.length; i++)
            assertEquals(wordIds[i], CSSLookup.getKeywordId(words[i]), words[i]);
        // Property name and keyword share one array and are reached by offset and length: the
        // first ten chars and the six after them; the capitals show lookup ignores case.
        char[] hidden = "VisibilityHidden".toCharArray();
        assertEquals(121, CSSLookup.parseDeclaration(null, hidden, 0, 10, 10, 6).type);
    }

    @Test
    void attributeNumbersAndColorsParseAsTheCallersNeed() {
        // Leading space is skipped and reading stops at the unit; text that does not start with a
        // number gives the default.
        assertEquals(12, CSSUtil.parseInt(" 12px", -1));
        assertEquals(-5, CSSUtil.parseInt("-5", 0));
        assertEquals(-1, CSSUtil.parseInt("url=x", -1));
        assertEquals(5, CSSUtil.parseInt("5; url=x", 0, 2, -1));
        assertEquals(120, CSSUtil.parseLength("120px"));
        // A percentage is not a pixel length, so -1.
        assertEquals(-1, CSSUtil.parseLength("50%"));
        assertEquals(0xff0000, CSSUtil.getNamedColor("Red").getRGB() & 0xffffff);
        // Three hex digits each double: 1f0 becomes 11ff00.
        assertEquals(0x11ff00, CSSUtil.parseHexColor("1f0").getRGB() & 0xffffff);
        // Five digits match neither the short nor the long form, so null.
        assertNull(CSSUtil.parseHexColor("12345"));
    }
}
