// Stand-in for the maker's utility library, which no registry serves:
// only the members that this program calls, written from their callers.
package com.jahastech.jahaslib;

public class LibDate {

    public static int unixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
