/*
 * Stand-in for the HealForce (fennolor) SDK's reading side of a device link, not the vendor's
 * code. The app only creates it (BLUReader) and hands it to SpotCheck; the one method here is
 * what the stand-in SpotCheck reads through.
 */
package com.fennolor.base;

import java.io.IOException;

public interface Ireader {
    /** Reads up to buffer.length bytes, blocking; -1 at the end of the stream. */
    int read(byte[] buffer) throws IOException;
}
