/*
 * Stand-in for the HealForce (fennolor) SDK's writing side of a device link, not the vendor's
 * code. The app only creates it (BLUSender) and hands it to SpotCheck.
 */
package com.fennolor.base;

import java.io.IOException;

public interface Isender {
    void send(byte[] data) throws IOException;
}
