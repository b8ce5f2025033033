package com.brivetia.skanappplus.network;

public class ErrorMessages {
    /**
     * lang is a Windows locale id: 1033 English, 1049 Russian; both currently return the same
     * English text.
     */
    public static String getErrorText(int lang, int errorCode) {
        switch (errorCode) {
            case 208: {
                if (lang == 1033) { //EN
                    return "The Handshake was not confirmed.";
                } else if (lang == 1049) { //RU
                    return "The Handshake was not confirmed.";
                }
                break;
            }
            case 205: {
                if (lang == 1033) { //EN
                    return "Expecting Ack for Female Handshake";
                } else if (lang == 1049) { //RU
                    return "Expecting Ack for Female Handshake";
                }
                break;
            }
            case 56: {
                if (lang == 1033) { //EN
                    return "Host name is missing in the Handshake";
                } else if (lang == 1049) { //RU
                    return "Host name is missing in the Handshake";
                }
                break;
            }
            case 57: {
                if (lang == 1033) { //EN
                    return "Port number is missing in the Handshake";
                } else if (lang == 1049) { //RU
                    return "Port number is missing in the Handshake";
                }
                break;
            }
            case 11: {
                if (lang == 1033) { //EN
                    return "Wrong protocol sequence: expected Handshake.";
                } else if (lang == 1049) { //RU
                    return "Wrong protocol sequence: expected Handshake.";
                }
                break;
            }
        }

        // Codes not handled above give an empty string for 1033 or 1049. Any other lang, even with
        // a known code, gets "Unknown Error <code>", e.g. (1031, 57) gives "Unknown Error 57".
        switch (errorCode) {
            default: {
                if (lang == 1033) { //EN
                    return "";
                } else if (lang == 1049) { //RU
                    return "";
                }
            }
        }
        return "Unknown Error " + errorCode;
    }

}
