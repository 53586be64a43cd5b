/*
 * Stand-in for Contec's Bluetooth link layer, not the vendor's code: passes the bytes the
 * BluetoothService reads into ContecBuffer.m_buf, notifies the ICallBack (PairDeviceDialog)
 * and lets the buffer parse what it now holds.
 */
package kr.galsavo.m_teresa.device.contec;

public class CallBack {
    private final ContecBuffer mBuffer;
    private final ICallBack mICallBack;

    public CallBack(ContecBuffer buffer, ICallBack iCallBack) {
        mBuffer = buffer;
        mICallBack = iCallBack;
    }

    /** Called by the reader thread of BluetoothService with each chunk read from the socket. */
    public void received(byte[] bytes, int length) {
        mBuffer.add(bytes, length);
        if (mICallBack != null) {
            mICallBack.call();
        }
        mBuffer.parse();
    }
}
