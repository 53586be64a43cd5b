package kr.galsavo.m_teresa.model.pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native half of android.graphics.pdf.PdfDocument, which the host JVM under
 * Robolectric does not have (a new PdfDocument reads as closed). Not Android's code: it keeps the
 * size of every started page and writes a plain PDF with one empty page of that size per page; what
 * the app draws on the page canvas is not rendered.
 */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private static final Map<Long, List<int[]>> PAGES = new HashMap<>();
    private static long sNextDocument = 1;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (PAGES) {
            PAGES.put(sNextDocument, new ArrayList<>());
            return sNextDocument++;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
                                          int left, int top, int right, int bottom) {
        synchronized (PAGES) {
            PAGES.get(document).add(new int[]{width, height});
        }
        // the page canvas: a plain canvas of Robolectric's, with no bitmap behind it
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<int[]> pages;
        synchronized (PAGES) {
            pages = PAGES.get(document);
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(i + 3).append(" 0 R ");
        pdf.append("2 0 obj << /Type /Pages /Kids [ ").append(kids).append("] /Count ").append(pages.size()).append(" >> endobj\n");
        for (int i = 0; i < pages.size(); i++)
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(pages.get(i)[0]).append(' ').append(pages.get(i)[1]).append("] >> endobj\n");
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (PAGES) {
            PAGES.remove(document);
        }
    }
}
