/*
 * Holds three parallel int arrays of one length, 29 by default, plus a public count that starts at
 * 0.
 */
package com.ralvidor.medievalKings;

public final class TripleIntArray
{
    public final int[] keys;
    public final int[] values;
    public final int[] flags;
    public int count;

    public TripleIntArray(final int n)
    {
        keys = new int[n];
        values = new int[n];
        flags = new int[n];
    }

    public TripleIntArray()
    {
        this(29);
    }
}
