package attributes;

import fendevia.dorsatia.es.relojlaboral.R;

/**
 * The theme attributes that ThemeOverlayHelper and StyledTextView read.
 */
public final class AttrIds {
    public static final int themeAttr = R.attr.theme;
    public static final int styleAttr = R.attr.themeOverlay;
    public static final int enableLineHeight = R.attr.lineHeightEnabled;
}
