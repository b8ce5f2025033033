/*
 * Collects cross-reference entries and writes them as a PDF xref section: the keyword, a
 * subsection header with start index and count, then one line per entry in insertion order. The
 * count in the header is the constructor's value, not the number of entries added. updateEntry
 * copies a new length into the first entry with the same number and type.
 */
package com.brivetia.skanappplus.pdf;

import java.util.ArrayList;
import java.util.Locale;

public class XrefTable {
    private ArrayList<ObjectRef> entries;
    private long xrefOffset;
    private long dataOffset;
    private int startIndex;
    private int entryCount;
    public XrefTable(int startIndex, int entryCount, long xrefOffset) {
        entries = new ArrayList<ObjectRef>();
        this.startIndex = startIndex;
        this.entryCount = entryCount;
        this.xrefOffset = xrefOffset;
    }
    public void addEntry(ObjectRef entry) {
        entries.add(entry);
    }
    public long getXrefOffset() {
        return xrefOffset;
    }
    public long getDataOffset() {
        return dataOffset;
    }
    public void setXrefOffset(long xrefOffset) {
        this.xrefOffset = xrefOffset;
    }
    public void updateEntry(ObjectRef entry) {
        for (ObjectRef e : entries) {
            if ((e.getNumber() == entry.getNumber()) && (e.getType().equals(entry.getType()))) {
                e.setLength(entry.getLength());
                break;
            }
        }
    }
    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        sb.append(PdfTokens.XrefKeyword);
        sb.append(PdfTokens.LineFeed);
        sb.append(startIndex);
        sb.append(PdfTokens.Space);
        sb.append(entryCount);
        sb.append(PdfTokens.LineFeed);
        for (ObjectRef entry : entries) {
            // Each line is the stored length as ten zero-padded digits, the generation as five,
            // then the type's first letter and CR LF. Length 1234, generation 0 and type "n" give
            // "0000001234 00000 n".
            String line = String.format(Locale.US, "%010d %05d %c%s", entry.getLength(), entry.getGeneration(), entry.getType().toCharArray()[0], PdfTokens.CrLf);
            sb.append(line);
        }
        return sb.toString().getBytes();
    }
}
