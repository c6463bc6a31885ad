/*
 * Resolves CSS font family lists to indexes into a table of family names, computes font sizes, and
 * caches FontMetrics. The first use of any lookup method runs init, which reads the screen
 * resolution and loads the families. It first tries GraphicsEnvironment by reflection and
 * otherwise falls back to the toolkit font list plus names from a system property. It then builds
 * a lowercased name-to-index map and resolves each alias pair to a family id. getFontFamilyId
 * tries exact names, then alias substrings, then a fallback family. getFontMetrics keys its cache
 * on the packed family, style and size.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *  Caches font metrics and maps CSS font family names to the font
 *  families known to the toolkit.
 *
 *  <p>Absolute font sizes are indexed 0-7 into sizeScale[], whose entries
 *  are scale factors of the base font size in 1/256 units. Relative sizes
 *  step the parent size up or down by a factor of 307/256 per step.</p>
 */

class FontCache {

    private String baseFontFamily = "SansSerif";

    /**
     * Base size in points that sizeScale factors multiply; changing it does not clear cached
     * metrics.
     */
    private int baseFontSize = 10;

    /**
     * Floor applied to scaled and relative sizes.
     */
    int minFontSize = 4;

    int defaultFontFamily = 0;

    int fallbackFontFamily = 0;

    /**
     * Replaced by the toolkit's screen resolution during init; stays 120 if that call throws.
     */
    float dpi = 120;

    private static final int sizeScale[] =  {256,307,369,442,531,637,764,850};



    /**
     * Maps a packed family/style/size Integer to its FontMetrics.
     */
    private Hashtable metricsCache = new Hashtable();

    // pairs of (alias substring, family name)
    private String[] familyAliases = {
               "monospace","Monospaced",
               "sansserif","SansSerif",
               "sans-serif", "SansSerif",
               "helvetica", "SansSerif",
               "arial", "SansSerif",
               "serif", "Serif"};

    /**
     * One family id per alias pair: pair j/2 of familyAliases stores its id at index j>>1.
     */
    private int[] aliasFamilyIds;


    /**
     * Null until init; a family's position here is its id.
     */
    private String[] familyNames = null;

    private Hashtable familyIndexes = null;

    /**
     * Set near the end of init, so every public lookup calls init only on its first use.
     */
    boolean initialized = false;

    private static boolean traceFonts =
	  Debug.trace &&
	  Defs.sysPropertyBoolean("ice.pilots.html4.traceFonts");

    /**
     *  @return the font family names known to this cache.
     */
    String[] getAvailableFontFamilies() {
	return familyNames;
    }

    private static void traceFamilies(String[] families) {
	int i;
	int len = families.length;
	StringBuffer st = new StringBuffer();
	st.append("Known families: " + len);
	for (i=0; i != len; ++i) {
	    st.append("\n\t");
	    st.append(families[i]);
	}

	if (Debug.trace) {
	    Debug.trace(st.toString());
	}
    }

    private static void traceMetrics(FontMetrics metrics) {
	StringBuffer st = new StringBuffer();
	st.append("\n\tfont: ");
	st.append(metrics.getFont().toString());
	st.append("\n\tascent: ");
	st.append(metrics.getAscent());
	st.append(", descent: ");
	st.append(metrics.getDescent());
	st.append(", height: ");
	st.append(metrics.getHeight());
	st.append(", max-ascent: ");
	st.append(metrics.getMaxAscent());
	st.append(", max-descent: ");
	st.append(metrics.getMaxDescent());
	st.append("\n\tmax-advance: ");
	st.append(metrics.getMaxAdvance());
	st.append(", test-width: ");
	st.append(metrics.stringWidth("Hello, world!"));
	if (Debug.trace) {
	    Debug.trace(st.toString());
	} 
}

    void init() {
	if (initialized) {
	    return;
	}
	try {
	    dpi = Toolkit.getDefaultToolkit().getScreenResolution();
	} catch (Exception e) {
	    dpi = 120;
	}
	// Add-on fonts from the property are appended only when the reflective load fails.
	if (!loadFamiliesReflectively()) {
	    addAddonFonts();
	}
	if (traceFonts) {
	    traceFamilies(familyNames);
	}
	familyIndexes = new Hashtable();
	// Keys are lowercased; if two names differ only in case, the later index wins.
	for (int i=0; i<familyNames.length; i++) {
	  familyIndexes.put(CharKit.toLowerCase(familyNames[i]), new Integer(i));
	}
	{ // handle any mappings from property
	    // The mapping property is a comma list read as alternating alias and family names,
	    // lowercased and appended to the alias pairs, e.g. "foo,Bar" adds the pair "foo","bar".
	    String mapping
		= Defs.sysProperty("ice.pilots.html4.addonFontMapping");
	    if (mapping!=null) {
		int sepIdx, start;
		int n=1, i;
		// n counts the commas plus one, which is the number of entries to append.
		for (sepIdx = mapping.indexOf(','); sepIdx>0;
		     sepIdx=mapping.indexOf(',',sepIdx+1))
		    ++n;
		String[] list = new String[familyAliases.length+n];
		System.arraycopy(familyAliases, 0,
				 list, 0, familyAliases.length);
		start = 0;
		sepIdx = mapping.indexOf(',');
		for (i=familyAliases.length; sepIdx > 0;
		     sepIdx = mapping.indexOf(',', start)) {
		    list[i++] =
			  CharKit.toLowerCase
			  (mapping.substring(start, sepIdx).trim());
		    start=sepIdx+1;
		} 
		list[i] = CharKit.toLowerCase(mapping.substring(start).trim());
		familyAliases = list;
	    }
	}
	// Aliases whose family is not in the map keep the array default 0.
	aliasFamilyIds = new int[familyAliases.length/2];
	for (int j=0; j<familyAliases.length; j+=2) {
	    Integer index
		= (Integer) familyIndexes.get(CharKit.
				toLowerCase(familyAliases[j+1]));
	    if (index != null)
		aliasFamilyIds[j>>1] = index;
	}
	// Set before the getFontFamilyId calls below, because those calls would otherwise run init
	// again.
	initialized = true;
	// This runs while fallbackFontFamily still holds its earlier value (0 on first init), so an
	// unknown base family resolves to that.
	defaultFontFamily = getFontFamilyId(baseFontFamily);
	fallbackFontFamily = getFontFamilyId("Serif");
    }

  private void addAddonFonts() {
    // Names from the property are trimmed but keep their case; init lowercases them when it builds
    // the map.
    familyNames = Toolkit.getDefaultToolkit().getFontList();
    String addOns = Defs.sysProperty("ice.pilots.html4.addonFonts");
    if (addOns != null) {
	int sepIdx, start;
	int n=1, i;
	for (sepIdx = addOns.indexOf(','); sepIdx>0;
	     sepIdx=addOns.indexOf(',',sepIdx+1))
	    ++n;
	String[] list = new String[familyNames.length+n];
	System.arraycopy(familyNames, 0, list, 0, familyNames.length);
	start = 0;
	sepIdx = addOns.indexOf(',');
	for (i=familyNames.length; sepIdx > 0;
	     sepIdx = addOns.indexOf(',', start)) {
	    list[i++] = addOns.substring(start,sepIdx).trim();
	    start=sepIdx+1;
	} list[i] = addOns.substring(start).trim();
	familyNames = list;
    }
  }

    /**
     * Reflection keeps the class loadable when GraphicsEnvironment is absent; any exception
     * reports false.
     */
    private boolean loadFamiliesReflectively() {
	try {
	    Class gec = Class.forName("java.awt.GraphicsEnvironment");
	    Method m = gec.getMethod("getLocalGraphicsEnvironment", null);
	    Object ge = m.invoke(null, null);
	    
	    m = gec.getMethod("getAvailableFontFamilyNames", null);
	    familyNames = (String[]) m.invoke(ge, null);
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    float getScreenResolution() {
	if (!initialized)
	    init();
	return dpi;
    }

    /**
     * For a comma list, the first segment the map knows wins. For example, "\"My Font\",
     * Monospaced" fails on My Font after its quotes are stripped, then matches monospaced. If no
     * segment matches, the whole lowercased string is scanned for alias substrings in table order.
     * "sans-serif" is listed before "serif", so it maps to SansSerif. If nothing matches, the
     * fallback family is used.
     */
    int getFontFamilyId(String name) {
	if (name.equals("")) {
	    return fallbackFontFamily;
	}
        if (!initialized) {
            init();
        }
	int id = -1;
	int sepIdx = name.indexOf(',');
	if (sepIdx > 0) {
	    // list of families, find first that this toolkit can use
	    int start = 0;
	    while (sepIdx > 0) {
		id = lookupFamily(name.substring(start, sepIdx));
		if (id != -1)
		    break;
		start = sepIdx+1;
		sepIdx = name.indexOf(',', start);
	    }
	    // The segment after the last comma is left over by the loop and checked here.
	    if (id == -1) {
		if (start < name.length())
		    id = lookupFamily(name.substring(start));
	    }
	} else {
	    id = lookupFamily(name);
	}
	if (id == -1) {
            String lname =CharKit.toLowerCase(name);
            for (int i = 0; i < familyAliases.length; i+=2) {
              if (lname.indexOf(familyAliases[i]) >= 0) {
                id = aliasFamilyIds[i>>1];
                break;
              }
            }
	}
        if (id == -1) {
            id = fallbackFontFamily;
        }
	return id;
    }

    /** @return the <em>index</em> of the family name. -1 if no match
     */
    private int lookupFamily(String fname) {
	fname = fname.trim();
	if (fname.length() == 0) {
	    return -1;
	}
	// Only double quotes around the whole name are stripped.
	if( (fname.length() >= 2) && (fname.charAt(0)=='"') &&
	    (fname.charAt(fname.length()-1)=='"') ) {
	    fname = fname.substring(1, fname.length()-1);
	}
	fname = CharKit.toLowerCase(fname);
	Integer index = (Integer) familyIndexes.get(fname);
	if (index != null)
	    return index.intValue();
	return -1;
    }


    FontMetrics getFontMetrics(CSSAttribs css) {
	if (!initialized) {
	    init();
	}
	// Style takes 2 bits and size takes the low 16 bits. For example, family 2, BOLD (1), size 12
	// gives 524288+65536+12 = 589836.
	Integer metricsKey =
	    new Integer((css.font_family << 18) + (css.font_style<<16) +
			 css.font_size);
	FontMetrics metrics = (FontMetrics) metricsCache.get(metricsKey);
	if (metrics != null) {
	    return metrics;
	}
        // font_family must be a valid index into familyNames, as returned by getFontFamilyId.
        String fam = familyNames[css.font_family];
	Font font = new Font(fam, css.font_style, css.font_size);
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
	if (traceFonts) {
	    traceMetrics(metrics);
	}
	metricsCache.put(metricsKey, metrics);
	return metrics;
    }

    void clear() {
	// Only the metrics cache is emptied; the family tables and alias ids are kept.
	metricsCache.clear();
    }

    void setBaseFontFamily(String name) {
	baseFontFamily = name;

	// Before init, the new name is resolved by init itself.
	if (initialized) {
	    defaultFontFamily = getFontFamilyId(baseFontFamily);
	}
    }

    void setBaseFontSize(int size) {
	baseFontSize = size;
    }

    void setMinFontSize(int size) {
	minFontSize = size;
    }

    /**
     *  Computes a font size from an absolute size index (0-7) and a
     *  scale factor in 1/256 units.
     */
    int getFontSizeAbs(int fontSize, int sizeFactor) {
	if (!initialized) {
	    init();
	}

	// Out-of-range indexes are clamped to 0..7. With base 10 and index 3, 10*442>>8 = 17; a factor
	// of 128 then gives 17*128>>8 = 8. The minimum size is applied only when the factor is not
	// 256.
	if (fontSize < 0) {
	    fontSize = 0;
	} else if (fontSize > 7) {
	    fontSize = 7;
	}
	fontSize = (baseFontSize * sizeScale[fontSize]) >> 8;
	if (sizeFactor != 256) {
	    fontSize = (fontSize * sizeFactor) >> 8;
            if (fontSize < minFontSize) {
                fontSize = minFontSize;
            }
	}
	return fontSize;
    }

    int getFontSizeRel(int sizeIndex, int parentFontSize) {
        if (!initialized) {
            init();
        }
	if (sizeIndex == 0) {
	    return parentFontSize;
	}
	// Each step divides or multiplies by 307/256 in integer arithmetic. For a parent of 16, one
	// step up gives 16*307>>8 = 19 and one step down gives 16*256/307 = 13, and the result is then
	// held at or above minFontSize.
	if (sizeIndex < 0) {
	    for (;sizeIndex<0; sizeIndex++) {
		parentFontSize = parentFontSize * 256 / 307;
	    }
	} else if (sizeIndex > 0) {
	    for (;sizeIndex>0; --sizeIndex) {
		parentFontSize = parentFontSize * 307 >> 8;
	    }
	}
        if (parentFontSize < minFontSize) {
            parentFontSize = minFontSize;
        }
	return parentFontSize;
    }
}
