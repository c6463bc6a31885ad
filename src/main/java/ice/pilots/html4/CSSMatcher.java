package ice.pilots.html4;

/**
 * Matches the style rules of a document to its elements for one medium ("screen", "print" or
 * "none") and creates the box of each element.
 */
class CSSMatcher {
    String media;
    StormData sdata;
    DDocument doc;

    CSSMatcher(String media, StormData sdata, DDocument doc) {
        this.media = media;
        this.sdata = sdata;
        this.doc = doc;
    }

    void build() { throw new UnsupportedOperationException("GAP: layout"); }
    CSSBox createCSSBox(DElement node, CSSBox parent, CSSLayout layout) { throw new UnsupportedOperationException("GAP: layout"); }
}
