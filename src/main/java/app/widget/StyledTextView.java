/*
 * Text view that applies a line height taken from its text appearance. At construction the context
 * is first wrapped with the theme overlay. If the theme enables the feature and the view sets no
 * line height directly, the line height is then read from the view's textAppearance style. Later
 * setTextAppearance calls repeat that read for the new style. Line heights are looked up with the
 * platform attribute first and the library attribute second.
 */
package app.widget;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import app.theme.ThemeOverlayHelper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StyledTextView extends AppCompatTextView {
    public StyledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        // The wrapped context must reach the superclass, and applyDefaultStyle runs after super
        // because it reads getContext(), which then returns that wrapped context.
        super(ThemeOverlayHelper.wrapWithTheme(context, attrs, defStyle, 0), attrs, defStyle);
        applyDefaultStyle(attrs, defStyle, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        if (!shouldApplyStyle(context)) {
            return;
        }
        // Unlike construction, this path does not check for a line height set directly on the
        // view, so the new appearance's line height replaces it whenever one resolves.
        applyLineHeightStyle(context.getTheme(), resid);
    }

    private static boolean shouldApplyStyle(Context context) {
        // Defaults to true, so the behaviour is on unless the theme sets the attribute to false.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private void applyDefaultStyle(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (!shouldApplyStyle(context)) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        // A line height given on the view or in its default style takes precedence, so the
        // appearance's value is not applied over it.
        if (hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)) {
            return;
        }
        int textAppearanceResId = readTextAppearanceId(theme, attrs, defStyleAttr, defStyleRes);
        if (textAppearanceResId == -1) {
            return;
        }
        applyLineHeightStyle(theme, textAppearanceResId);
    }

    private void applyLineHeightStyle(Resources.Theme theme, int textAppearanceResId) {
        TypedArray a = theme.obtainStyledAttributes(textAppearanceResId, R.styleable.MaterialTextAppearance);
        int lineHeight = findFirstAttrValue(getContext(), a,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight);
        a.recycle();
        // -1 means neither attribute resolved, which leaves the current line height untouched.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attrs,
                                              int defStyleAttr, int defStyleRes) {
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int present = findFirstAttrValue(context, ta,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight);
        ta.recycle();
        return present != -1;
    }

    private static int readTextAppearanceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int styleId = ta.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        ta.recycle();
        return styleId;
    }

    // Returns the first non-negative value found among the given attributes, or -1
    private static int findFirstAttrValue(Context context, TypedArray a, int... attrIds) {
        int value = -1;
        // Argument order sets priority, and callers pass the android:lineHeight index first. A
        // missing attribute yields the -1 default, which keeps the loop going.
        for (int i = 0; i < attrIds.length && value < 0; i++) {
            value = MaterialResources.getDimensionPixelSize(context, a, attrIds[i], -1);
        }
        return value;
    }
}
