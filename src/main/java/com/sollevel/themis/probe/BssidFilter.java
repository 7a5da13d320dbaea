package com.sollevel.themis.probe;

import com.sollevel.util.StringUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Utility for filtering BSSIDs.
 * 
 */
class BssidFilter
{
	private static boolean containsBssid(Collection<String> bssids, String bssid)
	{
		// Matching ignores case. A null bssid matches only a null element of the collection.
		boolean result = false;
		Iterator<String> iter = bssids.iterator();
		if (bssid == null)
		{
			// if the iterator contains a null element, we return true
			while (iter.hasNext())
			{
				if (iter.next() == null)
				{
					result = true;
					break;
				}
			}
		}
		else
		{
			while (iter.hasNext())
			{
				if (bssid.equalsIgnoreCase(iter.next()))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Determines whether there are any common elements between an input set of BSSIDs and
	 * a set of allowed BSSIDs.
	 *
	 * @param inputSet The set of input BSSIDs.
	 * @param allowedSet The set of allowed BSSIDs.
	 *
	 * @return <code>true</code> if inputSet and allowedSet have one ore more elements in common.
	 */
	static boolean hasAllowedBssid(Collection<String> inputSet, Collection<String> allowedSet)
	{
		boolean hasAllowed = false;

		// If either collection is null or empty, the result is false.
		if (inputSet != null && allowedSet != null)
		{
			// Normalize the BSSIDs
			List<String> normalizedSet = new ArrayList<String>();
			for (String bssid : inputSet)
			{
				// Only the input BSSIDs are stripped, and entries left null or empty are dropped.
				// Allowed entries are compared exactly as given, apart from case.
				bssid = StringUtil2.stripBssid(bssid);
				if (!StringUtil2.isNullOrEmpty(bssid))
				{
					normalizedSet.add(bssid);
				}
			}

			// Remove the items in normalizedSet that are not in the allowed set
			removeBssidsNotIn(normalizedSet, allowedSet);
			if (normalizedSet.size() > 0)
			{
				// we have at least one BSSID that is in the allowed set
				hasAllowed = true;
			}
		}
		return hasAllowed;
	}

	/**
	 * Removes BSSIDs in bssidSource that are not in allowedSet.
	 * @param bssidSource - collection of BSSIDs that will get manipulated.
	 * @param allowedSet - allowed BSSIDs
	 * @return true if one or more BSSIDs are not in the allowed set.
	 */
	private static boolean removeBssidsNotIn(Collection<String> bssidSource, Collection<String> allowedSet)
	{
		// Removes entries in place, so bssidSource must support Iterator.remove. Returns true when
		// anything was removed.
		Iterator<String> iter = bssidSource.iterator();
		boolean bssidInSet = false;
		while (iter.hasNext())
		{
			if (!containsBssid(allowedSet, iter.next()))
			{
				// bssid in source not found in allowed set. Remove it.
				iter.remove();
				bssidInSet = true;
			}
		}
		return bssidInSet;
	}
}
