// Stand-in replacing tess-two's com.googlecode.tesseract.android.ResultIterator, for running off-device: walks
// the results of a recognition made through Tess4J (net.sourceforge.tess4j) over the system's tesseract-ocr.
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.IntBuffer;

/**
 * Levels are tesseract's: 0 block, 1 paragraph, 2 text line, 3 word, 4 symbol. Valid until the TessBaseAPI
 * that made it is cleared or ended.
 */
public class ResultIterator {
    private ITessAPI.TessResultIterator iterator;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        this.iterator = iterator;
    }

    /** Moves back to the first element of the page. */
    public void begin() {
        TessBaseAPI.tess().TessPageIteratorBegin(pageIterator());
    }

    /** Moves to the start of the next element at the level; false at the end of the page. */
    public boolean next(int level) {
        return TessBaseAPI.tess().TessResultIteratorNext(live(), level) != 0;
    }

    /** The text of the current element at the level, or null when there is none. */
    public String getUTF8Text(int level) {
        return TessBaseAPI.takeText(TessBaseAPI.tess().TessResultIteratorGetUTF8Text(live(), level));
    }

    /** The recognition confidence, 0..100, of the current element at the level. */
    public float confidence(int level) {
        return TessBaseAPI.tess().TessResultIteratorConfidence(live(), level);
    }

    /** The box of the current element at the level, in image pixels; empty when there is none. */
    public Rect getBoundingRect(int level) {
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        if (TessBaseAPI.tess().TessPageIteratorBoundingBox(pageIterator(), level, left, top, right, bottom) == 0)
            return new Rect();
        return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
    }

    /** Frees the iterator; the owning TessBaseAPI does this on clear and end. */
    void delete() {
        if (iterator != null) {
            TessBaseAPI.tess().TessResultIteratorDelete(iterator);
            iterator = null;
        }
    }

    private ITessAPI.TessResultIterator live() {
        if (iterator == null)
            throw new IllegalStateException("ResultIterator has been deleted");
        return iterator;
    }

    private ITessAPI.TessPageIterator pageIterator() {
        return TessBaseAPI.tess().TessResultIteratorGetPageIterator(live());
    }
}
