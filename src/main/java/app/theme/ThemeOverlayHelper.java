/*
 * Builds the context a view should be constructed with. It looks up a theme overlay in the view's
 * attributes or default style and, when one is set, wraps the context in it. It then layers any
 * explicit theme attribute on top. StyledTextView passes the result to its super constructor.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayHelper {
    private static final int[] themeAttrs = new int[] {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] styleAttrs = new int[] {
            R.attr.materialThemeOverlay
    };

    /**
     * Index 0 is android:theme and index 1 is the library theme attribute; the platform one wins,
     * and 0 means neither is set.
     */
    private static int readThemeResId(Context context, AttributeSet attrs) {
        TypedArray themedArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = themedArray.getResourceId(0, 0);
        int themeAttrResId = themedArray.getResourceId(1, 0);
        themedArray.recycle();
        return themeResId == 0 ? themeAttrResId : themeResId;
    }

    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int styleResId = styledAttrs.getResourceId(0, 0);
        styledAttrs.recycle();
        return styleResId;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Rewrapping is skipped when the context already carries this exact overlay, so repeated
        // calls don't stack identical wrappers.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleResId;
        if (styleResId != 0 && !alreadyWrapped) {
            Context newContext = new ContextThemeWrapper(context, styleResId);
            int themeResId = readThemeResId(context, attrs);
            if (themeResId != 0) {
                // The style is applied with force true after the overlay, so attributes from the
                // view's own theme override the overlay's values.
                newContext.getTheme().applyStyle(themeResId, true);
            }
            return newContext;
        } else {
            return context;
        }
    }
}
