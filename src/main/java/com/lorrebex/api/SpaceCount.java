/*
 * Wraps one spaces count as a public field, with a toString.
 */
package com.lorrebex.api;

public class SpaceCount {

    public int spacesCount;

    @Override
    public String toString() {
        return "spacesCount " + spacesCount;
    }
}
