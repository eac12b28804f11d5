/*
 * Checks that StyledTextView takes its line height from a text appearance, whether set by
 * attribute or by setTextAppearance, and that a lineHeight on the view itself overrides it. It
 * also checks that ThemeOverlayHelper wraps a context in the materialThemeOverlay theme only when
 * the attribute is present and that theme is not already applied.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import com.google.android.material.R;

import app.theme.ThemeOverlayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StyledTextViewTest {
    /**
     * An AppCompat light theme over the application, so the styles and attributes named below
     * resolve.
     */
    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);

    @Test
    public void takesTheLineHeightFromItsTextAppearance() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TestStyleWithLineHeight").build();
        assertEquals(200, new StyledTextView(context, attrs).getLineHeight());

        StyledTextView plain = new StyledTextView(context, Robolectric.buildAttributeSet().build());
        plain.setTextAppearance(context, R.style.TestStyleWithLineHeight);
        assertEquals(200, plain.getLineHeight());
    }

    @Test
    public void aLineHeightOnTheViewWinsOverTheAppearance() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textAppearance, "@style/TestStyleWithLineHeight")
                .addAttribute(android.R.attr.lineHeight, "100px").build();
        // With both attributes set, the view's own 100px beats the appearance's 200.
        assertEquals(100, new StyledTextView(context, attrs).getLineHeight());
    }

    @Test
    public void themeOverlayWrapsTheContextOnce() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context wrapped = ThemeOverlayHelper.wrapWithTheme(context, attrs, 0, 0);
        assertNotSame(context, wrapped);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark,
                ((androidx.appcompat.view.ContextThemeWrapper) wrapped).getThemeResId());
        // A context that already carries the overlay comes back as the same object, so a second
        // call adds no further wrapper.
        assertSame(wrapped, ThemeOverlayHelper.wrapWithTheme(wrapped, attrs, 0, 0));
        assertSame(context, ThemeOverlayHelper.wrapWithTheme(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
