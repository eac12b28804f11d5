package attributes;

import fendevia.dorsatia.es.relojlaboral.R;

/**
 * The attribute sets StyledTextView reads from a text appearance and from the view, with their indices.
 */
public final class StyleableAttrs {
    public static final int[] lineHeightStyleable = R.styleable.StyledTextAppearance;
    public static final int lineHeightAttr = R.styleable.StyledTextAppearance_android_lineHeight;
    public static final int lineHeightFallbackAttr = R.styleable.StyledTextAppearance_lineHeight;
    public static final int[] textAppearanceStyleable = R.styleable.StyledTextView;
    public static final int lineHeightPresenceAttr = R.styleable.StyledTextView_android_lineHeight;
    public static final int lineHeightPresenceFallbackAttr = R.styleable.StyledTextView_lineHeight;
    public static final int textAppearanceIndex = R.styleable.StyledTextView_android_textAppearance;
}
