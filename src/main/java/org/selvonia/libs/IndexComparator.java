/*
 * Orders boxed array indices by the double values they point to, and reverses that order when
 * descending is set; sortedIndices sorts index arrays with it.
 */
package org.selvonia.libs;

import java.util.Comparator;

final class IndexComparator implements Comparator
{
	final boolean             descending;
	final double[]            values;

	IndexComparator( final boolean descending, final double[] values )
	{
		this.descending = descending;
		this.values = values;
	}

	public int compareIndices(Integer i1, Integer i2)
	{
		int exp = descending ? -1 : 1;
		return exp*Double.compare(values[i1.intValue()], values[i2.intValue()]);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareIndices((Integer)o1, (Integer)o2);
	}
}
