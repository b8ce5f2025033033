/*
 * Holds scan options and converts them to and from a single string of "!"-separated records, each
 * a two-digit uppercase hex id followed by the value. serialize writes every field, and parse
 * assigns whichever ids it finds.
 */
package com.brivetia.skanappplus;

public class ScanSettings {
    public String title;
    public boolean showHidden = false;
    public boolean sortDesc = false;
    public String folder = "";
    public int pageIndex = -1;
    public int copies = -1;
    public boolean duplex = false;
    public boolean grayscale = false;
    public String notes = "";
    public String error = "";

    public ScanSettings(String t) {
        title = t;
    }

    public ScanSettings() {

    }

    public boolean parse(String scs) {
        try {
            // A leading "!" yields an empty first piece, which is skipped. Ids not handled below
            // are ignored.
            String[] arr = scs.split("!");
            for (String s : arr) {
                if (s.isEmpty()) continue;

                // The id is hex, so grayscale's record starts with "0A". A piece shorter than two
                // characters, or a non-numeric value, throws and returns false with the message in
                // error, keeping any fields already assigned.
                int id = Integer.parseInt(s.substring(0, 2), 16);
                switch (id) {
                    case 1:
                        title = s.substring(2);
                        break;
                    case 2:
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // text gives false.
                        showHidden = Boolean.parseBoolean(s.substring(2));
                        break;
                    case 3:
                        sortDesc = Boolean.parseBoolean(s.substring(2));
                        break;
                    case 4:
                        folder = s.substring(2);
                        break;
                    case 5:
                        notes = s.substring(2);
                        break;
                    case 7:
                        pageIndex = Integer.parseInt(s.substring(2));
                        break;
                    case 8:
                        copies = Integer.parseInt(s.substring(2));
                        break;
                    case 9:
                        duplex = Boolean.parseBoolean(s.substring(2));
                        break;
                    case 10:
                        grayscale = Boolean.parseBoolean(s.substring(2));
                        break;
                }
            }

            return true;
        } catch (Exception ex) {
            error = ex.getMessage();
            return false;
        }
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();

        // Default values with title "Doc" give
        // "!01Doc!02false!03false!04!05!07-1!08-1!09false!0Afalse".
        sb.append(String.format("%s%02X%s", "!", 1, title));
        sb.append(String.format("%s%02X%s", "!", 2, showHidden ? "true" : "false"));
        sb.append(String.format("%s%02X%s", "!", 3, sortDesc ? "true" : "false"));
        sb.append(String.format("%s%02X%s", "!", 4, folder));
        sb.append(String.format("%s%02X%s", "!", 5, notes));
        sb.append(String.format("%s%02X%s", "!", 7, String.valueOf(pageIndex)));
        sb.append(String.format("%s%02X%s", "!", 8, String.valueOf(copies)));
        sb.append(String.format("%s%02X%s", "!", 9, duplex ? "true" : "false"));
        sb.append(String.format("%s%02X%s", "!", 10, grayscale ? "true" : "false"));

        return sb.toString();
    }
}
