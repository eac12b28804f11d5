/*
 * Checks that Size equality and hashing follow width and height in that order, so 640x480 and
 * 480x640 are two separate keys, and that toString prints width, "x", then height.
 */
package app.geometry;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SizeTest {

    @Test
    public void equalSizesShareAMapKeyAndPrintAsWidthByHeight() {
        Map<Size, String> sizes = new HashMap<>();
        sizes.put(new Size(640, 480), "vga");
        sizes.put(new Size(480, 640), "vertical");
        assertEquals("vga", sizes.get(new Size(640, 480)));
        assertEquals(2, sizes.size());
        assertEquals("640x480", new Size(640, 480).toString());
    }
}
