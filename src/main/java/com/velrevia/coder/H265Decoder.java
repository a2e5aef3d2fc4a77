/*
 * Declares native calls that create an H.265 decoder, decode an input buffer into an output
 * buffer, and free the decoder; the static block loads the HiH265Decoder library and prints any
 * link error instead of throwing it.
 */
package com.velrevia.coder;

import com.velrevia.base.HiLog;

public class H265Decoder {
	public static native int HiH265InitDecoder(int[] result, int width, int height);
	public static native int HiH265Decode(int pDecoder, byte[] in, int in_len, int twoField, int full_screen, byte[] out, int out_len);
	public static native int HiH265DeinitDecoder(int pDecoder);

	static {
		try {
			HiLog.v("-----HiH265Decoder-------start");
			System.loadLibrary("HiH265Decoder");
			HiLog.v("-----HiH265Decoder-------end");
		} catch (UnsatisfiedLinkError e) {
			System.out.println("load("+"HiH265Decoder"+")," + e.getMessage());
		}
	}
}
