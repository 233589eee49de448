package dalveza.esp.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers over collections.
 */
public class CollectionUtilities
{
	/**
	 * Splits the strings, in iteration order, into collections of at most size elements.
	 */
	public static Collection<Collection<String>> partitionStringCollection(Collection<String> strings, int size)
	{
		Collection<Collection<String>> parts = new ArrayList<Collection<String>>();
		Collection<String> part = null;
		for (String s : strings)
		{
			if (part == null || part.size() == size)
			{
				part = new ArrayList<String>();
				parts.add(part);
			}
			part.add(s);
		}
		return parts;
	}
}
