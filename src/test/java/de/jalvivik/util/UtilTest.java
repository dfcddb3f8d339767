/*
 * Checks FullGifDecoder against small animated GIFs built byte by byte in the test, reading their
 * frames, pixel colours, delays and loop count, and checks LoginFilter on nicknames.
 */
package de.jalvivik.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.SpannableString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * A 2x2 GIF with one frame per colour: a global table of red, green, blue, white; each
	 * frame's LZW data resets the table before every pixel, so every code stays 3 bits wide.
	 */
	private static byte[] gif(int[] frameColours, int delayCs, Integer netscapeLoops) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GIF89a".getBytes());
		// Logical screen: width 2 and height 2 as little-endian shorts; 0xF1 sets the global table
		// flag with size field 1, giving 2^(1+1) = 4 entries; background index and aspect ratio
		// are 0.
		out.writeBytes(new byte[] {2, 0, 2, 0, (byte) 0xF1, 0, 0});
		out.writeBytes(new byte[] {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
				(byte) 255, (byte) 255, (byte) 255});
		if (netscapeLoops != null) {
			out.writeBytes(new byte[] {0x21, (byte) 0xFF, 11});
			out.writeBytes("NETSCAPE2.0".getBytes());
			// A sub-block of 3 bytes: id 1, then the loop count as a little-endian short, where 0
			// means an endless loop.
			out.writeBytes(new byte[] {3, 1, (byte) (int) netscapeLoops, 0, 0});
		}
		for (int colour : frameColours) {
			// Graphic control extension: 4 data bytes, no disposal or transparency flags, and a
			// delay in hundredths of a second, so 25 comes back as 250 ms in the first test.
			out.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, 0, (byte) delayCs, 0, 0, 0});
			// Image descriptor: position 0,0, size 2x2, no local colour table and no interlace.
			out.writeBytes(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0});
			// codes: (clear, colour) x 4, end; 3 bits each, packed from the low bit
			long bits = 0;
			int n = 0;
			for (int p = 0; p < 4; p++) {
				// With a minimum code size of 2 the clear code is 4 and the end code is 5. Each
				// pixel takes 6 bits: the clear code, then the colour index.
				bits |= 4L << n;
				bits |= (long) colour << (n + 3);
				n += 6;
			}
			bits |= 5L << n;
			n += 3;
			// 4 pixels of 6 bits plus the 3-bit end code make 27 bits, rounded up to 4 bytes,
			// which fits in one sub-block and in the 64-bit long.
			int bytes = (n + 7) / 8;
			// LZW minimum code size 2, then the length of the single data sub-block; the 0 written
			// after the data ends the sub-blocks.
			out.write(2);
			out.write(bytes);
			for (int i = 0; i < bytes; i++) {
				out.write((int) (bits >>> (8 * i)) & 0xFF);
			}
			out.write(0);
		}
		out.write(0x3B);
		return out.toByteArray();
	}

	@Test
	public void animatedGifDecodesToFramesDelaysAndLoops() {
		FullGifDecoder d = new FullGifDecoder();
		d.read(new ByteArrayInputStream(gif(new int[] {0, 2}, 25, 0)));
		d.complete();
		assertEquals(2, d.getFrameCount());
		assertEquals(Color.RED, d.getFrame(0).getPixel(1, 1));
		assertEquals(Color.BLUE, d.getFrame(1).getPixel(0, 0));
		assertEquals(250, d.getDelay(1));
		assertEquals(0, d.getLoopCount());

		FullGifDecoder once = new FullGifDecoder();
		once.read(new ByteArrayInputStream(gif(new int[] {1, 3}, 10, null)));
		once.complete();
		// Without a NETSCAPE block the decoder reports a single pass, not the 0 it gives for an
		// explicit endless loop.
		assertEquals(1, once.getLoopCount());
		assertEquals(Color.GREEN, once.getFrame(0).getPixel(0, 1));
	}

	@Test
	public void nicknameFilterDropsWhatANameCannotHold() {
		LoginFilter f = new LoginFilter();
		// The space and the '!' are dropped; non-ASCII letters such as 'ö', digits, '_', '-' and
		// '.' stay.
		assertEquals("Jörg_m-1.x", f.filter("Jörg _m-1.x!", 0, 12, new SpannableString(""), 0, 0).toString());
		// Null follows Android's InputFilter contract: the source is kept as typed.
		assertEquals(null, f.filter("anna", 0, 4, new SpannableString(""), 0, 0));
	}
}
