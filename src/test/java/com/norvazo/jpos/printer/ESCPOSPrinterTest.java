/*
 * Checks the bytes ESCPOSPrinter sends for each job, and the values it returns, against a
 * StandInPrinter that setUp starts and tearDown stops. Each test queues its jobs and then calls
 * assertPrinted, which waits for the expected byte count and compares the whole received stream,
 * so the jobs' bytes must arrive in the order they were called.
 */
package com.norvazo.jpos.printer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quabevel.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** ESCPOSPrinter's jobs: the bytes that reach the stand-in printer through the request queue, and its answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ESCPOSPrinterTest {

	private final ESCPOSPrinter pos = new ESCPOSPrinter();
	private final StandInPrinter printer = new StandInPrinter();

	@Before
	public void setUp() {
		printer.start();
	}

	@After
	public void tearDown() throws Exception {
		printer.stop();
	}

	/**
	 * A negative byte such as (byte) 0xe9 still comes out as "e9", because %x formats a Byte
	 * within its own eight bits.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/** Waits until the printer has received as many bytes as expected, then compares all it received. */
	private void assertPrinted(String expectedHex) {
		String want = expectedHex.replace(" ", "");
		// The result of the wait is ignored: on a timeout the comparison below still runs and
		// shows what did arrive.
		Host.idleUntil(() -> hex(printer.getBytes()).length() >= want.length(), 10000);
		assertEquals(want, hex(printer.getBytes()));
	}

	@Test
	public void printStringSendsTheTextInThePrintersCharset() throws Exception {
		// é goes as one byte in the default charset and as two, c3a9, in UTF-8; the second
		// printer's bytes follow the first's in the same stream.
		pos.printString("Café\n");
		new ESCPOSPrinter("UTF-8").printString("é");
		assertPrinted("436166e90a c3a9");
	}

	@Test
	public void printNormalTurnsJposEscapesIntoCommands() throws Exception {
		pos.printNormal("\u001b|cA\u001b|bCTotal\u001b|N");
		assertPrinted("1b6101 1b4501 546f74616c 1b2100 1b4500 1b2d00 1d2100 1b6100");
	}

	@Test
	public void printTextSetsAlignSizeFontBoldThickUnderlineThenResets() throws Exception {
		pos.printText("Hi", 1, 0x189, 0x11);
		assertPrinted("1b6101 1d2111 1b2101 1b4501 1b2d02 4869 1b2100 1b4500 1b2d00 1b6100");
	}

	@Test
	public void printBitmapSendsTheRasterOfAFileOrABitmap() throws Exception {
		// Ten pixels need two bytes per row, so width 2 and height 2 are sent low byte first. In
		// row 0, pixels 0 and 9 are black, giving 80 40; in row 1, pixel 1 is black, giving 40 00.
		Bitmap b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		b.setPixel(8, 0, Color.rgb(128, 128, 128)); // threshold 128: white
		b.setPixel(9, 0, Color.rgb(127, 127, 127)); // black
		b.setPixel(1, 1, Color.BLUE);               // brightness 29: black
		b.setPixel(2, 1, Color.TRANSPARENT);        // over white
		File f = File.createTempFile("logo", ".png");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A missing file returns -1 and sends nothing. The file and the Bitmap print the same
		// raster, and only the alignment differs.
		assertEquals(-1, pos.printBitmap(f.getPath() + ".missing", 0));
		assertEquals(0, pos.printBitmap(f.getPath(), 1));
		assertEquals(0, pos.printBitmap(b, 2));
		assertPrinted("1b6101 1d7630 00 0200 0200 8040 4000  1b6102 1d7630 00 0200 0200 8040 4000");
	}

	@Test
	public void printBarCodeSendsWidthHeightHriAndTheSymbol() {
		pos.printBarCode("123456789012", 101, 60, 2, 1, 2);
		assertPrinted("1b6101 1d7702 1d683c 1d4802 1d6b410c 313233343536373839303132 1b6100");
	}

	@Test
	public void barCodeSymbolMapAndCode128Packing() {
		// Symbols 101 to 111 map in order to these values, and 100 maps to 0.
		int[] want = {65, 66, 68, 67, 68, 67, 70, 71, 69, 72, 73};
		for (int i = 0; i < want.length; i++)
			assertEquals("symbol " + (101 + i), want[i], pos.getBarCodeSymbol(101 + i));
		assertEquals(0, pos.getBarCodeSymbol(100));
		// Each {C or {B marker stays two bytes, and each digit pair becomes one byte: 12 as 0c, 34
		// as 22 and the lone 5 as 05. That makes 2 + 3 + 2 + 1 = 8, the count sent before the
		// data.
		pos.printBarCode("{C12345{BA", 111, 50, 2, 0, 0); // digit pairs, odd last digit alone, then code set B
		pos.printBarCode("{BAB{C1234", 111, 50, 2, 0, 0); // code set B, then C
		pos.printBarCode("{BA{{C12", 111, 50, 2, 0, 0);   // "{{" is a '{': the "C12" after it stays plain
		String head = "1b6100 1d7702 1d6832 1d4800 1d6b49";
		assertPrinted(head + "08 7b430c2205 7b4241 1b6100" + head + "08 7b424142 7b430c22 1b6100"
				+ head + "08 7b42417b7b433132 1b6100");
	}

	@Test
	public void printPDF417SendsColumnsSizeDataAndPrint() throws Exception {
		pos.printPDF417("ABC", 0, 3, 2, 1);
		assertPrinted("1b6101 1d286b0300304103 1d286b0300304302 1d286b0600305030 414243 1d286b0300305130 1b6100");
	}

	@Test
	public void printQRCodeSendsSizeCorrectionDataAndPrint() throws Exception {
		pos.printQRCode("ABC", 0, 4, 1, 2);
		assertPrinted("1b6102 1d286b0300314304 1d286b0300314531 1d286b0600315030 414243 1d286b0300315130 1b6100");
	}

	@Test
	public void twoDimensionalCodeLengthIsDataPlusThreeLowByteFirst() throws Exception {
		// Three hundred bytes plus three is 303, which goes as 2f 01. A non-zero second argument
		// replaces the counted length: 297 plus three gives 2c 01, even though only ABC follows.
		pos.printPDF417("A".repeat(300), 0, 0, 0, 0);
		pos.printQRCode("ABC", 297, 0, 3, 0);
		assertPrinted("1b6100 1d286b0300304100 1d286b0300304300 1d286b2f01305030" + "41".repeat(300) + "1d286b0300305130 1b6100"
				+ "1b6100 1d286b0300314300 1d286b0300314533 1d286b2c01315030 414243 1d286b0300315130 1b6100");
	}

	@Test
	public void twoDimensionalCodeLengthCountsTheEncodedBytes() throws Exception {
		ESCPOSPrinter utf8 = new ESCPOSPrinter("UTF-8");
		// é is two bytes in UTF-8, so the length sent is 2 + 3 = 5.
		utf8.printPDF417("é", 0, 0, 0, 0);
		utf8.printQRCode("é", 0, 0, 0, 0);
		assertPrinted("1b6100 1d286b0300304100 1d286b0300304300 1d286b0500305030 c3a9 1d286b0300305130 1b6100"
				+ "1b6100 1d286b0300314300 1d286b0300314530 1d286b0500315030 c3a9 1d286b0300315130 1b6100");
	}

	@Test
	public void printNVBitmapSendsImageNumberAndMode() {
		// The one-argument form sends mode 0.
		pos.printNVBitmap(1);
		pos.printNVBitmap(2, 3);
		assertPrinted("1c700100 1c700203");
	}

	@Test
	public void lineFeedSendsOneLfPerLine() {
		pos.lineFeed(3);
		assertPrinted("0a0a0a");
	}

	@Test
	public void printerCheckKeepsThePrintersStatusByte() {
		assertEquals(0, pos.printerCheck());
		// status() keeps the byte the printer answered to the check.
		assertEquals(0x12, pos.status());
		assertPrinted("100405");
	}

	@Test
	public void getEmulationReturnsTheLastByteAnsweredOrMinusOneWhenThePrinterIsSilent() {
		// While the printer is silent the result is -1. Once it answers 00 02, the last byte, 2,
		// comes back; both requests reach the printer.
		assertEquals(-1, pos.getEmulation());
		printer.setReply(new byte[]{0x1c, 0x45, 0x43}, new byte[]{0x00, 0x02});
		assertEquals(2, pos.getEmulation());
		assertPrinted("1c4543 1c4543");
	}
}
