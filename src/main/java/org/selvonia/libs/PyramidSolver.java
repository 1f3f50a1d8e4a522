/*
 * Holds an image pyramid over float channels in which each level is half the size of the one
 * before, and moves data between neighbouring levels with two resampling filters. solveChannel
 * points level 0 at a chosen channel. For each level from fine to coarse, it decimates into the
 * next level, then interpolates back into the finer one with scale -1. vCycle runs only the
 * back-interpolation, coarsest to finest, with scale 1. All levels share one residual buffer.
 */
package org.selvonia.libs;

public class PyramidSolver
{
	float[][][] channels;
	float[][][] pyramid;
	float[][] residual;

	int levelCount;

	ResamplingFilter forwardOp;
	ResamplingFilter backwardOp;

	public PyramidSolver(float[][][] channels, ResamplingFilter reconOp)
	{
		this(channels, reconOp, new ResamplingFilter(reconOp, 2f));
	}

	public PyramidSolver(float[][][] channels, ResamplingFilter forwardOp, ResamplingFilter backwardOp)
	{
		this.forwardOp = forwardOp;
		this.backwardOp = backwardOp;

		this.channels = channels;

		final int imageHeight = this.channels[0].length;
		final int imageWidth = this.channels[0][0].length;

		// Sized for level 0, residual also fits every smaller level, whose steps use only its
		// first rows and columns.
		residual = FileArrayUtils.newFloat2D(imageHeight, (imageWidth + 1) / 2);

		int minSize = imageWidth < imageHeight ? imageWidth : imageHeight;
		
		levelCount = 1;
		// Sizes halve, rounding up, until the shorter side reaches 1: a 5x8 image gives 5, 3, 2,
		// 1, so four levels.
		while(minSize > 1)
		{
			minSize = (minSize + 1)/2;
			levelCount++;
		}

		pyramid = new float[levelCount][][];

		// Level 0 is the channel array itself, not a copy.
		pyramid[0] = this.channels[0];

		int h = (imageHeight + 1) / 2;
		int w = (imageWidth + 1) / 2;
		for(int level = 1; level < levelCount; level++)
		{
			pyramid[level] = FileArrayUtils.newFloat2D(h, w);
			h = (h + 1) / 2;
			w = (w + 1) / 2;
		}
	}

	/**
	 * Halves both axes: each row of fine is decimated into residual, then each column of
	 * residual into coarse.
	 */
	private void filterLevel(float fine[][], float coarse[][])
	{
		for(int i = 0; i < fine.length; i++)
			forwardOp.decimate(fine[i], residual[i], 2);

		for(int i = 0; i < coarse[0].length; i++)
			forwardOp.decimateChannel(residual, fine.length, coarse, i, 2);
	}

	private void filterLevelScaled(float fine[][], float coarse[][], float scale)
	{
		for(int i = 0; i < coarse[0].length; i++)
			backwardOp.interpolateChannel(residual, fine.length, coarse, i, 2, true);

		for(int i = 0; i < fine.length; i++)
			backwardOp.interpolate(fine[i], residual[i], 2, false, scale);
	}

	public void vCycle()
	{
		for(int i = levelCount - 2; i >= 0; i--)
			filterLevelScaled(pyramid[i], pyramid[i + 1], 1f);
	}

	public void applyGamma(float scale, float gamma)
	{
		final int len = levelCount - 1;
		// The coarsest level is left unchanged. The power keeps the sign, so -0.25 with gamma 0.5
		// becomes -0.5 before scaling.
		for(int i = 0; i < len; i++)
		{
			final float[][] pyr = pyramid[i];
			for(int j = 0; j < pyr.length; j++)
			{
				final float[] row = pyr[j];
				for(int k = 0; k < row.length; k++)
				{
					final float val = row[k];
					final float res = val < 0 ? -(float)Math.pow(-val, gamma) : (float)Math.pow(val, gamma);
					row[k] = scale*res;
				}
			}
		}
	}

	public void solveChannel(int chi)
	{
		pyramid[0] = channels[chi];

		final int len = levelCount - 1;
		for(int i = 0; i < len; i++)
		{
			filterLevel(pyramid[i], pyramid[i + 1]);
			filterLevelScaled(pyramid[i], pyramid[i + 1], -1f);
		}
	}

	public void applyCurve(float toeHeight, float coeff)
	{
		float scale;
		// For toeHeight 0.5 the scale is coeff*(0.06+0.94*0.25), about 0.295*coeff; from 1 up it
		// is coeff times toeHeight squared. toeHeight itself is the exponent.
		if(toeHeight < 1f)
		{
			final float toe = 0.06f + 0.94f*(float)(Math.pow(toeHeight, 2));
			scale = toe*coeff;
		}
		else
		{
			final float gamma = (float)Math.pow(toeHeight, 2);
			scale = gamma*coeff;
		}

		applyGamma(scale, toeHeight);
	}
}
