/*
 * Builds ESC/POS byte sequences for text, images, barcodes, PDF417 and QR codes, and adds each one
 * as a separate request to the queue from RequestQueue.getInstance(). Output calls only enqueue
 * bytes and return. Status queries (printerCheck, getEmulation, temperature, voltage) enqueue a
 * request, sleep briefly, then block on a fresh BlockingReadStatus for the reply. printerCheck
 * stores the last reply byte in statusVal, which status() returns, so status() reflects the most
 * recent successful check. Code128 parsing keeps its mode in the isCodeC field, which is shared by
 * parseCode128 and InnerParsingToken.
 */
package com.norvazo.jpos.printer;

import android.graphics.Bitmap;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.BlockingReadStatus;
import com.norvazo.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ESCPOSPrinter {


    /**
     * lineFeed enqueues this one-byte array once per requested line.
     */
    private final byte[] LF = {(byte) '\n'};

    /** 프린터에서 사용할 수 있는 명령어 클래스 */
    protected ESCPOS escpos;

    /** JPOS 명령어 클래스*/
    private OLEPOSCommand olepos;
    /**
     * Used to encode strings in printString, printText, printPDF417 and printQRCode; the same name
     * is passed to OLEPOSCommand.
     */
    private String charSet;
    /**
     * With ISO-8859-1, String.getBytes gives one byte per character and replaces characters
     * outside Latin-1 with '?'.
     */
    private static final String defaultCharset = "ISO-8859-1";
    /** 가장 중요한 메시지 큐 */
    protected RequestQueue requestQueue;


    /**
     * Stays 0 until a printerCheck read succeeds; a failed check leaves the previous value in
     * place.
     */
    private int statusVal;

    public ESCPOSPrinter(String charSet){
        this.charSet = charSet;
        this.escpos = new ESCPOS();
        this.requestQueue = RequestQueue.getInstance();
        this.olepos = new OLEPOSCommand(charSet, this.requestQueue);
    }

    public ESCPOSPrinter(){
        this(defaultCharset);
    }

    /**
     * Each call builds a new reader with the given timeout; callers use the returned count to find
     * the last byte written into their buffer.
     */
    private int readByteData(byte[] bytes, int timeout) throws IOException, InterruptedException{
        BlockingReadStatus blockingRead = new BlockingReadStatus(timeout);
        return blockingRead.readData(bytes);
    }

    public void printNormal(String raw) throws UnsupportedEncodingException{
        olepos.parseJposCMD(raw);
    }

    public void printString(String jposCmd) throws UnsupportedEncodingException {
        requestQueue.addRequest(jposCmd.getBytes(charSet));
    }

    /**
     * Bits in attribute: 0x01 sends ESC ! 1, 0x08 sends ESC E 1, and 0x100 or 0x80 choose the
     * underline mode. Alignment and size are sent first, then the text, then the resets.
     */
    public void printText(String msg,int align, int attribute, int textSize) throws UnsupportedEncodingException {
        requestQueue.addRequest(escpos.ESC_a(align));
        requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

        if((attribute & 0x01) > 0)
            requestQueue.addRequest(escpos.ESC_EXCLAMATION(1));
        if((attribute & 0x08) > 0)
            requestQueue.addRequest(escpos.ESC_E(1));

        // 0x100 is tested first, so it wins when both bits are set: attribute 0x188 sends ESC E 1
        // and ESC - 2, and never ESC - 1.
        if((attribute &0x100) > 0)
            requestQueue.addRequest(escpos.ESC_HYPHEN(2));
        else if((attribute &0x80) > 0)  //UnderLine
            requestQueue.addRequest(escpos.ESC_HYPHEN(1));

        requestQueue.addRequest(msg.getBytes(charSet));

        // reset all attributes
        requestQueue.addRequest(escpos.ESC_EXCLAMATION(0));
        requestQueue.addRequest(escpos.ESC_E(0));
        requestQueue.addRequest(escpos.ESC_HYPHEN(0));	//Underline off
        requestQueue.addRequest(escpos.ESC_a(0));
    }

    public int printBitmap(String filePath, int align) throws IOException {
        return printBitmap(filePath,align,0,0);
    }
    public int printBitmap(String filePath, int align, int mode) throws IOException {
        return printBitmap(filePath,align,mode,0);
    }
    /**
     * Returns -1 and queues nothing when the loader returns null. The converter's xL/xH/yL/yH
     * getters are read after convertBitImage on the same instance, and GS v uses them together
     * with the packed data.
     */
    private int printBitmap(String filePath, int align, int mode, int density) throws IOException {

        ImageLoader imageLoader = new ImageLoader();
        int[][] pixels = imageLoader.imageLoad(filePath);

        if(pixels != null){
            MobileImageConverter imgConverter = new MobileImageConverter();
            byte[] printData = imgConverter.convertBitImage(pixels, imageLoader.getThresHoldValue());
            requestQueue.addRequest(escpos.ESC_a(align));
            requestQueue.addRequest(escpos.GS_v(mode, imgConverter.getxL(), imgConverter.getxH(), imgConverter.getyL(), imgConverter.getyH(), printData));
            return 0;
        }else
            return -1;
    }
    /**
     * Same flow as the file overload, using the loader's threshold, mode 0 and the private helper
     * below.
     */
    public int printBitmap(Bitmap bitmap, int align) throws IOException {
        ImageLoader imageLoader = new ImageLoader();
        int[][] pixelarray = imageLoader.getByteArray(bitmap);
        if(pixelarray != null){
            printBitmap(pixelarray, imageLoader.getThresHoldValue(), align, 0, 0);
            return 0;
        }
        else
            return -1;
    }

    private void printBitmap(int[][] pixels, int threshold, int align, int mode, int density){
        MobileImageConverter imgConverter = new MobileImageConverter();
        byte[] printData = imgConverter.convertBitImage(pixels, threshold);
        requestQueue.addRequest(escpos.ESC_a(align));
        requestQueue.addRequest(escpos.GS_v(mode, imgConverter.getxL(), imgConverter.getxH(), imgConverter.getyL(), imgConverter.getyH(), printData));
    }

    /**
     * symbol is mapped through getBarCodeSymbol; an unlisted code becomes 0 and is still sent.
     * Data for types other than Code128 is encoded with the platform default charset, not charSet.
     */
    public void printBarCode(String barData, int symbol, int height, int width, int align, int HRIalign){
        int symbology = getBarCodeSymbol(symbol);
        byte[] barBytes;

        // 73 is the value produced for input code 111.
        if(symbology == 73)
            barBytes = parseCode128(barData);
        else
            barBytes = barData.getBytes();

        requestQueue.addRequest(escpos.ESC_a(align));				// align set
        requestQueue.addRequest(escpos.GS_w(width));					// bar code width
        requestQueue.addRequest(escpos.GS_h(height));					// bar code height
        requestQueue.addRequest(escpos.GS_H(HRIalign));	// print human readable
        // The length is taken after conversion, so "{C1234" is sent as 4 bytes: two header bytes,
        // then 12 and 34.
        requestQueue.addRequest(escpos.GS_k(symbology, barBytes.length, barBytes));    // print bar code
        requestQueue.addRequest(escpos.ESC_a(0));		// align set
    }

    /**
     * A count of zero or less queues nothing.
     */
    public void lineFeed(int count){
        for(int cnt =0;cnt<count;cnt++){
            requestQueue.addRequest(LF);
        }
    }

    /**
     * Sends DLE_EOT(5), waits 200 ms, then reads up to 8 bytes. Any exception gives -1, including
     * a read count of 0, which makes bytes[-1] throw.
     */
    public int printerCheck(int timeout) {
        byte[] bytes = new byte[8];

        //create DLE EOT request
        requestQueue.addRequest(escpos.DLE_EOT(5));

        try {
            Thread.sleep(200);
            int redCount = readByteData(bytes, timeout);
            // The byte is sign-extended, so a reply of 0x80 or above becomes a negative status.
            statusVal = bytes[redCount-1];
            return 0;
        } catch (Exception e) {
            return -1;
        }

    }
    public int printerCheck() {
        return printerCheck(5000);
    }

    public int status(){
        return statusVal;
    }

    public void printNVBitmap(int NVIndex){
        requestQueue.addRequest(escpos.FS_p(NVIndex, 0));
    }
    public void printNVBitmap(int NVIndex, int alignment) {
        requestQueue.addRequest(escpos.FS_p(NVIndex, alignment));
    }

    /**
     * A bytes value of 0 uses the encoded data length; a nonzero value is used as given. Either
     * way 3 is added for the three bytes that follow the length in byteHead. For "ABC" the length
     * is 6 (pL 6, pH 0); for 300 bytes it is 303 (pL 47, pH 1).
     */
    public void printPDF417(String pdfData, int bytes, int column, int size,int align) throws UnsupportedEncodingException {
        byte[] dataHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x41, 0x00};
        byte[] sizeHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x43, 0x00};
        byte[] byteHead = {0x1D, 0x28, 0x6B, 0x00, 0x00, 0x30, 0x50, 0x30};
        byte[] printHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x30, 0x51, 0x30};	// print

        // When bytes is 0 the length comes from the data's byte count in charSet.
        if(bytes == 0)
            bytes = pdfData.getBytes(charSet).length + 3;
        else
            bytes = bytes + 3;

        // The casts keep only the low 8 bits of column and size.
        dataHead[7] = (byte)column;			// column size
        sizeHead[7] = (byte)size;
        // Indexes 3 and 4 hold the length as a little-endian pair.
        byteHead[3] = (byte)(bytes % 256);// bytes length
        byteHead[4] = (byte)(bytes / 256);// bytes length

        requestQueue.addRequest(escpos.ESC_a(align));
        requestQueue.addRequest(dataHead);
        requestQueue.addRequest(sizeHead);
        requestQueue.addRequest(byteHead);
        requestQueue.addRequest(pdfData.getBytes(charSet));
        requestQueue.addRequest(printHead);
        requestQueue.addRequest(escpos.ESC_a(0));
    }

    /**
     * Length is handled as in printPDF417. correction is offset by 0x30, so 0 becomes 0x30 and 3
     * becomes 0x33.
     */
    public void printQRCode(String qrData, int bytes, int size, int correction,int align) throws UnsupportedEncodingException {
        byte[] sizeHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x00};
        byte[] correctionHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x00};
        byte[] byteHead = {0x1D, 0x28, 0x6B, 0x00, 0x00, 0x31, 0x50, 0x30};
        byte[] printHead = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};	// print

        if(bytes == 0)
            bytes = qrData.getBytes(charSet).length + 3;
        else
            bytes = bytes + 3;

        sizeHead[7] = (byte)size;				// Size
        correction += 0x30;
        correctionHead[7] = (byte)correction;		// Correction
        byteHead[3] = (byte)(bytes % 256);
        byteHead[4] = (byte)(bytes / 256);

        requestQueue.addRequest(escpos.ESC_a(align));
        requestQueue.addRequest(sizeHead);
        requestQueue.addRequest(correctionHead);
        requestQueue.addRequest(byteHead);
        requestQueue.addRequest(qrData.getBytes(charSet));
        requestQueue.addRequest(printHead);
        requestQueue.addRequest(escpos.ESC_a(0));

    }



    /**
     * Queues a three-byte query, waits 100 ms, and returns the last reply byte as a signed value.
     * A reply byte of 0xFF reads as -1, the same value returned on failure.
     */
    public int getEmulation() {

        byte[] resBytes = new byte[8];
        requestQueue.addRequest(new byte[]{0x1C, 0x45, 0x43});   // getting the value of ESC Mode.
        try {
            Thread.sleep(100);
            int redCount = readByteData(resBytes, 5000);
            return resBytes[redCount - 1];
        } catch (Exception e) {
            return -1;
        }
    }



    /**
     * nType selects a byte of the reply: 0 for voltage, 1 for temperature. Values above 1 return
     * 0.0 without sending anything. A failed read returns -1.
     */
    private double checkTmpBat(int nType) {
        double result = 0.0;
        final byte[] BattPrintCommand = { 0x1B, 0x60 };
        final byte[] responseByte = new byte[8];
        if(nType > 1) return result;    //based on status byte
        requestQueue.addRequest(BattPrintCommand);
        try {
            Thread.sleep(100);
            readByteData(responseByte, 5000);
        } catch (Exception e) {
            return -1;
        }
        result = responseByte[nType];
        return result;
    }

    /**
     * A raw byte of 57 gives 25.0. Zero, negative and failure results all give 0.0.
     */
    protected double temperature() {
        double result = 0.0;
        result = checkTmpBat(1);
        if(result > 0)
            result -= 32.0;
        else
            result = 0.0;
        return result;
    }

    /**
     * A raw byte of 152 gives (152 - 32) / 10 = 12.0. Zero, negative and failure results all give
     * 0.0.
     */
    protected double voltage() {
        double result = 0.0;
        result = checkTmpBat(0);
        if(result > 0){
            result -= 32.0;
            result /= 10;
        }else
            result = 0.0;
        return result;
    }

    /**
     * Converts a "{C" token's digits to Code128 code set C bytes.
     */
    private byte[] convertCodeC(String srcBarcode){
        // The input is "{C" followed by digits. Each digit pair becomes one byte, and an odd last
        // digit becomes a byte of its own. For "{C12345", nLen is 7, so the array holds 2 + 2 + 1
        // = 5 bytes: the header, then 12, 34 and 5. Because the prefix has two characters, the
        // parity of nLen matches the digit count. A non-digit makes Byte.parseByte throw
        // NumberFormatException.
        int i,nLen = srcBarcode.length();
        byte[] barData = new byte[2+(nLen - 2)/2+(nLen - 2)%2];
        int idx = 2, add = nLen%2 > 0?1:0;

        barData[0] = 0x7B;
        barData[1] = 0x43;

        for(i = 2; i < barData.length; i++){
            if((i == barData.length-1) && (add > 0))
                barData[i] = Byte.parseByte(srcBarcode.substring(idx, idx+1));
            else
                barData[i] = Byte.parseByte(srcBarcode.substring(idx, idx+2));
            idx += 2;
        }
        return barData;
    }

    /**
     * Reset to true by each parseCode128 call; each token sets it to decide how the next "{C"
     * token is encoded.
     */
    private boolean isCodeC;
    /**
     * Converts a token to bytes according to the current code set mode.
     */
    private byte[] InnerParsingToken(String token){
        byte innerBarData[];

        // A token that does not begin with "{C", a one-character one too, is sent as plain bytes.
        if(!token.startsWith("{C")){
            innerBarData = token.getBytes();
        }else{
            // The search starts at index 2 so the "{" of the leading "{C" is skipped. With
            // "{C1234{A", the part "{C1234" is packed and "{A" is appended as plain bytes.
            int idx = token.indexOf("{",2);

            if(isCodeC){
                if(idx > 0){
                    byte[] codeBarcode = convertCodeC(token.substring(0,idx));
                    byte[] stringBarcode = token.substring(idx,token.length()).getBytes();

                    innerBarData = new byte[codeBarcode.length+stringBarcode.length];
                    System.arraycopy(codeBarcode,0,innerBarData,0,codeBarcode.length);
                    System.arraycopy(stringBarcode,0,innerBarData,codeBarcode.length,stringBarcode.length);
                }else
                    innerBarData = convertCodeC(token);
            }else {
                innerBarData = token.getBytes();
            }
        }

        // A token ending in '{' turns packing off for the next token, so that "{C" token is sent
        // unchanged.
        if(token.charAt(token.length()-1) == '{')
            isCodeC = false;
        else
            isCodeC = true;

        return innerBarData;
    }

    /**
     * Code128 parsing: splits the data at each "{C" and converts each part.
     */
    private byte[] parseCode128(String barcode){
        isCodeC = true;

        // Sized to the input length, which the output never exceeds: plain tokens keep their
        // length, and packing turns "{C" into 2 header bytes and each digit pair into 1 byte.
        byte[] sendData = new byte[barcode.length()];

        int start = 0, dataIdx = 0, idx = 0, end = barcode.length();

        while(true){
            // The search starts at start+1 so the "{C" that begins the current token is not found
            // again.
            idx = barcode.indexOf("{C",start+1);
            if(idx < 0)
                break;
            if(idx > 0){
                byte[] tmpBarData = InnerParsingToken(barcode.substring(start,idx));
                System.arraycopy(tmpBarData,0,sendData,dataIdx,tmpBarData.length);
                dataIdx += tmpBarData.length;
            }
            start = idx;
        }

        // The final token is always processed; if no "{C" follows index 0, it is the whole string.
        if(true){
            byte[] tmpBarData = InnerParsingToken(barcode.substring(start,end));
            System.arraycopy(tmpBarData,0,sendData,dataIdx,tmpBarData.length);
            dataIdx += tmpBarData.length;
        }

        byte[] retData = new byte[dataIdx];

        System.arraycopy(sendData,0,retData,0,dataIdx);

        return retData;
    }

    /**
     * Maps input codes 101 to 111 onto values 65 to 73. Codes 104 and 106 share 67, codes 103 and
     * 105 share 68, and any other code gives 0.
     */
    protected int getBarCodeSymbol(int symbolCode){
        int symbol = 0;

        switch(symbolCode){
            case 101:
                symbol = 65;
                break;
            case 102:
                symbol = 66;
                break;
            case 104:
            case 106:
                symbol = 67;
                break;
            case 103:
            case 105:
                symbol = 68;
                break;
            case 108:
                symbol = 71;
                break;
            case 109:
                symbol = 69;
                break;
            case 107:
                symbol = 70;
                break;
            case 110:
                symbol = 72;
                break;
            case 111:
                symbol = 73;
                break;
        }
        return symbol;
    }

    /**
     * Records its construction time. run() polls every 25 ms until more than 300 ms have passed
     * since then, queues one DLE_EOT(5) request and stops.
     */
    class TimeoutChecker implements Runnable {

        final String TAG = "TimeChecker";
        long rTime;

        public TimeoutChecker() {
            rTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long cTime;
            boolean runnable = true;
            byte[] request = escpos.DLE_EOT(5);

            while(runnable) {
                try	{
                    cTime = System.currentTimeMillis();
                    // The interrupt test comes before the time test, so while the flag is set the
                    // time test is not reached.
                    if(Thread.currentThread().isInterrupted())
                        continue;
                    if((cTime - rTime) > 300) {
                        RequestQueue.getInstance().addRequest(request);
                        runnable = false;
                    }else
                        Thread.sleep(25);
                } catch (Exception e) {
                    // An exception, such as InterruptedException from the sleep, ends the loop
                    // without queuing the request.
                    break;
                }

            }
        }
    }
}
