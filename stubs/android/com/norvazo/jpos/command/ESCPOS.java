// Stand-in for the printer vendor's ESCPOS command class: builds the ESC/POS command byte
// sequences, only the ones ESCPOSPrinter (and the stand-in OLEPOSCommand) call. Each method returns
// a new array; int arguments are sent as their low byte.
package com.norvazo.jpos.command;

public class ESCPOS {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte FS = 0x1C;

    public ESCPOS() {
    }

    /** ESC a n (1B 61 n): justification, 0 left, 1 centre, 2 right. */
    public byte[] ESC_a(int n) {
        return new byte[]{ESC, 0x61, (byte) n};
    }

    /** ESC ! n (1B 21 n): print mode (font, emphasis, double height/width, underline bits). */
    public byte[] ESC_EXCLAMATION(int n) {
        return new byte[]{ESC, 0x21, (byte) n};
    }

    /** ESC E n (1B 45 n): emphasis (bold) off/on. */
    public byte[] ESC_E(int n) {
        return new byte[]{ESC, 0x45, (byte) n};
    }

    /** ESC - n (1B 2D n): underline 0 off, 1 one dot, 2 two dots. */
    public byte[] ESC_HYPHEN(int n) {
        return new byte[]{ESC, 0x2D, (byte) n};
    }

    /** GS ! n (1D 21 n): character size, width multiplier in bits 4-7, height in bits 0-3. */
    public byte[] GS_EXCLAMATION(int n) {
        return new byte[]{GS, 0x21, (byte) n};
    }

    /** GS w n (1D 77 n): bar code module width. */
    public byte[] GS_w(int n) {
        return new byte[]{GS, 0x77, (byte) n};
    }

    /** GS h n (1D 68 n): bar code height in dots. */
    public byte[] GS_h(int n) {
        return new byte[]{GS, 0x68, (byte) n};
    }

    /** GS H n (1D 48 n): HRI characters position (0 none, 1 above, 2 below, 3 both). */
    public byte[] GS_H(int n) {
        return new byte[]{GS, 0x48, (byte) n};
    }

    /** GS k m n d1..dn (1D 6B m n d...): print bar code, format for m = 65..73 (length byte n). */
    public byte[] GS_k(int m, int n, byte[] data) {
        byte[] cmd = new byte[4 + n];
        cmd[0] = GS;
        cmd[1] = 0x6B;
        cmd[2] = (byte) m;
        cmd[3] = (byte) n;
        System.arraycopy(data, 0, cmd, 4, n);
        return cmd;
    }

    /**
     * GS v 0 m xL xH yL yH d1..dk (1D 76 30 m xL xH yL yH d...): print raster bit image, width
     * xL + xH*256 bytes, height yL + yH*256 dots, one bit per dot, MSB leftmost, 1 = black.
     */
    public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
        byte[] cmd = new byte[8 + data.length];
        cmd[0] = GS;
        cmd[1] = 0x76;
        cmd[2] = 0x30;
        cmd[3] = (byte) m;
        cmd[4] = (byte) xL;
        cmd[5] = (byte) xH;
        cmd[6] = (byte) yL;
        cmd[7] = (byte) yH;
        System.arraycopy(data, 0, cmd, 8, data.length);
        return cmd;
    }

    /** DLE EOT n (10 04 n): real-time status request; the printer answers with one status byte. */
    public byte[] DLE_EOT(int n) {
        return new byte[]{DLE, 0x04, (byte) n};
    }

    /** FS p n m (1C 70 n m): print NV bit image number n in mode m. */
    public byte[] FS_p(int n, int m) {
        return new byte[]{FS, 0x70, (byte) n, (byte) m};
    }
}
