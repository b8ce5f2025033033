/*
 * Assigns each icon a code from 0 to 36 with no gaps and resolves a code back to its constant
 * through a map built once at class load. Codes match declaration order, but lookups go through
 * the stored value, not the ordinal. If two constants shared a code, the later one would overwrite
 * the earlier in the map and fromValue could never return the earlier. fromValue returns null for
 * any code that has no constant.
 */
package com.brivetia.skanappplus;

import java.util.HashMap;
import java.util.Map;

public enum IconType {
        VolumeDown( 0 ),
        VolumeUp( 1 ),
        ToolbarTrash( 2 ),
        ToolbarReturn( 3 ),
        ToolbarFileOpen( 4 ),
        ToolbarImpex( 5 ),
        ToolbarPrev( 6 ),
        ToolbarNext( 7 ),
        ToolbarHelp( 8 ),
        ToolbarSettings( 9 ),
        ToolbarCamera( 10 ),
        ToolbarMic(11),
        ToolbarCloud( 12 ),
        ToolbarJpeg( 13 ),
        ToolbarPDF( 14 ),
        ToolbarTape( 15 ),
        ToolbarCheckOn( 16 ),
        ToolbarCheckOff( 17 ),
        ToolbarDSmartphone( 18 ),
        ToolbarDEmail( 19 ),
        ToolbarDComputer( 20 ),
        ToolbarDGDrive( 21 ),
        ToolbarOCR(22),
        ToolbarFinger(23),
        ToolbarFolder(24),
        ToolbarAttention(25),
        ToolbarSearch(26),
        ToolbarReplay(27),
        ToolbarSmartphoneHelp(28),
        ToolbarEdit(29),
        ToolbarKeyword(30),
        ToolbarSearchFilter(31),
        ToolbarDropDown(32),
        ToolbarSDCardHelp(33),
        ToolbarDSDCard(34),
        ToolbarNewFolder(35),
        ToolbarDownload(36);

    private static final Map<Integer,IconType> byValue = new HashMap<Integer,IconType>();

    static {
        for (IconType type : IconType.values()) {
            byValue.put(type.value, type);
        }
    }


    private int value;
    IconType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static IconType fromValue(int value)
    {
        return byValue.get(value);
    }
}
