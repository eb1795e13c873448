// Stand-in for the ArcGIS Runtime 10.x class ArrayUtil: array conversions.
package com.esri.core.internal.util;

import java.util.Collection;

public class ArrayUtil {
	public static int[] toIntArray(Collection<Integer> values) {
		int[] result = new int[values.size()];
		int i = 0;
		for (Integer v : values) {
			result[i++] = v;
		}
		return result;
	}
}
