package com.obnonor.util;

/**
 * Declares no members. It is package-private, so only classes in com.obnonor.util can see it.
 */
class Placeholder {}
