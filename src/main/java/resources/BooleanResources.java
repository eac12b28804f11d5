package resources;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads a boolean theme attribute.
 */
public final class BooleanResources {

    /**
     * The attribute's value in the context's theme, or defaultValue when the theme has no boolean for it.
     */
    public static boolean getBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }
}
