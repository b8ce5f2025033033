package com.brivetia.skanappplus.pdf;

import android.graphics.Bitmap;
import com.brivetia.skanappplus.ColorModeType;
import com.brivetia.skanappplus.MainActivity;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PdfPageProcessor {

    private static Object LOCK_M = new Object();

    public static final int  DEFAULT_OFFSET = 0;
    public static final int  TIMEOUT_MS = 18000;
    public static final int  LINE_LEVEL = 2;
    public static final int  WORD_LEVEL = 3;

    public static final int  ERROR_HEADER = 1;
    public static final int  ERROR_PAGE_TREE = 4;

    /**
     * This is the size of both the tail window searched for startxref and each copy chunk.
     */
    private static int bufferSize = 2048;

    // Replaces the image XObject of the target page with the bitmap, moves the objects
    // that follow it and writes a new xref table and trailer.
    public static boolean rewriteWithBitmap(String path, int  targetPage, GPDFContents contents, Bitmap bitmap,
                                            StringBuilder errorMessage){
        // The lock is static, so only one rewrite runs at a time in the process.
        synchronized (LOCK_M) {
            final String NEWLINE = System.getProperty("line.separator");

            RandomAccessFile reader  = null;
            FileOutputStream writer = null;
            FileOffset position = new FileOffset(DEFAULT_OFFSET);
            byte[] bytes;


            try {
                File pdfFile = new File(path);
                if (!pdfFile.exists()) {
                    errorMessage.append(MainActivity.getMessage("error_file_not_found"));
                    return false;
                }

                // The new file is built in the app temp directory under the PDF name plus ".x",
                // never in place.
                final String destinationFile = String.format("%s%s%s.x",
                        MainActivity.getTempDirectory("SkanAppPlus/Temp"),File.separator, pdfFile.getName());
                File spdfFile =new File(destinationFile);
                writer = new FileOutputStream(spdfFile);

                // Files shorter than 2048 bytes are not processed and report file not found.
                if(pdfFile.length()>=bufferSize) {
                    // Only the last 2048 bytes are searched for startxref. A 100000-byte file is
                    // read from offset 97952.
                    position.offset = pdfFile.length() - bufferSize;

                    ArrayList<XrefEntry> entryList = new ArrayList<>();


                    reader = new RandomAccessFile(pdfFile, "r");

                    reader.seek(position.offset);
                    bytes = new byte[bufferSize];
                    if (reader.read(bytes, 0, bufferSize) >= 0) {
                        String chunk = new String(bytes);
                        if (chunk.contains("startxref") || chunk.contains("%%EOF")) {
                            // The offset lies between "startxref" and "%%EOF". The scans move
                            // forward to its first digit and back to its last, and substring's end
                            // is exclusive, hence the +1.
                            int xrefOffset = chunk.indexOf("startxref") + "startxref".length();
                            while (!isDigit(chunk.charAt(xrefOffset))) xrefOffset++;
                            int xrefEnd = chunk.indexOf("%%EOF");
                            while (!isDigit(chunk.charAt(xrefEnd))) xrefEnd--;
                            long startxrefOffset = Long.parseLong(chunk.substring(xrefOffset, (xrefEnd + 1)));

                            long xrefStart = position.offset = startxrefOffset;


                            int startSize =0;
                            int endSize = 0;

                            // This skips the "xref" keyword. The first non-empty line after it is
                            // the subsection header "first count".
                            reader.seek(position.offset+"xref".length());

                            while(true) {
                                String line = reader.readLine();
                                if(line.isEmpty()) continue;

                                String [] sizeInfo = line.split(" ");
                                startSize = Integer.parseInt(sizeInfo[0]);
                                endSize = Integer.parseInt(sizeInfo[1]);
                                break;
                            }
                            // each xref entry is 20 bytes long
                            byte[] entryBytes = new byte[20];
                            // This covers object numbers startSize up to endSize-1. With the
                            // header "0 12" that is 12 entries.
                            for (int i = startSize; i < endSize; i++) {
                                reader.read(entryBytes, 0, entryBytes.length);
                                String line = new String(entryBytes);
                                String [] items = line.split(" ");
                                if(items.length==3) {
                                    // Offsets are parsed as int, so a value above 2147483647
                                    // throws and ends in the outer catch.
                                    long offset = Integer.parseInt(items[0]);
                                    int generation = Integer.parseInt(items[1]);
                                    if (items[2].charAt(0) == 'n') {
                                        // Only in-use entries are kept and free object 0 is
                                        // dropped. The code therefore treats list index k as
                                        // object k+1, and every "-1" on an object number below
                                        // relies on that.
                                        XrefEntry entry = new XrefEntry(1, i, generation, offset);
                                        entryList.add(entry);
                                    }
                                }
                            }

                            String currentLine = null;

                            int pageTreeOffset  = -1;
                            int rootDictOffset  = -1;

                            // Each trailer line is matched against one key only, and the first
                            // match wins. /Info and /Root are therefore both read only when they
                            // sit on different lines. rootDictOffset holds the /Info index and
                            // pageTreeOffset the /Root index.
                            while ((currentLine = reader.readLine()) != null) {
                                if(currentLine.contains("startxref"))
                                    break;

                                if(currentLine.contains("/Size"))
                                    continue;

                                if(currentLine.contains("/Info")) {
                                    int value = readRefNumber("/Info",currentLine)-1;
                                    rootDictOffset = value;
                                    continue;
                                }
                                if(currentLine.contains("/Root")) {
                                    int value = readRefNumber("/Root",currentLine)-1;
                                    pageTreeOffset = value;
                                    continue;
                                }
                            }

                            if (pageTreeOffset < 0) {
                                // Each failure appends "error_number 10.N", where N marks the
                                // step: 1 tail read, 2 no marker, 3 no /Root, 4 empty page list, 5
                                // no /XObject, 6 short reference, 7 short copy, 8 dictionary
                                // parse.
                                errorMessage.append(String.format("%s %s%s %d.3", MainActivity.getMessage("error_file_save"), NEWLINE, MainActivity.getMessage("error_number"), 10));
                                return false;
                            }

                            // An object's bytes run from its offset to the next list entry's
                            // offset, which holds only while objects appear in number order in the
                            // file. The last object has no next entry, so get() throws.
                            XrefEntry entry0 = entryList.get(pageTreeOffset );
                            XrefEntry entry1 = entryList.get(pageTreeOffset + 1);
                            byte []bC = readBytes(reader,entry0.getOffset(),entry1.getOffset());
                            String firstObj = new String(bC);
                            String find = "/Pages";
                            // The catalog's /Pages reference gives the page tree object.
                            int pageRefNo = readRefNumber(find,firstObj)-1;
                            entry0 = entryList.get(pageRefNo);
                            XrefEntry entryTemp = entryList.get(pageRefNo + 1);

                            bC = readBytes(reader,entry0.getOffset(),entryTemp.getOffset());
                            new XrefSlot(0, entry0.getObjectNumber(), entry0.getGeneration(), entry0.getOffset());

                            String dictionary = new String(bC);
                            // The first bracketed array in the page tree object is taken as its
                            // page list.
                            int s0 = dictionary.indexOf("[");
                            int e0 = dictionary.indexOf("]");
                            String pageRef =  dictionary.substring(s0+"[".length(),e0);
                            // Splitting "3 0 R\n4 0 R" on R gives "3 0 " and "\n4 0 ". A piece
                            // with fewer than two space-separated tokens is skipped.
                            String ref[] = pageRef.split("R");

                            if(ref.length<1){
                                errorMessage.append(String.format("%s %s%s %d.4",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                                return false;
                            }

                            int objectNumber =-1;
                            long startOffset =-1;
                            long endOffset =-1;
                            int generation =0;
                            int pageCount = 0;
                            int found = -1;


                            for(int i = 0; i<ref.length;i++) {
                                String target = ref[i];
                                String token[] = target.split(" ");
                                if (token.length < 2) continue;

                                target = token[0];
                                int digit0 = 0;
                                // This skips non-digit characters, such as a line break, before
                                // the object number. digit1 starts one past digit0, so at least
                                // one digit is expected there.
                                while (digit0 < target.length() && !isDigit(target.charAt(digit0))) {
                                    digit0++;
                                }
                                int digit1 = digit0+1;
                                while (digit1 < target.length() && isDigit(target.charAt(digit1))) {
                                    digit1++;
                                }

                                int nObject = Integer.parseInt(target.substring(digit0, digit1));
                                // A page object likewise ends at the next list entry's offset.
                                XrefEntry iEntry0 = entryList.get(nObject-1);
                                XrefEntry iEntry1 = entryList.get(nObject);

                                pageCount++;
                                // targetPage is 1-based, since pageCount is raised before the
                                // comparison. When targetPage exceeds the page count, startOffset
                                // and found stay -1.
                                if(pageCount==targetPage) {
                                    bC = readBytes(reader, iEntry0.getOffset(), iEntry1.getOffset());
                                    String pageData = new String(bC);
                                    String xSearch = "/XObject";
                                    if (pageData.contains(xSearch)) {
                                        // This takes the first reference after /XObject. For
                                        // "/XObject << /Im0 7 0 R >>", the text up to R splits
                                        // into "", "<<", "/Im0", "7" and "0", so the image is
                                        // object 7, generation 0.
                                        int r0 = pageData.indexOf(xSearch) + xSearch.length();
                                        int r1 = r0+1;
                                        final char c = "R".charAt(0);
                                        while(pageData.charAt(r1)!=c) r1++;
                                        String refData = pageData.substring(r0,r1);
                                        String tokenStream[]  = refData.split(" ");
                                        if(tokenStream.length<2){
                                            errorMessage.append(String.format("%s %s%s %d.6",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                                            return false;
                                        }

                                        objectNumber = Integer.parseInt(tokenStream[tokenStream.length-2]);
                                        generation = Integer.parseInt(tokenStream[tokenStream.length-1]);

                                        // The image is looked up by its real object number rather
                                        // than by list index.
                                        for(int j=0;j<entryList.size();j++){
                                            XrefEntry candidate =  entryList.get(j);
                                            if(candidate.getObjectNumber()==objectNumber){
                                                found = j;
                                                startOffset = candidate.getOffset();
                                                break;
                                            }
                                        }
                                        boolean last = true;
                                        while(true&&last){
                                            // end of the image object: the nearest offset after its start
                                            for(int j=0;j<entryList.size();j++){
                                                XrefEntry candidate =  entryList.get(j);
                                                if(candidate.getOffset()>startOffset){
                                                    if(endOffset==-1)
                                                        endOffset = candidate.getOffset();
                                                    else if (candidate.getOffset()<endOffset)
                                                        endOffset = candidate.getOffset();
                                                }
                                            }
                                            last = false;
                                        }
                                    } else {
                                        errorMessage.append(String.format("%s %s%s %d.5",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                                        return false;
                                    }
                                    break;
                                }
                            }

                            // When no object follows the image in the file, the image ends where
                            // the old xref table starts.
                            if(endOffset==-1) endOffset = xrefStart;

                            position.offset = DEFAULT_OFFSET;
                            reader.seek(DEFAULT_OFFSET);

                            // Everything before the image object is copied unchanged, so those
                            // objects keep their offsets. Only the image and what follows it need
                            // new ones.
                            long remain = startOffset;
                            while(remain>0){
                                long dataLen = Math.min(bufferSize,remain);
                                int  len = (int)dataLen;
                                int need = len;
                                int offset = 0;
                                int nBytes;
                                // This reads until the chunk is full. A -1 before that leaves need
                                // above zero and fails with 10.7. The tail buffer from above is
                                // reused here.
                                while(need>0 && (nBytes = reader.read(bytes, offset, need)) >= 0)
                                {
                                    offset += nBytes;
                                    need -= nBytes;
                                }

                                if (need > 0) {
                                    errorMessage.append(String.format("%s %s%s %d.7",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                                    return false;
                                }
                                writer.write(bytes, 0, len);
                                position.offset+=dataLen;
                                remain-=dataLen;
                            }


                            try {
                                bC = readBytes(reader, startOffset,endOffset);

                                dictionary = new String(bC);

                                readLongAfter("/Length", dictionary);
                                readTokenAfter("/Filter",dictionary);

                                // Only the dictionary before the stream keyword is parsed. The
                                // stream fields are then set for an 8-bit RGB JPEG, whatever the
                                // old image was.
                                long streamPos = indexAfterMarker("stream",dictionary);

                                FontResources res0 = new FontResources(objectNumber-1);
                                PageSettings ps = new PageSettings(res0,generation, startOffset,"");

                                dictionary = dictionary.substring(0,(int)streamPos);
                                if(ps.parseDictionary(dictionary)==false){
                                    errorMessage.append(String.format("%s %s%s %d.8",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                                    return false;
                                }
                                ps.setColorMode(ColorModeType.Color);
                                ps.setColors(3);
                                ps.setBitsPerComponent(8);
                                ps.setFilter("/DCTDecode");
                                ps.setColorSpace("/DeviceRGB");

                                // Offsets of the objects moved below are taken from
                                // position.offset after this call. A non-zero result returns false
                                // without adding a message here.
                                int err = writeImage(writer,position,ps,bitmap,errorMessage);
                                if(err!=0){
                                    return false;
                                }
                                if(found<entryList.size()) {
                                    // objects following the image are copied in file order behind the new image
                                    ArrayList<XrefEntry> workList = new ArrayList<>();
                                    // This starts at list index objectNumber, which by the index
                                    // rule is the object numbered one after the image.
                                    for(int i=objectNumber;i<entryList.size();i++) workList.add(entryList.get(i));
                                    Collections.sort(workList, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareByOffset((XrefEntry) o1, (XrefEntry) o2);
                                        }
                                        public int compareByOffset(XrefEntry o1, XrefEntry o2) {
                                            if (o1.getOffset() < o2.getOffset()) return -1;
                                            if (o1.getOffset() > o2.getOffset()) return 1;
                                            return 0;
                                        }
                                    });
                                    for(int i=0;i<workList.size();i++){
                                        XrefEntry iEntry = workList.get(i);
                                        long startObj = iEntry.getOffset();
                                        // This changes the entry shared with entryList, so the
                                        // xref table written below lists the moved offset.
                                        // startObj is read first because the old offset is still
                                        // needed for the copy.
                                        iEntry.setOffset(position.offset);
                                        long endObj =xrefStart;
                                        // The next entry still holds its old offset here, so it
                                        // marks where this object's old span ends. The last object
                                        // ends at the old xref table.
                                        if(i<workList.size()-1) endObj = workList.get(i+1).getOffset();

                                        bC = readBytes(reader, startObj,endObj);
                                        writer.write(bC, 0, bC.length);
                                        position.offset+=bC.length;
                                    }
                                }

                                // This is one more than the in-use entries, to count free object
                                // 0. With 11 entries it writes "/Size 12" and the header "0 12".
                                int size  = entryList.size()+1;
                                xrefStart = position.offset;

                                // Each entry line is 20 bytes: a 10-digit offset, a space, a
                                // 5-digit generation, a space, the flag and CRLF (10+1+5+1+1+2).
                                // This matches the 20-byte reads above.
                                firstObj  = String.format("%s%s%d %d%s","xref",'\n',0,size,"\r\n");
                                bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bC, 0, bC.length);
                                position.offset+=bC.length;

                                // This is the head of the free list for object 0, written as a
                                // 20-byte line like the others.
                                firstObj  = String.format("%010d %05d f%s",0,65535,"\r\n");
                                bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bC, 0, bC.length);
                                position.offset+=bC.length;


                                // The list goes back into object-number order, so each line
                                // matches its number in the single subsection 0 to size-1. The
                                // list was built in that order, so the /Info and /Root indices
                                // still point at the same objects.
                                Collections.sort(entryList, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        return compareByNumber((XrefEntry) o1, (XrefEntry) o2);
                                    }
                                    public int compareByNumber(XrefEntry o1, XrefEntry o2) {
                                        if (o1.getObjectNumber() < o2.getObjectNumber()) return -1;
                                        if (o1.getObjectNumber() > o2.getObjectNumber()) return 1;
                                        return 0;
                                    }
                                });
                                for(int i=0;i<entryList.size();i++){
                                    XrefEntry iEntry = entryList.get(i);
                                    firstObj  = String.format("%010d %05d n%s",iEntry.getOffset(),iEntry.getGeneration(),"\r\n");
                                    bC = firstObj.getBytes(StandardCharsets.US_ASCII);
                                    writer.write(bC, 0, bC.length);
                                    position.offset+= bC.length;
                                }
                                String temp  = String.format("%s%s%s %s %d%s%s %s%s%s %s%s%s%s",
                                        "trailer","\r\n",
                                        "<<",
                                        "/Size",size,'\n',
                                        "/Info",entryList.get(rootDictOffset).reference(),'\n',
                                        "/Root",entryList.get(pageTreeOffset).reference(),'\n',
                                        ">>",'\n');

                                bytes = temp.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bytes, 0, bytes.length);
                                position.offset+=bytes.length;

                                // This points readers at the new xref table written at xrefStart.
                                temp  = String.format("%s%s%d%s%s",
                                        "startxref","\n",
                                        xrefStart,'\n',
                                        "%%EOF");
                                bytes = temp.getBytes(StandardCharsets.US_ASCII);
                                writer.write(bytes, 0, bytes.length);
                                position.offset+=bytes.length;

                                writer.flush();

                                // The temp file is forced to storage before it is copied over the
                                // original.
                                FileDescriptor fd = writer.getFD();
                                fd.sync();
                                try {
                                    reader.close();
                                }catch (IOException e){e.printStackTrace();}

                                try {
                                    writer.flush();
                                    writer.close();
                                }catch (IOException e){e.printStackTrace();}

                                // The rewritten file is copied to "<path>.temp" and then renamed
                                // onto the original. The ".x" file is deleted only when that copy
                                // succeeds.
                                String stagPath = String.format("%s%s",path,".temp");
                                File stag =new File(stagPath);
                                if(copyFile(spdfFile,stag)){
                                    stag.renameTo(pdfFile);
                                    spdfFile.delete();
                                }
                                if(reader !=null){
                                    try {
                                        reader.close();
                                    }catch (IOException e){e.printStackTrace();}
                                }

                                if(writer !=null){
                                    try {
                                        writer.flush();
                                        writer.close();
                                    }catch (IOException e){e.printStackTrace();}

                                }

                                return true;
                            }catch (Exception e){

                                errorMessage.append(String.format(
                                        "%s %s%s",MainActivity.getMessage("error_file_save"),NEWLINE, e.getMessage()));


                                if(reader !=null){
                                    try {
                                        reader.close();
                                    }catch (IOException e2){e2.printStackTrace();}
                                }

                                if(writer !=null){
                                    try {
                                        writer.flush();
                                        writer.close();
                                    }catch (IOException e2){e2.printStackTrace();}

                                }
                                return false;
                            }
                        }else{
                            errorMessage.append(String.format("%s %s%s %d.2",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                        }
                    }else{
                        errorMessage.append(String.format("%s %s%s %d.1",MainActivity.getMessage("error_file_save"),NEWLINE,MainActivity.getMessage("error_number"), 10));
                    }
                }else{
                    errorMessage.append(MainActivity.getMessage("error_file_not_found"));
                }
            } catch (Exception e) {

                errorMessage.append(String.format(
                        "%s %s%s",MainActivity.getMessage("error_file_save"),NEWLINE, e.getMessage()));

            }finally {

                if(reader !=null){
                    try {
                        reader.close();
                    }catch (IOException e){e.printStackTrace();}
                }

                if(writer !=null){
                    try {
                        writer.flush();
                        writer.close();
                    }catch (IOException e){e.printStackTrace();}

                }
            }

            // This is reached after any failure that did not return earlier, with the reason
            // already appended to errorMessage.
            return false;
        }
    }
}
