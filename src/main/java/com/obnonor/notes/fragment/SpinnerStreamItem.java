/*
 * Plain holder for one row of the stream spinner: its id, its name, whether the user created it
 * and whether it is shared.
 */
package com.obnonor.notes.fragment;

class SpinnerStreamItem {
	final PeopleManager manager;
	public long id;
	public String name;
	public boolean createdByMe;
	public boolean shared;
	
	public SpinnerStreamItem(PeopleManager manager, long id, String name, boolean createdByMe, boolean shared) {
		this.manager = manager;
		this.id = id;
		this.name = name;
		this.createdByMe = createdByMe;
		this.shared = shared;
	}
}
