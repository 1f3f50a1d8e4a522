/*
 * Keeps a decaying usage weight per string key, loaded at construction from a private app file or,
 * when that cannot be opened, from a raw resource holding an initial list. recordUse shrinks all
 * weights by decayFactor and bumps the used key. rank and sortByUsage order caller lists by those
 * weights, adding unknown items at initialWeight. Each change sets dirty, and save rewrites the
 * file only when dirty, in the "weight: key" format that load reads back. If loading fails,
 * weights stays null, so recordUse does nothing and rank returns null.
 */
package org.selvonia.libs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Encapsulates knowledge about the most-used items in a set.
 * If the internal file doesn't exist yet and a raw resource is given,
 * that resource contains the initial list.
 */

public class UsageTracker {
	
	private Context context = null;
	private String fileName = null;
	private int resourceId = 0;
	private int initialWeight = 0;
	private double decayFactor = 1.0;
	/**
	 * Null until a load succeeds, and it stays null after a load error.
	 */
	private HashMap<String,Double> weights = null;
	private boolean dirty = false;
	/**
	 * Message returned by the constructor's load, or null on success.
	 */
	private String loadError = null;

	public UsageTracker(Context context, String fileName, int resourceId,
			int initialWeight) {
		this.context = context;
		this.fileName = fileName;
		this.resourceId = resourceId;
		this.initialWeight = initialWeight;
		// With initialWeight 10 this is 0.9, and a key used on every call settles at 10, since 10
		// * 0.9 + 1 = 10.
		this.decayFactor = 1.0 - 1.0 / initialWeight;
		this.loadError = this.load();
	}

	/**
	 * Accepts only "UsageTracker: 1 N" and returns N; any other or missing header gives 0, so a
	 * file with entries then fails the item-count check.
	 */
	private int parseHeader(String line) {
		int count = 0;
		if (line != null) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 3 
					&& parts[0].equals("UsageTracker:")
					&& parts[1].equals("1")) {
				try {
					count = Integer.parseInt(parts[2]);
				} catch (NumberFormatException nfe) {}
			}
		}
		return count;
	}

	private String load() {
	    HashMap<String,Double> tempWeights = new HashMap<String,Double>();
	    BufferedReader reader = null;
	    String result = null;
		int dataCount = 0;
	    
	    try {
	    	try {
	    		// check internal file first
	    		reader = new BufferedReader(
	    				new InputStreamReader(context.openFileInput(fileName)));
	    	} catch (Exception e) {
	    		// open from resources, if provided
	    		if (resourceId != 0) {
	    			// Any failure to open the private file, including its absence, falls back to
	    			// the resource.
	    			reader = new BufferedReader(
	    				new InputStreamReader(context.getResources().openRawResource(resourceId)));
	    		} else {
	    			// no initial file, just return
				    this.weights = tempWeights;
				    this.dirty = false;
	    			return result;  // null
	    		}
	    	}
			// The header count is later compared with the number of distinct keys, so duplicate
			// keys in the file make the load fail.
			dataCount = this.parseHeader(reader.readLine());
			if (dataCount < 0)
				return "Error parsing UsageTracker header.";
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Splits on the first colon only, so keys may themselves contain colons; the
				// number comes first.
				String[] parts = line.trim().split("\\s*:\\s*", 2);
				if (parts.length != 2)
					return "Badly formatted line in UsageTracker file.";
				String word = parts[1].trim();
				Double usageCount = 0.0;
				try {
					usageCount = Double.parseDouble(parts[0].trim());
				} catch (NumberFormatException nfe) {
					return "Cannot parse Double in UsageTracker file.";
				}
				tempWeights.put(word, usageCount);
			}
		} catch (Exception e) {
			// Returns inside this try still run the finally, which closes the reader.
			result = "Error reading UsageTracker file.";
			return result;
	    } finally {
			try {
				if (reader != null) 
						reader.close();
			} catch (IOException e2) {
				// a failed close replaces any other result
				return "Error reading UsageTracker file. (2)";
			}
		} 
		// tempWeights replaces weights only when the count matches, so a failed read leaves
		// weights as it was.
		if (tempWeights.size() != dataCount) {
			result = "Wrong number of items in UsageTracker file.";
		} else {
			this.weights = tempWeights;
			this.dirty = false;
		}
		return result;
	}
	
	public String save() {
		String result = null;
		if (this.weights != null && this.dirty) {
			// Cleared before writing, so a failed write is not repeated by a later save unless
			// another change sets dirty again.
			this.dirty = false;
			BufferedWriter writer = null;
			try {
					writer = new BufferedWriter(
						new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
				
				writer.write(String.format("UsageTracker: 1 %d\n", weights.size()));
				for (Map.Entry<String, Double> entry : weights.entrySet()) {
					// Locale.ROOT keeps a period as the decimal separator so Double.parseDouble in
					// load can read it back; %g keeps six significant digits, e.g. 10.0000.
					writer.write(String.format(Locale.ROOT, "%g: %s\n", entry.getValue(), entry.getKey()));
				}
				writer.flush();
			} catch (Exception e) {
				result = "Error writing UsageTracker data.";
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (IOException e) {
					// a failed close replaces any other result
					return "Error writing UsageTracker data. (2)";
				}
			}
		}
		return result;
	}

	public void recordUse(String key) {
		if (this.weights != null) {
			// update other weights based on decayFactor
			if (decayFactor != 1.0)
				for (Map.Entry<String, Double> entry : weights.entrySet())
					entry.setValue(entry.getValue() * decayFactor);
			// The used key has also just been decayed before its +1; a new key starts at
			// initialWeight with no decay.
			Double weight = weights.get(key);
			if (weight == null)
				weights.put(key, (double)initialWeight);
			else
				weights.put(key, weight + 1.0);
			this.dirty = true;
		}
	}
	
	public int[] rank(String[] list) {
		if (list == null || list.length < 1)
			return new int[]{};
		// Null signals that no weights were loaded, unlike the empty array returned for an empty
		// list.
		if (weights == null)
			return null;
		double[] weightValues = new double[list.length];
		for (int i=0; i<list.length; i++) {
			Double weightObject = weights.get(list[i]);
			if (weightObject == null) {
				weightValues[i] = initialWeight;
				// Merely ranking a list stores unknown items and marks the tracker dirty.
				weights.put(list[i], (double)initialWeight);
				this.dirty = true;
			} else {
				weightValues[i] = weightObject;
			}
		}
		// Returns indices into list, ordered as sortedIndices orders the weights.
		return FileArrayUtils.sortedIndices(weightValues, true);
	}

	public String[] sortByUsage(String[] list) {
		if (list == null || list.length < 1)
			return new String[]{};
		int[] ranked = this.rank(list);
		// When rank returns null, the caller's own array comes back unsorted.
		if (ranked != null) {
			String[] sorted = new String[ranked.length];
			for (int i=0; i<ranked.length; i++)
				sorted[i] = list[ranked[i]];
			list = sorted;
		}
		return list;
	}
}
