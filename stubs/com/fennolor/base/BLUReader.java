/*
 * Stand-in for the HealForce (fennolor) SDK's Bluetooth stream reader, not the vendor's code:
 * HealForceActivity builds it over the RFCOMM socket's InputStream.
 */
package com.fennolor.base;

import java.io.IOException;
import java.io.InputStream;

public class BLUReader implements Ireader {
    private final InputStream in;

    public BLUReader(InputStream in) {
        this.in = in;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return in.read(buffer);
    }
}
