/*
 * Holds one page's content-stream state: media box, origin, crop values and scale for placing a
 * page image, the resource names it draws with, and an ordered list of text runs with a selection
 * cursor. buildStream writes a stream that flips the y axis, clips to the media box, draws the
 * image XObject and appends one-shot extra content. parseContent reads such a stream back: it
 * takes geometry from the first ten lines and makes one TextRun per bracketed hex-string array
 * between BT and ET. matchSegmentBrackets then records where each array sits in the text. Geometry
 * writes and stream builds share one static lock.
 */
package com.brivetia.skanappplus.pdf;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GPDFContents extends PdfObject {
    /**
     * The lock is static, so setPageGeometry and buildStream on every instance wait on this single
     * monitor.
     */
    private static Object lock = new Object();
    /**
     * In None, operator letters are read. CharStarted collects hex digits. PendingCharStart is set
     * after '[' or '>' and ignores every other character until the next '<'.
     */
    public enum ParseState {
        None,
        PendingCharStart,
        CharStarted,
        CharEnded
    }
    /**
     * Runs are kept in content order; selection indices and the ranges set by matchSegmentBrackets
     * refer to positions in this list.
     */
    private List<TextRun> segments = new LinkedList<TextRun>();
    /**
     * These default resource names are what buildStream passes to Do and gs until the setters
     * replace them.
     */
    private String xObjectName = "/X0";
    private String graphicsStateName = "/G0";
    /**
     * These are the media-box defaults buildStream uses until setPageGeometry or parseContent
     * changes them.
     */
    private int mediaWidth = 612;
    private int mediaHeight = 792;
    private int originX = 0;
    private int originY = 0;
    private int cropX = 0;
    private int cropY = 0;
    private float scale = 1.0f;
    /**
     * buildStream writes this text once and then empties it.
     */
    private String extraContent = "";
    /**
     * The value -1 means no run is selected; every selection method checks it against the current
     * list size.
     */
    private int selectedIndex = -1;
    private int repeatCount = 1;
    private String fontName = "";
    private String fontPath = "";
    // The page's one-based number in its PDF, the PDF's path (or content URI) and the name shown for it.
    private int pageNumber = 1;
    private String filePath = "";
    private String fileName = "";
    // -1 while the page is only viewed (a content URI), 0 when it is edited in place; null until set.
    private Integer editMode = null;
    /**
     * updateState copies the edit mode into this field; setPageMode sets it directly.
     */
    private int pageMode = 0;

    public GPDFContents(int objectNumber, int generation, long filePosition) {
        super(6, objectNumber, generation, filePosition);
    }
    public GPDFContents(ImageCounter counter, int generation, long filePosition) {
        // The counter is pre-incremented, so the object takes the counter's next value and the
        // counter keeps it.
        super(6, ++counter.count, generation, filePosition);
    }
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    public int getPageNumber() {
        return pageNumber;
    }
    public void setSource(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public boolean hasEditMode() {
        return editMode != null;
    }
    public void setEditMode(int mode) {
        editMode = mode;
    }
    /** The page mode follows the edit mode. */
    public void updateState() {
        // editMode is unboxed here, so calling this before setEditMode throws
        // NullPointerException; hasEditMode tells whether it is set.
        pageMode = editMode;
    }
    /** A page that is only viewed keeps its page mode. */
    public boolean isPageModeLocked() {
        return editMode != null && editMode < 0;
    }
    public void setPageMode(int mode) {
        pageMode = mode;
    }
    /** Back to the page before it is read again: no runs, no selection, no extra content. */
    public void resetPage() {
        segments.clear();
        selectedIndex = -1;
        extraContent = "";
    }
    /** The page is written: its runs are no longer flagged as edits. */
    public void commitPage() {
        for (TextRun segment : segments) {
            segment.disable();
        }
    }
    /**
     * Returns true while at least one run is still enabled, which is the case until commitPage
     * disables them all.
     */
    public boolean hasFlaggedSegment() {
        for (TextRun segment : segments) {
            if (segment.isEnabled()) {
                return true;
            }
        }
        return false;
    }
    public void clearSegments() {
        segments.clear();
    }
    public void setExtraContent(String content) {
        extraContent = content;
    }
    public void setRepeatCount(int count) {
        repeatCount = count;
    }
    public int getRepeatCount() {
        return repeatCount;
    }
    public void setFont(String name, String path) {
        fontName = name;
        fontPath = path;
    }
    public String getFontPath() {
        return fontPath;
    }
    public String getFontName() {
        return fontName;
    }
    /**
     * Each run's text is followed by one space, so runs "a" and "b" give "a b ".
     */
    public String describeSegments() {
        StringBuilder sb = new StringBuilder();
        for (TextRun segment : segments) {
            sb.append(String.format("%s ", segment.getText()));
        }
        return sb.toString();
    }
    public void setPageGeometry(int mediaWidth, int mediaHeight, int originX, int originY, float scale, int cropX, int cropY) {
        // Taking the shared lock keeps buildStream from reading a mix of old and new geometry
        // values.
        synchronized (lock) {
            this.mediaWidth = mediaWidth;
            this.mediaHeight = mediaHeight;
            this.originX = originX;
            this.originY = originY;
            this.scale = scale;
            this.cropX = cropX;
            this.cropY = cropY;
        }
    }
    public int getSelectedIndex() {
        return selectedIndex;
    }
    public boolean hasSelection() {
        if (segments.size() == 0) {
            return false;
        }
        return (selectedIndex >= 0) && (selectedIndex < segments.size());
    }
    /**
     * An out-of-range index leaves the current selection unchanged and returns false.
     */
    public boolean selectIndex(int index) {
        if ((index >= 0) && (index < segments.size())) {
            selectedIndex = index;
            return true;
        }
        return false;
    }
    public TextRun getSelected() {
        if ((selectedIndex >= 0) && (selectedIndex < segments.size())) {
            return segments.get(selectedIndex);
        }
        return null;
    }
    public int getSegmentCount() {
        return segments.size();
    }
    /**
     * The selection wraps forward. With three runs, index 2 moves to 0, and no selection (-1)
     * moves to 0.
     */
    public TextRun selectNext() {
       if (segments.size() == 0) {
           return null;
       }
       selectedIndex++;
       if (selectedIndex >= segments.size()) {
           selectedIndex = 0;
       }
       return segments.get(selectedIndex);

    }
    /**
     * The selection wraps backward. From 0, or from no selection (-1 becomes -2), it moves to the
     * last run.
     */
    public TextRun selectPrevious() {
        if (segments.size() == 0) {
            return null;
        }
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = segments.size() - 1;
        }
        return segments.get(selectedIndex);
    }
    public void setCropOffset(int offsetX, int offsetY) {
        this.cropX = offsetX;
        this.cropY = offsetY;
    }
    public int getCropX() {
        return cropX;
    }
    public int getCropY() {
        return cropY;
    }
    public int getOriginX() {
        return originX;
    }
    public int getOriginY() {
        return originY;
    }
    public int getMediaWidth() {
        return mediaWidth;
    }
    public int getMediaHeight() {
        return mediaHeight;
    }
    public float getScale() {
        return scale;
    }
    public void setScale(float scale) {
        this.scale = scale;
    }
    public void setXObjectName(String XObjectName) {
        xObjectName = XObjectName;
    }
    public void setGraphicsStateName(String graphicsStateName) {
        this.graphicsStateName = graphicsStateName;
    }
    public byte[] buildStream() {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            // Flips the y axis about the media height, so later coordinates run downward from the
            // top left. A height of 792 gives "1 0 0 -1 0 792 cm".
            sb.append(String.format(Locale.US, "1 0 0 -1 0 %d cm%c", mediaHeight, '\n'));
            sb.append(String.format("q%c", '\n'));
            // Clips to the media box inside a saved state, so the clip ends at the final Q.
            sb.append(String.format(Locale.US, "0 0 %d %d re%c", mediaWidth, mediaHeight, '\n'));
            sb.append(String.format("W n%c", '\n'));
            sb.append(String.format("q%c", '\n'));
            // Example: cropX 1000, cropY 1500, scale 0.5, originX 10 and originY 20 give "500.0 0
            // 0 -750.0 10 770.0 cm". The negative d undoes the page flip for the image, and
            // parseContent reverses these numbers.
            sb.append(String.format(Locale.US, "%.1f 0 0 %.1f %d %.1f cm%c", (float) ((double) cropX * scale), (float) ((double) -cropY * scale), originX, (float) ((double) cropY * scale + originY), '\n'));
            sb.append(String.format("%s gs%c", graphicsStateName, '\n'));
            sb.append(String.format("%s Do%c", xObjectName, '\n'));
            sb.append(String.format("Q%c", '\n'));
            sb.append(String.format("Q"));
            // Extra content follows the closing Q, so it sits outside the clip but still under the
            // flip. It is cleared after this build, so it is written only once.
            if (!extraContent.isEmpty()) {
                sb.append('\n');
                sb.append(extraContent);
            }
            // Characters outside ASCII, for example in extraContent, come out as '?' in the bytes.
            byte[] content = sb.toString().getBytes(StandardCharsets.US_ASCII);
            extraContent = "";
            return content;
        }
    }

    // Reads the numeric operand that precedes the operator starting at index.
    private float parseNumberBefore(String line, int index) {
        // Walks back over the whitespace before the operator, then over one token. For "/F1 12 Tf"
        // with index at 'T', it returns 12.
        int endIndex = index - 1;
        while (isWhitespace(line.charAt(endIndex))) {
            endIndex--;
        }
        int charIndex = endIndex;
        while (!isWhitespace(line.charAt(charIndex))) {
            charIndex--;
        }

        float result = 0.0f;
        if (charIndex < endIndex) {
            result = Float.parseFloat(line.substring(charIndex + 1, endIndex + 1));
        }
        return result;
    }
    // Reads the two numeric operands that precede the operator starting at index.
    private void parseOffsetsBefore(String line, int index, float[] pair) {
        int endIndex = index - 1;
        while (isWhitespace(line.charAt(endIndex))) {
            endIndex--;
        }
        int charIndex = endIndex;
        while (!isWhitespace(line.charAt(charIndex))) {
            charIndex--;
        }
        if (charIndex < endIndex) {
            pair[1] = Float.parseFloat(line.substring(charIndex + 1, endIndex + 1));
        }
        while (isWhitespace(line.charAt(charIndex))) {
            charIndex--;
        }
        int spaceIndex = charIndex;
        while (!isWhitespace(line.charAt(charIndex))) {
            charIndex--;
        }
        if (charIndex < spaceIndex) {
            pair[0] = Float.parseFloat(line.substring(charIndex + 1, spaceIndex  + 1));
        }
    }

    /**
     * Pairs each '[' with the first ']' after it and gives that range to the next segment in list
     * order. It returns true only when every segment got a range, which includes an empty list.
     * Any exception makes it return false.
     */
    public boolean matchSegmentBrackets(String content) {
        int count = content.length();
        int matchedCount = 0;
        int index = -1;
        try {
            while ((++index < count) && (matchedCount < segments.size())) {
                if (content.charAt(index) == '[') {
                    int charIndex = index;
                    // The scan resumes after the matched ']', so a '[' inside an array does not
                    // start a new range. A '[' with no ']' scans to the end and the outer loop
                    // moves on.
                    while (++charIndex < count) {
                        if (content.charAt(charIndex) == ']') {
                            if (matchedCount < segments.size()) {
                                TextRun segment = segments.get(matchedCount);
                                // The range holds the positions of '[' and ']'. For content
                                // starting "[<0041>] TJ", the range is (0, 7).
                                segment.setIndices(index, charIndex);
                                matchedCount++;
                                index = charIndex;
                                break;
                            }
                        }

                    }
                }
            }
        }
        catch (Exception ex) {
            // Any exception makes the result false.
            return false;
        }
        return matchedCount == segments.size();
    }

    public int parseContent(String imageContent) {
        // Lines may end with LF or CR LF.
        String[] lines = imageContent.split("\\r?\\n");
        if (lines != null) {
            // Geometry is read only when there are at least ten lines, and only from the first
            // ten. A stream from buildStream has exactly ten lines before its extra content.
            if (lines.length > 9) {
                for (int index = 0; index < 10; index++) {
                    String line = lines[index];
                    // An "x y w h re" line sets the origin and media size. buildStream's clip line
                    // sets the origin to 0 0 here, and the image matrix line below overwrites it.
                    if (line.endsWith("re")) {
                        String[] parts = line.split(" ");
                        if ((parts != null) && (parts.length > 4)) {
                            originX = Integer.parseInt(parts[0]);
                            originY = Integer.parseInt(parts[1]);
                            mediaWidth = Integer.parseInt(parts[2]);
                            mediaHeight = Integer.parseInt(parts[3]);
                        }
                    }
                    else if (line.endsWith("cm")) {
                        String[] parts = line.split(" ");
                        if ((parts != null) && (parts.length > 4)) {
                            float a = Float.parseFloat(parts[0]);
                            Float.parseFloat(parts[3]);
                            originX = (int) Float.parseFloat(parts[4]);
                            float f = Float.parseFloat(parts[5]);
                            scale = a / cropX;
                            originY = (int) (f - (scale * cropY));
                        }
                    }
                    else if (line.startsWith("BT")) {
                        break;
                    }
                }
            }
        }
        // Runs are appended to the existing list, so resetPage or clearSegments is needed before
        // parsing again. Without any "BT", the current run count is returned.
        int index = imageContent.indexOf("BT");
        if (index < 0) {
            return segments.size();
        }
        int charIndex = index + 2;
        int count = imageContent.length();
        float hscale = 0.0f;
        float fontSize = 0.0f;
        TextRun textRun = null;
        boolean stop = false;
        boolean expectMoveLine = true;
        ParseState state = ParseState.None;
        StringBuilder digits = new StringBuilder();
        StringBuilder text = new StringBuilder();
        String chunk;
        float xOffset = 0.0f;
        float yOffset = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        float[] offsets = new float[2];

        // Scanning ends at ET or at the end of the content. Font size and horizontal scale stay 0
        // until Tf or Tz is seen.
        while ((charIndex < count) && !stop) {
            chunk = String.valueOf(imageContent.charAt(charIndex));
            switch(chunk) {
                // A '[' starts a text array and resets the collected text.
                case "[" :
                    text.setLength(0);
                    state = ParseState.PendingCharStart;
                    break;
                case "]" :
                    // A ']' closes the array into a new run that uses the current font size and
                    // scale. The run joins the list only when the following TJ is read.
                    textRun = new TextRun();
                    textRun.setText(text.toString());
                    textRun.setFontSize(fontSize);
                    textRun.setHorizontalScale(hscale);
                    // After Tm the run starts at the offsets; later runs are placed relative to the previous one.
                    if (expectMoveLine) {
                        x = xOffset;
                        y = -yOffset;
                        textRun.layout(xOffset, -yOffset, mediaWidth, originX, mediaHeight, originY, cropX, cropY);
                        yOffset = y;
                        expectMoveLine = false;
                    } else {
                        // Example: after Tm and "100 700 Td", the first run sits at (100, -700).
                        // Then "0 -14 Td" places the next run at (100, -686), moving down 14 in
                        // PDF becomes +14 here.
                        yOffset = -yOffset;
                        x = xOffset + x;
                        y = yOffset + y;
                        textRun.layout(x, y, mediaWidth, originX, mediaHeight, originY, cropX, cropY);
                    }
                    text.setLength(0);
                    state = ParseState.None;
                    break;
                case "<" :
                    digits.setLength(0);
                    state = ParseState.CharStarted;
                    break;
                case ">" :
                    // The hex digits give one character code, so "<0041>" appends 'A'.
                    text.append((char) Integer.parseInt(digits.toString(), 16));
                    state = ParseState.PendingCharStart;
                    break;
                default:
                    // Only None and CharStarted act here. Kerning numbers and literal strings
                    // inside an array fall under PendingCharStart and are ignored.
                    switch (state) {
                        case None:
                            char ch = imageContent.charAt(charIndex);
                            if ((ch == 'E') && ((imageContent.charAt(charIndex + 1) == 'T'))) {
                                charIndex++;
                                stop = true;
                            } else if (ch == 'T') {
                                switch (imageContent.charAt(charIndex + 1)) {
                                    case 'J':
                                        if (textRun != null) {
                                            // The run's index in the list, 0 for the first run, is
                                            // passed to setMode.
                                            textRun.setMode(segments.size());
                                            segments.add(textRun);
                                        }
                                        charIndex++;
                                        break;
                                    // TD and Td are handled alike: both only set the offsets used
                                    // by the next ']'.
                                    case 'D':
                                        parseOffsetsBefore(imageContent, charIndex, offsets);
                                        xOffset = offsets[0];
                                        yOffset = offsets[1];
                                        charIndex++;
                                        break;
                                    case 'd':
                                        parseOffsetsBefore(imageContent, charIndex, offsets);
                                        xOffset = offsets[0];
                                        yOffset = offsets[1];
                                        charIndex++;
                                        break;
                                    // Tm's operands are not read. Tm only makes the next run start
                                    // at the current offsets instead of relative to the previous
                                    // run.
                                    case 'm':
                                        expectMoveLine = true;
                                        charIndex++;
                                        break;
                                    case 'z':
                                        hscale= parseNumberBefore(imageContent, charIndex);
                                        charIndex++;
                                        break;
                                    // The number just before Tf is taken as the size, so "/F1 12
                                    // Tf" gives 12.
                                    case 'f':
                                        fontSize = parseNumberBefore(imageContent, charIndex);
                                        charIndex++;
                                        break;
                                }
                            } else if ((ch == 'c') && (imageContent.charAt(charIndex + 1) == 'm')) {
                                charIndex++;
                            }
                            break;
                        case CharStarted:
                            digits.append(imageContent.charAt(charIndex));
                            break;
                    }
                    break;
            }
            charIndex++;
        }
        return segments.size();
    }
    public List<TextRun> getSegments() {
        return segments;
    }
    /**
     * These are the six white-space characters of PDF syntax, including NUL.
     */
    private boolean isWhitespace(char ch) {
        switch (ch) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
            case '\f':
            case '\0':
                return true;
        }
        return false;
    }
}
