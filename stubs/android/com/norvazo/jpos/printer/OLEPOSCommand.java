// Stand-in for the printer vendor's OLEPOSCommand: turns text with JPOS/OPOS escape sequences
// (ESC '|' ... ending at the first upper-case letter) into ESC/POS requests on the RequestQueue.
// Only the common sequences are known; any other sequence is dropped (not printed):
//   ESC|N     normal: ESC ! 0, ESC E 0, ESC - 0, GS ! 0, ESC a 0
//   ESC|cA    centre (ESC a 1)            ESC|rA    right (ESC a 2)
//   ESC|bC    bold on (ESC E 1)           ESC|!bC   bold off (ESC E 0)
//   ESC|uC    underline (ESC - 1; ESC|2uC two dots)   ESC|!uC   underline off (ESC - 0)
//   ESC|1C    normal size (GS ! 00)       ESC|2C    double width (GS ! 10)
//   ESC|3C    double height (GS ! 01)     ESC|4C    double width and height (GS ! 11)
//   ESC|lF    line feed; ESC|#lF # line feeds
// Text between sequences is encoded with the printer's charset.
package com.norvazo.jpos.printer;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.request.RequestQueue;

import java.io.UnsupportedEncodingException;

public class OLEPOSCommand {
    private static final String ESC_PIPE = "\u001b|";

    private final String charSet;
    private final RequestQueue requestQueue;
    private final ESCPOS escpos = new ESCPOS();

    public OLEPOSCommand(String charSet, RequestQueue requestQueue) {
        this.charSet = charSet;
        this.requestQueue = requestQueue;
    }

    public void parseJposCMD(String data) throws UnsupportedEncodingException {
        int pos = 0;
        while (pos < data.length()) {
            int esc = data.indexOf(ESC_PIPE, pos);
            if (esc < 0) {
                addText(data.substring(pos));
                return;
            }
            addText(data.substring(pos, esc));
            int start = esc + ESC_PIPE.length();
            int end = start;
            while (end < data.length() && !isUpper(data.charAt(end))) {
                end++;
            }
            if (end >= data.length()) {
                return; // unterminated sequence: dropped
            }
            command(data.substring(start, end + 1));
            pos = end + 1;
        }
    }

    private static boolean isUpper(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private void addText(String text) throws UnsupportedEncodingException {
        if (!text.isEmpty()) {
            requestQueue.addRequest(text.getBytes(charSet));
        }
    }

    /** seq is the sequence without ESC '|', e.g. "cA", "2uC", "3lF". */
    private void command(String seq) {
        int digits = 0;
        while (digits < seq.length() && Character.isDigit(seq.charAt(digits))) {
            digits++;
        }
        int number = digits > 0 ? Integer.parseInt(seq.substring(0, digits)) : -1;
        String code = seq.substring(digits);

        switch (code) {
            case "N":
                requestQueue.addRequest(escpos.ESC_EXCLAMATION(0));
                requestQueue.addRequest(escpos.ESC_E(0));
                requestQueue.addRequest(escpos.ESC_HYPHEN(0));
                requestQueue.addRequest(escpos.GS_EXCLAMATION(0));
                requestQueue.addRequest(escpos.ESC_a(0));
                break;
            case "cA":
                requestQueue.addRequest(escpos.ESC_a(1));
                break;
            case "rA":
                requestQueue.addRequest(escpos.ESC_a(2));
                break;
            case "bC":
                requestQueue.addRequest(escpos.ESC_E(1));
                break;
            case "!bC":
                requestQueue.addRequest(escpos.ESC_E(0));
                break;
            case "uC":
                requestQueue.addRequest(escpos.ESC_HYPHEN(number >= 2 ? 2 : 1));
                break;
            case "!uC":
                requestQueue.addRequest(escpos.ESC_HYPHEN(0));
                break;
            case "C":
                switch (number) {
                    case 1:
                        requestQueue.addRequest(escpos.GS_EXCLAMATION(0x00));
                        break;
                    case 2:
                        requestQueue.addRequest(escpos.GS_EXCLAMATION(0x10));
                        break;
                    case 3:
                        requestQueue.addRequest(escpos.GS_EXCLAMATION(0x01));
                        break;
                    case 4:
                        requestQueue.addRequest(escpos.GS_EXCLAMATION(0x11));
                        break;
                    default:
                        break;
                }
                break;
            case "lF": {
                byte[] feeds = new byte[number < 0 ? 1 : number];
                java.util.Arrays.fill(feeds, (byte) '\n');
                requestQueue.addRequest(feeds);
                break;
            }
            default:
                break; // unknown sequence: dropped
        }
    }
}
