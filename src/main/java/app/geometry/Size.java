/*
 * Immutable integer width-height pair with value equality, a hash consistent with that equality,
 * and a "WxH" text form, e.g. 640x480.
 */
package app.geometry;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }
        final Size otherSize = (Size) other;
        return (width == otherSize.width) && (height == otherSize.height);
    }

    @Override
    public int hashCode() {
        // Swaps the 16-bit halves of width, then XORs in height, so (1,2) gives 65536 ^ 2 = 65538
        // while (2,1) gives 131073; equal sizes always hash alike.
        return (width << (Integer.SIZE / 2) | (width >>> (Integer.SIZE / 2))) ^ height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
