/*
 * Applies one FIR kernel to resample float signals: it either filters and keeps every Nth sample,
 * or scatters each input sample across an upsampled output. The constructor scales the kernel by a
 * gain. It then precomputes, for every pair of lead and tail truncations, a shorter kernel into
 * which the taps falling outside the signal are mirrored, so edge outputs reuse those kernels
 * instead of reading past the array. The decimate and interpolate methods, in flat and per-channel
 * forms, pick a kernel from that table by how far each window overhangs either end. Two factories
 * build normalized low-pass and Gaussian kernels.
 */
package org.selvonia.libs;

// a filter for reducing or interpolating the sampling rate

public class ResamplingFilter {

	/**
	 * Index of the tap aligned with the current sample; the window for sample i starts at i -
	 * center.
	 */
	int center;
	/**
	 * Kernel length, which also bounds both dimensions of filterBanks.
	 */
	int tapCount;
	
	float coefficients[];
	/**
	 * Indexed [lead][tail]; each entry has tapCount - lead - tail taps, or is null when that count
	 * is below one.
	 */
	float[][][] filterBanks;


	/**
	 * Copies the old filter's already scaled coefficients and centre, so gains multiply: an old
	 * gain of 2 and a new gain of 3 give 6.
	 */
	public ResamplingFilter(ResamplingFilter oldFilter, float gain) {
		this(oldFilter.coefficients, oldFilter.center, gain);
	}

	public ResamplingFilter(float[] start_coefficients, int center) {
		this(start_coefficients, center, 1.0f);
	}
	
	public ResamplingFilter(float[] start_coefficients, int center, float gain) {
		this.center = center;
	    tapCount = start_coefficients.length;
	    coefficients = new float[tapCount];
	    int i, j, k, pos, index;
	    for (i=0; i<tapCount; i++)
	    	coefficients[i] = start_coefficients[i] * gain;
	    
	    int[] dims = { tapCount, tapCount };

	    // filterBanks[lead][tail] folds the taps cut off at the signal edges back into the remaining ones
	    filterBanks = (float[][][])java.lang.reflect.Array.newInstance(float[].class, dims);
	    for (i=0; i<tapCount; i++)
	      for (j=0; j<tapCount; j++) {
	    	// k is the number of taps still inside the signal; e.g. tapCount 12 with lead 5 and
	    	// tail 0 leaves 7.
	    	k = tapCount-i-j;
	        if (k < 1 ) {
	          filterBanks[i][j] = null;
	        } else {
	          filterBanks[i][j] = new float[k];
	          for (k=0; k<filterBanks[i][j].length; k++)
	        	  filterBanks[i][j][k] = 0;
	          for (pos=0; pos < tapCount; pos++) {
	        	k = filterBanks[i][j].length;
	            // Reflects each original tap into the k surviving slots: positions run through a
	            // period of 2k and the upper half maps back downward, so every coefficient is
	            // added exactly once and each bank keeps the full kernel's sum. With tapCount 4,
	            // lead 1 and k 3, pos 0 gives positiveMod(-1, 6) = 5, mirrored to 0, so tap 0
	            // lands on slot 0 along with tap 1.
	            index = positiveMod(pos-i, k*2);
	            if (index >= k)
	            	index = 2*k-1 - index;
	            filterBanks[i][j][index] += coefficients[pos];
	          }
	        }
	      }
	}

	/**
	 * sin(x)/x, with the limit value 1 at x = 0 to avoid dividing by zero.
	 */
	static float sinc(float x) {
		if (x != 0)
			return (float)(Math.sin(x)/x);
		else
			return 1.0f;
	}

	/**
	 * exp(-(x/stdDev)^2), with no factor of one half in the exponent and no normalization here.
	 */
	private static float gaussian(float x, float stdDev) {
	    return (float)Math.exp(-(x/stdDev)*(x/stdDev));
	}

	/**
	 * The argument is scaled so bandwidth sets the zero-crossing spacing; outside |y| <
	 * maxDistance the result is zero, which gives the kernel a finite support.
	 */
	static float windowedSinc(float x, float bandwidth, float maxDistance) {
	    float y = 2.0f * bandwidth * x;
	    if (y >= maxDistance || y<= -maxDistance)
	    	return 0.0f;
	    else {  // sinc windowed by a wider sinc
	    	return sinc((float)(y * Math.PI)) *
	    				sinc((float)(y * Math.PI)/maxDistance);
	    }
	}
	
	static float sum(float[] x) {
		float total = 0.0f;
	    int i;
	    for( i = 0; i < x.length; i++)
	      total += x[i];
	    return total;
	}

	/**
	 * Remainder in 0..y-1 even for negative x, e.g. positiveMod(-1, 6) = 5 and positiveMod(-6, 6)
	 * = 0; this assumes y > 0.
	 */
	static int positiveMod(int x,int y) 
	{ 
	  if ( x >= 0 ) 
	    return (x%y); 
	  else { 
	    x = x*(-1); 
	    x = -(x%y-y); 
	    // For an exact multiple the step above yields y, which is mapped back to 0.
	    if( x == y ) 
	      x = 0; 
	    return( x ); 
	  } 
	}  
 	
	public static ResamplingFilter createLowPass() {
	    float bandwidth = 0.25f;
	    int taps = 6 * 2;
	    float[] coefficients = new float[taps];
	    int i;
	    // Taps sit at offsets -5.5 to 5.5; with bandwidth 0.25, y spans -2.75 to 2.75, inside
	    // maxDistance 3 (12/4 in integer division), so no tap is zeroed.
	    for (i=0; i<taps; i++)
	    	coefficients[i] = windowedSinc(i - (taps/2 - 0.5f), bandwidth, taps/4);
	    // normalize to 1
	    scale(coefficients, 1/sum(coefficients));
	    // The centre is tap 5, just before the kernel's midpoint. Because the taps sum to 1 and
	    // the folded edge banks keep that sum, a constant input keeps its level, edges included.
	    return new ResamplingFilter(coefficients, taps/2 - 1);	
	}
	
	static void scale(float[] array, float factor) {
		for (int i=0; i<array.length; i++)
			array[i] *= factor;
	}
	
	public static ResamplingFilter createGaussian() {
	    float stdDev = 1.3f;
	    int taps = 30;
	    // Taps span offsets -14.5 to 14.5 around the midpoint of taps 14 and 15; with stdDev 1.3
	    // the outer taps are vanishingly small.
	    int center = taps/2 - 1;
	    float[] coefficients = new float[taps];
	    int i;
	    for (i=0; i<taps; i++)
	    	coefficients[i] = gaussian(i - (center + 0.5f), stdDev);
	    // normalize to 1
	    scale(coefficients, 1/sum(coefficients));
	    return new ResamplingFilter(coefficients, center);	
	}
	

	/*		filters inputSignal and keeps every decimationFactor-th sample */
	
	public void decimate(float[] inputSignal, float[] outputSignal, int decimationFactor) {
	    int i, j, outputPos, inputStart, inputEnd, leadPadding, tailPadding;
	    float temp;
	    float[] filter;
	    // Output slot outputPos gets the window around input i, so outputSignal needs ceil(length
	    // / decimationFactor) slots; e.g. 10 inputs with factor 3 fill slots 0..3 from inputs 0,
	    // 3, 6 and 9. A continue still advances outputPos, leaving that slot untouched.
	    for (i=0, outputPos=0; i < inputSignal.length; i+=decimationFactor, outputPos++) {
	      inputStart = i-center;
	      inputEnd = inputStart + tapCount;
	      if (inputStart < 0) {
	    	// Counts window taps before index 0; with centre 5 and tapCount 12, i = 0 gives lead
	    	// 5, so the 7-tap bank [5][0] reads inputs 0..6.
	    	leadPadding = -inputStart;
	        if (leadPadding >= tapCount)
	         continue;
	        else
	          inputStart = 0;
	      } else
	        leadPadding = 0;
	      if (inputEnd > inputSignal.length) {
	    	// Counts taps past the end; the bank chosen below is shortened by that amount, so
	    	// inputStart + filter.length stays within the array.
	    	tailPadding = inputEnd - inputSignal.length;
	        if (tailPadding >= tapCount)
	          break;
	      } else
	    	tailPadding = 0;
	      filter = filterBanks[leadPadding][tailPadding];
	      temp = 0;
	      for (j=0; j<filter.length; j++) 
	        temp += inputSignal[inputStart + j] * filter[j];
	      outputSignal[outputPos] = temp;
	    }
	  }

	  /* adds the filtered input, spread interpolationFactor samples apart, into outputSignal */
	public void interpolate(float[] outputSignal, float[] inputSignal, int interpolationFactor, boolean zeroFill, float extraGain) {
	    int i, j, filterPos, outputStart, outputEnd, leadPadding, tailPadding;
	    float temp;
	    float[] filter;
	    // With zeroFill false the result is added onto existing outputSignal contents, so repeated
	    // calls accumulate.
	    if (zeroFill) 
	      for (i=0; i<outputSignal.length; i++ ) {
	        outputSignal[i] = 0;
	      }
	    // Input sample filterPos is scaled by extraGain and spread over the window starting at i -
	    // center. The loop runs while a full step fits, so 10 outputs with factor 2 place inputs
	    // 0..4 at positions 0, 2, 4, 6 and 8.
	    for (i=0, filterPos = 0; i < outputSignal.length - interpolationFactor + 1; i+=interpolationFactor, filterPos++) {
	      outputStart = i - center;
	      outputEnd = outputStart + tapCount;
	      if (outputStart < 0) {
	    	leadPadding = -outputStart;
	        if (leadPadding >= tapCount)
	          continue;
	        else
	          outputStart = 0;
	      } else
	        leadPadding = 0;
	      if (outputEnd > outputSignal.length) {
	    	tailPadding = outputEnd - outputSignal.length;
	        if (tailPadding >= tapCount)
	          break;
	      } else
	    	tailPadding = 0;
	      filter = filterBanks[leadPadding][tailPadding];
	      temp = inputSignal[filterPos] * extraGain;
	      for (j=0; j<filter.length; j++) 
	    	outputSignal[outputStart+j] +=  temp*filter[j];
	    }
	    // Covers the last position when the output length is not a multiple of the factor: with 9
	    // outputs and factor 2 the first loop stops after i = 6, and input 4 is added here at i =
	    // 8. So inputSignal needs ceil(outputLength / factor) samples.
	    for (; i < outputSignal.length; i+=interpolationFactor, filterPos++) {
	      assert interpolationFactor == 2 : "This isn't handled yet.";
	      outputStart = i - center;
	      outputEnd = outputStart + tapCount;
	      if (outputStart < 0) {
	    	  leadPadding = -outputStart;
		      if (leadPadding >= tapCount)
		        continue;
		      else
		        outputStart = 0;
		   } else
			  leadPadding = 0;
		   if (outputEnd > outputSignal.length) {
			tailPadding = outputEnd - outputSignal.length;
			  if (tailPadding >= tapCount)
			    break;
			} else
				tailPadding = 0;
			filter = filterBanks[leadPadding][tailPadding];
			// This final sample alone is weighted by one half as well as by extraGain.
			temp = inputSignal[filterPos] * 0.5f*extraGain;
		    for (j=0; j<filter.length; j++) 
		        outputSignal[outputStart+j] +=  temp*filter[j];
	      }
	    }
	  

	/*		inputSignal is multi-channel */
	  
	public void decimateChannel(float[][] inputSignal, int inputSignalLength, float[][] outputSignal, int channel,
			int decimationFactor) {
	    int i, j, outputPos, inputStart, inputEnd, leadPadding, tailPadding;
	    float temp;
	    float[] filter;
	    // Same windowing as decimate, but samples are indexed [sample][channel], the length comes
	    // from the argument rather than the array, and only the given channel is written.
	    for (i=0, outputPos=0; i < inputSignalLength; i+=decimationFactor, outputPos++) {
	      inputStart = i-center;
	      inputEnd = inputStart + tapCount;
	      if (inputStart < 0) {
	    	leadPadding = -inputStart;
	        if (leadPadding >= tapCount)
	         continue;
	        else
	          inputStart = 0;
	      } else
	        leadPadding = 0;
	      if (inputEnd > inputSignalLength) {
	    	tailPadding = inputEnd - inputSignalLength;
	        if (tailPadding >= tapCount)
	          break;
	      } else
	    	tailPadding = 0;
	      filter = filterBanks[leadPadding][tailPadding];
	      temp = 0;
	      for (j=0; j<filter.length; j++) 
	        temp += inputSignal[inputStart + j][channel] * filter[j];
	      outputSignal[outputPos][channel] = temp;
	    }
	  }
	  
	/* outputSignal is multi-channel */
	
	public void interpolateChannel(float[][] outputSignal, int outputSignalLength, float[][] inputSignal, int channel,
			int interpolationFactor, boolean zeroFill) {
		// Counts output positions for the full-step loop, not input samples: 9 outputs with factor
		// 2 give 8, so positions 0, 2, 4 and 6 use the first loop and 8 uses the second.
		int inputSignalLength = outputSignalLength - interpolationFactor + 1;
		int i;
		int j, filterPos, outputStart, outputEnd, leadPadding, tailPadding;
		float temp;
		float[] filter;
	    if (zeroFill) 
	      for (i=0; i<outputSignalLength; i++ ) {
	        outputSignal[i][channel] = 0;
	      }
	    for (i=0, filterPos = 0; i < inputSignalLength; i+=interpolationFactor, filterPos++) {
	      outputStart = i - center;
	      outputEnd = outputStart + tapCount;
	      if (outputStart < 0) {
	    	leadPadding = -outputStart;
	        if (leadPadding >= tapCount)
	          continue;
	        else
	          outputStart = 0;
	      } else
	        leadPadding = 0;
	      if (outputEnd > outputSignalLength) {
	    	tailPadding = outputEnd - outputSignalLength;
	        if (tailPadding >= tapCount)
	          break;
	      } else
	    	tailPadding = 0;
	      filter = filterBanks[leadPadding][tailPadding];
	      // No extra gain here; each input sample is scattered with the kernel's own scale.
	      temp = inputSignal[filterPos][channel];
	      for (j=0; j<filter.length; j++) 
			    	outputSignal[outputStart+j][channel] +=  temp*filter[j];
		}
	    for (; i < outputSignalLength; i+=interpolationFactor, filterPos++) {
	    	  assert interpolationFactor == 2 : "This isn't handled yet.";
	    	  outputStart = i - center;
		      outputEnd = outputStart + tapCount;
		      if (outputStart < 0) {
		    	  leadPadding = -outputStart;
			      if (leadPadding >= tapCount)
			        continue;
			      else
			        outputStart = 0;
			   } else
				  leadPadding = 0;
			   if (outputEnd > outputSignalLength) {
				tailPadding = outputEnd - outputSignalLength;
				  if (tailPadding >= tapCount)
				    break;
				} else
					tailPadding = 0;
				filter = filterBanks[leadPadding][tailPadding];
				// The final odd position gets half weight, as in interpolate.
				temp = 0.5f * inputSignal[filterPos][channel];
			    for (j=0; j<filter.length; j++) 
					        outputSignal[outputStart+j][channel] +=  temp*filter[j];
	      }
	    }
}
