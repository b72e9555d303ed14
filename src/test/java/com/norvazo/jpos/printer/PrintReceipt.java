package com.norvazo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example: prints a small receipt through ESCPOSPrinter to the stand-in printer,
 * shows the bytes the printer received and checks its status.
 * Not a test: run it with mvn -q test -Dtest=PrintReceipt -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintReceipt {

	@Test
	public void printReceipt() throws Exception {
		StandInPrinter printer = new StandInPrinter();
		printer.start();
		ESCPOSPrinter pos = new ESCPOSPrinter();

		Bitmap logo = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
		logo.eraseColor(Color.WHITE);
		new Canvas(logo).drawCircle(16, 8, 7, new Paint());
		pos.printBitmap(logo, 1);
		pos.printText("SafeDispatch\n", 1, 0x08, 0x11);                  // centred, bold, double size
		pos.printNormal("Unit 12 fuel  \u001b|bC42.50\u001b|N\n");          // bold amount via JPOS escapes
		pos.printText("thank you\n", 2, 0x80, 0x00);                     // right, underlined
		pos.printBarCode("{BR-1001", 111, 50, 2, 1, 2);                  // Code128, text below
		pos.printQRCode("R-1001 42.50", 0, 4, 1, 1);
		pos.lineFeed(3);
		// the status answer comes after every request queued before it has reached the printer
		System.out.println("printerCheck: " + pos.printerCheck() + ", status: 0x" + Integer.toHexString(pos.status()));

		// Read after printerCheck, whose answer comes after every queued job, so the byte record
		// is complete.
		byte[] bytes = printer.getBytes();
		System.out.println("the printer received " + bytes.length + " bytes:");
		// Prints a hex dump in rows of 16: the offset, 48 columns of hex (three per byte), then
		// the bytes as text.
		for (int i = 0; i < bytes.length; i += 16) {
			StringBuilder hex = new StringBuilder(), text = new StringBuilder();
			for (int j = i; j < Math.min(i + 16, bytes.length); j++) {
				hex.append(String.format("%02x ", bytes[j]));
				// Java bytes are signed, so values above 127 are negative and print as '.', as
				// control bytes do.
				text.append(bytes[j] >= 32 && bytes[j] < 127 ? (char) bytes[j] : '.');
			}
			System.out.printf("%04x  %-48s %s%n", i, hex, text);
		}
		printer.stop();
	}
}
