/*
 * Shows small pages through Html4Kit and checks the styles and box tree the matcher gives their
 * elements. The tests cover the cascade, selector combinators, per-state styles for dynamic
 * pseudo-classes, list markers and generated counters. Each test first calls build, which shows
 * the page and keeps its layout, document and pilot in fields that the box and css helpers read.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;

import org.junit.jupiter.api.Test;

/**
 * The styles and boxes the matcher gives the elements of pages the browser shows.
 */
class CSSMatcherTest {
    private CSSLayout layout;
    private DDocument doc;
    private ThePilot pilot;

    private void build(String html) throws Exception {
        pilot = Html4Kit.show(html, 400);
        layout = pilot.getCSSLayout();
        doc = pilot.getDDocument();
    }

    private CSSBox box(String id) {
        return Html4Kit.box(pilot, id);
    }

    private CSSAttribs css(String id) {
        return box(id).css;
    }

    private static String text(CSSBox textBox) {
        return textBox.getDomNode().getNodeValue();
    }

    @Test
    void theCascadeWeighsOriginImportanceSpecificityAndOrder() throws Exception {
        build("<style>p { color: red; margin-left: 2em } #x { color: green } .c { color: blue !important;"
              + " font-size: 20px } body { color: gray } p.c { border-style: solid }</style>"
              + "<body id=body bgcolor=#ff0000 text=yellow><p id=x class=c style='color: black; font-size: 10px'>"
              + "a <b id=b>b</b></p><font id=f size=+2 color=lime>c</font>");
        // The inline black loses to the !important blue from .c, while the inline 10px beats the
        // normal 20px from .c.
        assertEquals(Color.blue, css("x").color);
        assertEquals(10, css("x").font_size);
        // 2em is resolved against the element's own 10px font size, giving 20.
        assertEquals(20, css("x").margin_left);
        // p.c sets only a solid style, so the width comes out as 3 without any border-width given.
        assertEquals(3, css("x").border_top_width);
        assertEquals(11, css("x").border_top_style);
        // b has no color or size rule of its own and inherits both from #x.
        assertEquals(Color.blue, css("b").color);
        assertEquals(10, css("b").font_size);
        assertEquals(Font.BOLD, css("b").font_style & Font.BOLD);
        // the canvas takes the body's background
        assertEquals(Color.red, ((DElement) doc.getDocumentElement()).box.css.background_color);
        // The body rule's gray outranks the text=yellow attribute.
        assertEquals(Color.gray.getRGB(), css("body").color.getRGB());
        // size=+2 is resolved through a fresh StormData's font cache, and lime yields pure green.
        assertEquals(new StormData().fontCache.getFontSizeAbs(4, 256), css("f").font_size);
        assertEquals(0xff00, css("f").color.getRGB() & 0xffffff);
        assertEquals(41, css("body").display);
        assertEquals(8, css("body").margin_top);
        assertNotEquals(0, css("x").misc & CSSAttribs.MISC_VISIBILITY);
        // The head is not rendered, so it gets no box.
        assertNull(((DElement) doc.getHead()).box);
        assertTrue(box("x") instanceof BlockBox);
        assertTrue(box("b") instanceof InlineBox);
        assertSame(box("x"), box("b").getParentBox());
    }

    @Test
    void combinatorsRelateTheCompoundsOfASelector() throws Exception {
        build("<style>div > p { text-align: center } div p { text-decoration: underline }"
              + " h1 + p { font-style: italic } ul ul li:first-child { z-index: 2 }</style>"
              + "<div><p id=a>1</p><h1>h</h1><p id=b>2</p><blockquote><p id=c>3</p></blockquote></div>"
              + "<ul><li id=d>x<ul><li id=e>y<li id=f>z</ul></ul>");
        // a and b are children of div, while c sits inside blockquote, so only the descendant rule
        // reaches c.
        assertEquals(19, css("a").text_align);
        assertEquals(19, css("b").text_align);
        assertEquals(15, css("c").text_align);
        assertEquals(CSSAttribs.DECORATION_UNDERLINE, css("c").text_decoration);
        // Only b directly follows an h1.
        assertEquals(0, css("a").font_style);
        assertEquals(Font.ITALIC, css("b").font_style);
        assertEquals(0, css("c").font_style);
        // Only e is a first li of a ul that is inside another ul; d's ul is not nested, and f is
        // not a first child.
        assertEquals(0, css("d").z_index);
        assertEquals(2, css("e").z_index);
        assertEquals(0, css("f").z_index);
    }

    @Test
    void aDynamicStateGetsAStyleOfItsOwn() throws Exception {
        build("<style>a:hover { color: red } .n:focus { outline: 2px solid }</style>"
              + "<body alink=green><a id=a href=x>link</a> <span id=n class=n>anchor</span>");
        // dynamicStyles maps an element to an array of 22 styles, one per state, and slot 0 is the
        // box's own normal style.
        CSSAttribs[] styles = (CSSAttribs[]) layout.dynamicStyles.get(doc.getElementById("a"));
        assertEquals(22, styles.length);
        assertSame(box("a").css, styles[0]);
        assertEquals(Color.blue, styles[0].color);
        assertEquals(CSSAttribs.DECORATION_UNDERLINE, styles[0].text_decoration);
        // Slot 5 carries the hover rule's red, slot 3 the body's alink green, and slot 21 the
        // focus outline.
        assertEquals(Color.red, styles[5].color);
        assertEquals(0x008000, styles[3].color.getRGB() & 0xffffff);
        // the default look outlines a focused link
        assertEquals(1, styles[21].outline_width);
        assertEquals(3, box("a").dynamic);
        styles = (CSSAttribs[]) layout.dynamicStyles.get(doc.getElementById("n"));
        assertEquals(Color.black, styles[0].color);
        assertEquals(0, styles[0].outline_width);
        assertEquals(2, styles[21].outline_width);
        assertNotEquals(0, styles[21].misc & CSSAttribs.MISC_OUTLINE);
        // maxOutlineWidth keeps the widest outline of any state, here n's 2px focus outline, which
        // is wider than the default 1.
        assertEquals(2, layout.maxOutlineWidth);
        assertEquals(1, box("n").dynamic);
    }

    @Test
    void orderedListsNumberTheirItems() throws Exception {
        build("<style>ol li:after { content: ' (' counter(list-item, upper-alpha) ')' }</style>"
              + "<ol type=i start=3><li id=a>a<li id=b value=10>b<li id=c>c</ol><ul><li id=d>d</ul>");
        // type=i with start=3 numbers a as iii; value=10 sets b to x, and c counts on from there
        // to xi.
        assertEquals("iii. ", text(((BlockBox) box("a")).marker));
        assertEquals("x. ", text(((BlockBox) box("b")).marker));
        assertEquals("xi. ", text(((BlockBox) box("c")).marker));
        assertSame(box("a"), ((BlockBox) box("a")).marker.getParentBox());
        assertTrue(((BlockBox) box("d")).marker instanceof BulletBox);
        InlineBox after = (InlineBox) ((BlockBox) box("c")).last;
        // c is the eleventh item, so upper-alpha gives K.
        assertEquals(" (K)", text(after.first));
        // The :after rule only matches li inside ol, so the ul item ends without a generated
        // inline box.
        assertFalse(((BlockBox) box("d")).last instanceof InlineBox);
    }

    @Test
    void aCounterResetReachesTheFollowingSiblings() throws Exception {
        build("<style>h1 { counter-reset: s } h2:before { counter-increment: s; content: counter(s) '.' }</style>"
              + "<h1>a</h1><h2 id=x>b</h2><h2 id=y>c</h2><h1>d</h1><h2 id=z>e</h2>");
        // Each h1 resets s for the h2 siblings after it, so x and y count 1 and 2, and z starts
        // again at 1 after the second h1.
        assertEquals("1.", text(((InlineBox) ((BlockBox) box("x")).first).first));
        assertEquals("2.", text(((InlineBox) ((BlockBox) box("y")).first).first));
        assertEquals("1.", text(((InlineBox) ((BlockBox) box("z")).first).first));
    }
}
