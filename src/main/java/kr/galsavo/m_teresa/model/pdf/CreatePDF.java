/*
 * Holds page geometry and a PdfDocument for subclasses that draw PDF pages, then writes the
 * document to a file and hands that file to a viewer app. The body area is the page size minus the
 * margins. Every setter of a page dimension or margin recomputes the matching body width or
 * height, so the two stay in step. The expected order is: set up the geometry, let a subclass add
 * pages to mPDF, call writePDF once, then call openPDF on the file it returns.
 */
package kr.galsavo.m_teresa.model.pdf;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.galsavo.m_teresa.R;

/**
 * PdfDocument is available only from API level 19, so the annotation marks the class as needing
 * it.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class CreatePDF {

    protected Context mContext;

    protected int mPageWidth;
    protected int mPageHeight;
    protected int mLeft;
    protected int mRight;
    protected int mTop;
    protected int mBottom;
    protected int mBodyWidth;
    protected int mBodyHeight;

    protected int mX;
    protected int mY;

    protected int mSeparator;
    protected float mLineSpace;

    protected PdfDocument mPDF;

    /**
     * Page size, margins, separator and line space all stay 0 here until initA4Page or the setters
     * fill them.
     */
    public CreatePDF( Context parent ) {

        mContext = parent;

        mPDF = new PdfDocument();
    }

    public CreatePDF( Context parent, int pageWidth,int pageHeight,
                      int leftMargin, int rightMargin, int topMargin, int bottomMargin,
                      int separator, float lineSpace) {

        mContext = parent;

        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        mLeft = leftMargin;
        mRight = rightMargin;
        mTop = topMargin;
        mBottom = bottomMargin;

        // Body size is derived from the page size and margins assigned just above, so it must be
        // computed after them.
        setBodyHeight();
        setBodyWidth();

        mSeparator = separator;
        mLineSpace = lineSpace;

        mPDF = new PdfDocument();
    }

    /**
     * Returns the same file on success and null if opening or writing fails. The document is
     * closed in every case, so it cannot take more pages or be written a second time.
     */
    public File writePDF( File out ) {

        try {

            FileOutputStream fOut = new FileOutputStream(out);
            try {
                mPDF.writeTo(fOut);
            } finally {
                // The inner finally closes the stream even when writeTo throws, before the outer
                // catch handles the error.
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        } finally {

            mPDF.close();

        }

        return out;
    }

    public void openPDF( File file ) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        try {
            mContext.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent, startActivity throws, and a short toast is
            // shown instead.
            Toast.makeText(mContext, mContext.getString(R.string.msg_error_open_viewer), Toast.LENGTH_SHORT).show();
        }
    }

    public void initA4Page() {

        mPageWidth = 595; // A4 (72ppi)
        mPageHeight = 842;  // A4 (72ppi)

        mRight = 30;
        mLeft = 30;
        mTop = 50;
        mBottom = 50;

        // Body is the page minus its margins: 842 - (50 + 50) = 742 high and 595 - (30 + 30) = 535
        // wide.
        mBodyHeight = mPageHeight - (mTop + mBottom);
        mBodyWidth = mPageWidth - (mLeft + mRight);

        mLineSpace = 1.0f;

        mSeparator = 10;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public void setPageWidth( int pageWidth ) {
        mPageWidth = pageWidth;
        setBodyWidth();
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public void setPageHeight( int pageHeight ) {
        mPageHeight = pageHeight;
        setBodyHeight();
    }

    public int getLeft() {
        return mLeft;
    }

    public void setLeft( int left ) {
        mLeft = left;
        setBodyWidth();
    }

    public int getRight() {
        return mRight;
    }

    public void setRight( int right ) {
        mRight = right;
        setBodyWidth();
    }

    public int getTop() {
        return mTop;
    }

    public void setTop( int top ) {
        mTop = top;
        setBodyHeight();
    }

    public int getBottom() {
        return mBottom;
    }

    public void setBottom( int bottom ) {
        mBottom = bottom;
        setBodyHeight();
    }

    public int getBodyWidth() {
        return mBodyWidth;
    }

    /**
     * For example, a 595-wide page with margins of 30 and 30 leaves 535.
     */
    protected void setBodyWidth() {
        mBodyWidth = mPageWidth - (mLeft + mRight);
    }

    public int getBodyHeight() {
        return mBodyHeight;
    }

    protected void setBodyHeight() {
        mBodyHeight = mPageHeight - (mTop + mBottom);
    }

    public int getSeparator() {
        return mSeparator;
    }

    public void setSeparator(int separator) {
        this.mSeparator = separator;
    }

    public float getLineSpace() {
        return mLineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.mLineSpace = lineSpace;
    }
}
