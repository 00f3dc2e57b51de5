/*
 * Holds string constants for one custom permission and one permission group, nested like the
 * platform's Manifest class.
 */
package com.obnonor.notes;

/* Custom permissions */
public final class Manifest {
    public static final class permission {
        public static final String ACTIVITY="com.lorrebex.permission.ACTIVITY";
    }

    public static final class permission_group {
    	public static final String INTERNAL="com.lorrebex.permission-group.INTERNAL";
    }
}
