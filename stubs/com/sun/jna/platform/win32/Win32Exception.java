// Stand-in for JNA's Windows error, thrown by the event-log stand-in in
// Advapi32Util when its file cannot be read.
package com.sun.jna.platform.win32;

public class Win32Exception extends RuntimeException {

    public Win32Exception(String message) {
        super(message);
    }
}
