package com.obnonor.notes.adapter;

public abstract class SpaceItemBase {
    // Space id.
    public long id;
    // Space name.
    public String name;
    // Space color code.
    public String colorCode;
    
    /**
     * These defaults stand until a subclass reads real values.
     */
    public SpaceItemBase() {
    	id = -1;
    	name = "";
    	colorCode = "base_0";
    }
}
