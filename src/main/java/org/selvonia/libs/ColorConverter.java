/*
 * Converts packed ARGB pixels to and from a float form made of a lightness channel L and two
 * chroma channels, one row at a time or for whole images. The forward path decodes each 8-bit
 * channel through a transfer curve to linear light and mixes it into three weighted sums. It then
 * stores normalized chroma and a curve-encoded luminance. The reverse path undoes each step and
 * packs opaque pixels. Both curves go through four static lookup tables that are built on first
 * use and then shared by every call. Image methods take arrays laid out as
 * img[channel][row][column].
 */
package org.selvonia.libs;

public class ColorConverter
{
	private static float[] decodeByteLut = null;
	private static short[] encodeLut = null;
	private static float[] decodeLut = null;
	private static float[] encodeFloatLut = null;

	private static float srgbByteToLinear(int val)
	{
		if(decodeByteLut == null)
		{
			decodeByteLut = new float[256];
			for(int i = 0; i < 256; i++)
				decodeByteLut[i] = decodeSrgb(i*0.003921569f);
		}

		return decodeByteLut[val];
	}

	private static int linearToSrgbByte(float val)
	{
		if(encodeLut == null)
		{
			encodeLut = new short[4096];
			for(int i = 0; i < 4096; i++)
			{
				// Scaling by 255.99 and truncating keeps every entry in 0..255, while an encoded
				// 1.0 still reaches 255.
				encodeLut[i] = (short)(255.99f*encodeSrgb(i*0.00024420026f));
				assert(encodeLut[i] < 256) : "Java isn't rounding down?";
			}
		}

		// The input is scaled and clamped to a table index: 0.5 gives 2048, 1.0 gives 4096 and is
		// clamped to 4095, and negatives use 0.
		final int chan = (int)(4096f*val);
		return encodeLut[chan >= 0 ? (chan >= 4096 ? 4095 : chan) : 0];
	}

	public static void labToArgb(int[] pix, int index, int stride, float[] L, float[] vf, float[] uf)
	{
		final int len = L.length;

		for(int i = 0; i < len; i++)
		{
			// L is curve-encoded luminance, so decoding it gives the linear Y that the luma check
			// below compares against.
			final float Y = decodeSrgbLut(L[i]);
			// These offsets and scales invert the ones applied in argbToLab, which recovers the
			// normalized chromaticity pair.
			final float v = vf[i]*0.486388f + 0.167052f;
			final float u = uf[i]*0.532756f + 0.063368f;
			float w = 1f - v - u;
			final float X = v*Y/u;
			final float Z = w*Y/u;

			// w is reused here as the red channel, and each negative matrix result is clamped to
			// zero below.
			w = 2.9129128f*X - 1.393f*Y - 0.518364f*Z;
			float g = -0.921519f*X + 1.876f*Y + 0.045738f*Z;
			float b = 0.064668f*X - 0.229f*Y + 1.1641409f*Z;
			if(w < 0f) w = 0f;
			if(g < 0f) g = 0f;
			if(b < 0f) b = 0f;

			// If we're out of gamut, scale down to fit, preserving L.
			// Technically that means this system is not using "real" LAB.
			// Rec.709 weights
			final float Yluma = 0.222f*w + 0.707f*g + 0.071f*b;

			if(Yluma > Y)
			{
				final float diff = Y/Yluma;

				w *= diff;
				g *= diff;
				b *= diff;
			}

			// With stride 1 the row is written left to right from index; other strides let
			// labImageToArgb write mirrored rows or columns.
			final int z = i*stride + index;
			pix[z] = (0xff << 24) | (linearToSrgbByte(w) << 16) | (linearToSrgbByte(g) << 8) | linearToSrgbByte(b);
		}
	}

	public static void labRowToArgb(int[] pix, int index, float[] L, float[] vf, float[] uf)
	{
		labToArgb(pix, index, 1, L, vf, uf);
	}

	public static void argbToLab(int[] pix, int start, float[] L, float[] vf, float[] uf, int blackTrim)
	{
		final int len = L.length;

		for(int i = 0; i < len; i++)
		{
			final int pos = i + start;
			final float r;
			final float g;
			final float b;

			if(blackTrim > 0)
			{
				int r8 = (pix[pos] >> 16) & 0xff;
				int g8 = (pix[pos] >> 8) & 0xff;
				int b8 = pix[pos] & 0xff;

				// Pixels whose channel sum is at most blackTrim become black. For example, blackTrim 6
				// turns 2,2,2 into 0,0,0.
				if((r8 + g8 + b8) <= blackTrim)
				{
					r8 = g8 = b8 = 0;
				}

				r = srgbByteToLinear(r8);
				g = srgbByteToLinear(g8);
				b = srgbByteToLinear(b8);
			}
			else
			{
				final int r8 = (pix[pos] >> 16) & 0xff;
				final int g8 = (pix[pos] >> 8) & 0xff;
				final int b8 = pix[pos] & 0xff;

				r = srgbByteToLinear(r8);
				g = srgbByteToLinear(g8);
				b = srgbByteToLinear(b8);
			}

			// Rec.709 weights
			final float xw = 0.222f;
			final float yw = 0.707f;
			final float zw = 0.071f;

			final float x = 0.45320717f*r + 0.35962147f*g + 0.18717141f*b;
			final float y = xw*r + yw*g + zw*b;
			final float z = 0.018365473f*r + 0.119375564f*g + 0.862259f*b;
			final float sum = x+y+z;

			// sum is zero only when all three linear channels are zero, because every weight is
			// positive, so black gets fixed chroma and L 0 instead of a division by zero.
			if(sum == 0f)
			{
				vf[i] = 0.34187f;
				uf[i] = 0.506734f;
				L[i] = 0f;
			}
			else
			{
				final float inv = 1f/sum;
				final float u_p = x*inv;
				final float v_p = inv*y;
				vf[i] = (u_p - 0.167052f)*2.0559719f;
				uf[i] = (v_p - 0.063368f)*1.877032f;
				L[i] = encodeFloatSrgbLut(y);
			}
		}
	}

	public static void argbToLabImage(int[] pix, float img[][][], int blackTrim)
	{
		final int w = img[0][0].length;
		final int h = img[0].length;
		assert pix.length == w*h : "Pix length != width * height";

		for(int y = 0; y < h; y++)
			argbToLab(pix, y*w, img[0][y], img[1][y], img[2][y], blackTrim);
	}

	private static float decodeSrgbLut(float val)
	{
		if(decodeLut == null)
		{
			decodeLut = new float[4096];
			for(int i = 0; i < 4096; i++)
				decodeLut[i] = decodeSrgb(i*0.00024420026f);
		}

		final int chan = (int)(4096f*val);
		return decodeLut[chan >= 0 ? (chan >= 4096 ? 4095 : chan) : 0];
	}

	public static void labImageToArgb(int[] pix, float img[][][], int direction)
	{
		// Direction selects the output orientation, and values outside 1..8 fall back to 8.
		if(direction < 1 || direction > 8)
			direction = 8;

		final int w = img[0][0].length;
		final int h = img[0].length;

		assert pix.length == w*h : "Pix length != width * height";

		// Cases 1 to 4 keep rows as rows: 1 unchanged, 2 mirrored left-right, 3 rotated 180
		// degrees, 4 mirrored top-bottom. Cases 5 to 8 write each input row as an output column,
		// so the output is h wide: 5 transposes, 6 rotates clockwise, 7 transposes across the
		// other diagonal, 8 rotates counterclockwise.
		switch(direction)
		{
		case 1:
			for(int y = 0; y < h; y++)
				labRowToArgb(pix, y*w, img[0][y], img[1][y], img[2][y]);
			break;
		case 2:
			for(int y = 0; y < h; y++)
				labToArgb(pix, w*(y + 1) - 1, -1, img[0][y], img[1][y], img[2][y]);
			break;
		case 3:
			for(int y = 0; y < h; y++)
				labToArgb(pix, w*(h - y) - 1, -1, img[0][y], img[1][y], img[2][y]);
			break;
		case 4:
			for(int y = 0; y < h; y++)
				labRowToArgb(pix, w*(h - 1 - y), img[0][y], img[1][y], img[2][y]);
			break;
		case 5:
			for(int i = 0; i < h; i++)
				labToArgb(pix, i, h, img[0][i], img[1][i], img[2][i]);
			break;
		case 6:
			for(int i = 0; i < h; i++)
				labToArgb(pix, h - 1 - i, h, img[0][i], img[1][i], img[2][i]);
			break;
		case 7:
			for(int i = 0; i < h; i++)
				labToArgb(pix, h*(w - 1) + (h - 1 - i), -h, img[0][i], img[1][i], img[2][i]);
			break;
		case 8:
			for(int i = 0; i < h; i++)
				labToArgb(pix, i + h*(w - 1), -h, img[0][i], img[1][i], img[2][i]);
			break;
		}
	}

	private static float encodeFloatSrgbLut(float val)
	{
		if(encodeFloatLut == null)
		{
			encodeFloatLut = new float[4096];
			for(int i = 0; i < 4096; i++)
				encodeFloatLut[i] = encodeSrgb(i*0.00024420026f);
		}

		final int chan = (int)(4096f*val);
		return encodeFloatLut[chan >= 0 ? (chan >= 4096 ? 4095 : chan) : 0];
	}

	private static float encodeSrgb(float f)
	{
		if(f < 0f) return 0f;
		// Below the threshold the curve is linear, and 0.018 maps to 0.081, the threshold
		// decodeSrgb uses, so decodeSrgb inverts this curve piece by piece.
		if(f <= 0.018f) return 4.5f*f;

		f = (float)(1.099f*Math.pow(f, 0.45f) - 0.099f);
		if(f > 1f) return 1f;

		return f;
	}

	private static float decodeSrgb(float f)
	{
		if(f < 0f) return 0f;
		if(f <= 0.081f) return f*0.22222222f;

		f = (float)Math.pow((f + 0.099)*0.9099181073703367, 2.2222222222222223);
		if(f > 1f) return 1f;

		return f;
	}
}
