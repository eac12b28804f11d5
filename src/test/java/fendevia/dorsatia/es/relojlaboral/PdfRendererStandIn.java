/*
 * Robolectric shadow for PdfRenderer and its Page. The constructor reads the whole file into
 * PDFBox once, records each page's media-box width and height truncated to int, and closes the
 * document; the page count and openPage are served from that list. Each opened Page gets its size
 * array handed to its own shadow. Rendering only fills the bitmap white, so code under test can
 * rely on page count and sizes but not on drawn content.
 */
package fendevia.dorsatia.es.relojlaboral;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the platform's PdfRenderer, whose native PDF library Robolectric lacks: PDFBox reads the pages
 * and their sizes (in points, as the platform gives them); a page renders as a white sheet.
 */
@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    /**
     * The renderer this shadow belongs to, passed on to each Page it creates.
     */
    @RealObject
    private PdfRenderer real;
    /**
     * One [width, height] pair per page, in page order, filled only by the constructor.
     */
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (PDDocument pdf = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes())) {
            for (PDPage page : pdf.getPages())
                sizes.add(new int[]{(int) page.getMediaBox().getWidth(), (int) page.getMediaBox().getHeight()});
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Page is built through its (renderer, index) constructor by reflection, which the inner
        // shadow turns into a no-op; an index outside the page list throws
        // IndexOutOfBoundsException from sizes.get.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ((PageStandIn) Shadow.extract(page)).size = sizes.get(index);
        return page;
    }

    /**
     * No native resources are held, so closing and finalizing have nothing to release.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }

    /** A page of the stand-in renderer. */
    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        /**
         * Set by openPage right after construction; a Page created any other way has no size and
         * its getters throw NullPointerException.
         */
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /**
         * Clip, transform and mode are ignored; the whole bitmap is made white.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
