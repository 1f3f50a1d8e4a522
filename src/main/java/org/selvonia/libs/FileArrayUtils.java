/*
 * Static helpers that pick a fresh output file in public storage, order indices by value, merge
 * name lists without duplicates, build rectangular float arrays, and split or join dotted names.
 * getStorageFile relies on createUniqueFile, which uses isNumeric, parseInt and join to renumber
 * names that are taken.
 */
package org.selvonia.libs;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashSet;

public class FileArrayUtils
{
	private final static String[] storageDirs = new String[] {
		Environment.DIRECTORY_PICTURES,
		"Painteresque",
		Environment.DIRECTORY_DOWNLOADS,
		"/"
	};

	public static File getStorageFile(final String originalFilename)
	{
		// The first directory where a file can be created wins; null means every candidate failed.
		for(String dirName : storageDirs)
		{
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			final File imageFile = createUniqueFile(originalFilename, dir);
			if(imageFile != null)
			{
				return imageFile;
			}
		}

		return null;
	}

	public static File createUniqueFile(final String originalFilename, final File parentFolder)
	{
		File result = null;
		String filename = originalFilename;

		parentFolder.mkdirs();

		// mkdirs may fail or find the folder already there, so only the isDirectory check decides
		// the outcome.
		if(!parentFolder.isDirectory()) return result;

		while(true)
		{
			result = new File(parentFolder, filename);

			if(result.exists() == true)
			{
				// A taken name is renumbered in the part before its extension: "photo.jpg" becomes
				// "photo.2.jpg", then "photo.3.jpg". "a.b.jpg" becomes "a.b.2.jpg" because "b" is
				// not numeric.
				final String[] nameParts = filename.split("\\.");

				assert(nameParts.length > 0): "Null name passed to uniqueImageFile?";

				if(nameParts.length > 2)
				{
					final String lastVer = nameParts[nameParts.length - 2];

					if(isNumeric(lastVer))
					{
						int lastVerNum = parseInt(lastVer);
						nameParts[nameParts.length - 2] = String.valueOf(lastVerNum + 1);
						// Try again
						filename = join(nameParts, ".");
						continue;
					}
				}

				final String version = "2";
				final String[] newName = new String[nameParts.length + 1];
				System.arraycopy(nameParts, 0, newName, 0, nameParts.length - 1);

				newName[nameParts.length - 1] = version;
				newName[nameParts.length] = nameParts[nameParts.length - 1];

				filename = join(newName, ".");
				continue;
			}

			try
			{
				result.createNewFile();
			}
			catch(IOException e)
			{
				return null;
			}

			// The file is returned only if it is a regular file after creation; an IOException
			// also gives null.
			return result.isFile() ? result : null;
		}
	}

	public static int[] sortedIndices(double[] values, boolean descending)
	{
		Integer[] result = new Integer[values.length];
		
		for(int i = 0; i < result.length; i++)
			result[i] = i;

		// Arrays.sort on objects is stable, so equal values keep ascending index order. For
		// example, {3,1,2} gives {1,2,0} ascending and {0,2,1} descending.
		Arrays.sort(result, new IndexComparator(descending, values));
		int[] realResult = new int[values.length];
		
		for(int i = 0; i < values.length; i++)
			realResult[i] = result[i];
		
		return realResult;
	}
	
	public static String[] mergeNames(String[] first, String[] second)
	{
		// Small inputs are deduplicated by a linear scan and larger ones by the hashed
		// mergeUnique. Both keep first-occurrence order, so {a,b} and {b,c} give {a,b,c}.
		if(first.length + second.length > 10)
			return mergeUnique(first, second);

		String[] result = new String[first.length + second.length];
		int len = 0;

		for(String str : first)
		{
			if(!containsWithin(result, str, len))
				result[len++] = str;
		}

		for(String str : second)
		{
			if(!containsWithin(result, str, len))
				result[len++] = str;
		}

		if(len < result.length)
			return Arrays.copyOf(result, len);

		return result;
	}

	public static float[][] newFloat2D(int dim0, int dim1)
	{
		int[] dims = { dim0, dim1 };
		// Array.newInstance builds a rectangular array with every element zero.
		return (float[][])(Array.newInstance(float.class, dims));
	}

	public static float[][][] newFloat3D(int dim0, int dim1, int dim2)
	{
		int[] dims = { dim0, dim1, dim2 };
		return (float[][][])(Array.newInstance(float.class, dims));
	}

	public static boolean isNumeric(String str)
	{
		// Only a non-empty run of ASCII digits matches; signs, spaces and the empty string do not.
		return str.matches("[0-9]+");
	}

	public static int indexOfString(String[] list, String search)
	{
		if(list != null)
		{
			for(int i = 0; i < list.length; i++)
			{
				if(list[i].equals(search) == true) return i;
			}
		}

		return -1;
	}

	public static boolean containsWithin(String[] list, String find, int len)
	{
		if(list == null) return false;

		// Only the first len slots are checked, so the unfilled null tail of a partly filled array
		// is never read.
		for(int i = 0; i < len; i++)
		{
			if(list[i].equals(find) == true) return true;
		}

		return false;
	}

	public static boolean containsString(String[] list, String search)
	{
		if(list == null) return false;

		for(String str : list)
		{
			if(str.equals(search) == true) return true;
		}

		return false;
	}

	public static String[] mergeUnique(String[] first, String[] second)
	{
		String[] result = new String[first.length + second.length];
		HashSet<String> hash = new HashSet<String>();
		int len = 0;

		for(String str : first)
		{
			if(hash.contains(str) == false)
			{
				result[len++] = str;
				hash.add(str);
			}
		}

		for(String str : second)
		{
			if(hash.contains(str) == false)
			{
				result[len++] = str;
				hash.add(str);
			}
		}

		if(len < result.length)
			return Arrays.copyOf(result, len);

		return result;
	}

	public static String replaceExtension(String originalName, String newExt)
	{
		String[] nameParts = originalName.split("\\.");
		// split drops trailing empty parts, so a name made only of dots gives no parts. With
		// "jpg", "a.png" gives "a.jpg", "a.tar.gz" gives "a.tar.jpg" and "readme" gives
		// "readme.jpg".
		if(nameParts.length < 1) return "unnamed." + newExt;
		if(nameParts.length < 2) return originalName + "." + newExt;

		nameParts[nameParts.length - 1] = newExt;
		return join(nameParts, ".");
	}

	public static String join(String[] parts, String sep)
	{
		return joinPrefix(parts, parts.length, sep);
	}

	public static String joinPrefix(String[] parts, int len, String separator)
	{
		if(len < 1) return "";

		String result = parts[0];
		for(int i = 1; i < len; i++)
			result += separator + parts[i];
		return result;
	}

	public static int parseInt(String str)
	{
		// Throws NumberFormatException for text that is not a decimal int, including digit runs
		// beyond the int range.
		return Integer.valueOf(str);
	}
}
