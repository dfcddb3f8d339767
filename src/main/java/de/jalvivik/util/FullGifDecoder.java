package de.jalvivik.util;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Decodes a whole animated GIF into composited frames, using Glide's GIF decoder.
 * Call read, then complete; the frames are ready after that.
 */
public class FullGifDecoder {
	private final StandardGifDecoder decoder = new StandardGifDecoder(new SimpleBitmapProvider());
	private Bitmap[] frames = new Bitmap[0];
	
	/**
	 * Reads the whole GIF from in and closes it.
	 * @return the decoder status, GifDecoder.STATUS_OK on success
	 */
	public int read(InputStream in) {
		// The 0 passes no length hint, since the stream length is unknown.
		return decoder.read(in, 0);
	}
	
	/**
	 * Decodes all frames, each composited onto the ones before as the GIF says.
	 */
	public void complete() {
		int count = decoder.getFrameCount();
		// Each call decodes all frames again and replaces the array.
		frames = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			// The decoder starts before the first frame, so advance comes first. Frames must be
			// decoded in order because each is composited onto the previous one.
			decoder.advance();
			frames[i] = decoder.getNextFrame();
		}
	}
	
	public int getFrameCount() {
		return frames.length;
	}
	
	public Bitmap getFrame(int n) {
		// Throws for every index until complete has run, because the array is empty.
		return frames[n];
	}
	
	/**
	 * Display time of frame n in milliseconds.
	 */
	public int getDelay(int n) {
		return decoder.getDelay(n);
	}
	
	/**
	 * How often the animation plays: 0 forever, 1 once, n n times. A GIF without a Netscape
	 * loop extension plays once; a Netscape count of n plays n + 1 times.
	 */
	public int getLoopCount() {
		int total = decoder.getTotalIterationCount();
		// FOREVER gives 0. A Netscape count of 2 gives 3.
		return total == GifDecoder.TOTAL_ITERATION_COUNT_FOREVER ? 0 : total;
	}
	
	/**
	 * Hands out fresh bitmaps and arrays; released ones are left to the garbage collector, as
	 * the frames handed out must stay valid.
	 */
	private static class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
		@Override
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			// Every frame keeps its own bitmap. At 4 bytes per pixel, 20 frames of 200x200 hold
			// 3.2 MB.
			return Bitmap.createBitmap(width, height, config);
		}
		
		@Override
		public void release(Bitmap bitmap) {
			
		}
		
		@Override
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}
		
		@Override
		public void release(byte[] bytes) {
			
		}
		
		@Override
		public int[] obtainIntArray(int size) {
			return new int[size];
		}
		
		@Override
		public void release(int[] array) {
			
		}
	}
}
