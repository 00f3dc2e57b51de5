/*
 * Orders RecentActivityItem objects newest first by comparing their timestamps in reverse.
 */
package com.obnonor.util;

import com.obnonor.notes.fragment.RecentActivityItem;

import java.util.Comparator;

class DescendingDateComparator implements Comparator
{
    final RecentActivityLoader owner;

    DescendingDateComparator(RecentActivityLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public int compare(Object object, Object object2)
    {
        return compareDescending((RecentActivityItem) object, (RecentActivityItem) object2);
    }

    public int compareDescending(RecentActivityItem lhs, RecentActivityItem rhs)
    {
        // The arguments are swapped: timestamp 200 against 100 gives a negative result, so 200
        // sorts first, and equal timestamps give 0.
        return Long.compare(rhs.timestamp, lhs.timestamp);
    }
}
