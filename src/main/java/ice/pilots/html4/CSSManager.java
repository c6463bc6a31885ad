package ice.pilots.html4;

/**
 * Keeps the user style sheet: the rules that the user or the embedding program adds to every
 * page of a storm, through ThePilot.getUserStyleSheet and insertRule.
 */
class CSSManager {

    static DStyleSheet getUserStyle(StormData sdata) {
        synchronized (sdata) {
            if (sdata.userStyle == null) {
                DStyleSheet sheet = new DStyleSheet(3, null, null, null);
                DRuleList rules = sheet.getDCssRules();
                rules.sheet = sheet;
                rules.dom = DOM.getInstance(sdata);
                sdata.userStyle = sheet;
            }
            return sdata.userStyle;
        }
    }
}
