/*
 * Stand-in for the HealForce (fennolor) SDK's Bluetooth stream writer, not the vendor's code:
 * HealForceActivity builds it over the RFCOMM socket's OutputStream.
 */
package com.fennolor.base;

import java.io.IOException;
import java.io.OutputStream;

public class BLUSender implements Isender {
    private final OutputStream out;

    public BLUSender(OutputStream out) {
        this.out = out;
    }

    @Override
    public void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
}
