package com.lorrebex.api;

import java.util.Comparator;

/**
 * sort by activity time ascending*/
class RecentActivityTimeComparator implements Comparator<RecentActivity> {
	final LorreBexApiClient client;
	RecentActivityTimeComparator(LorreBexApiClient client) {
		this.client = client;
	}
	
	@Override
	public int compare(RecentActivity obj1, RecentActivity obj2) {
		return compareByActivityAt(obj1, obj2);
	}
	
	/**
	 * Equal times give 0; an unset activityAt of -1 sorts ahead of any non-negative time.
	 */
	public int compareByActivityAt(RecentActivity obj1, RecentActivity obj2) {
		// compare without narrowing the long difference to int, which could overflow
		return obj1.activityAt < obj2.activityAt ? -1 : (obj1.activityAt == obj2.activityAt ? 0 : 1);
	}
}
