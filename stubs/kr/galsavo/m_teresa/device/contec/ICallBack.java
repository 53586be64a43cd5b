/*
 * Stand-in for Contec's Bluetooth link layer, not the vendor's code: the callback that
 * CallBack notifies after received bytes were put into ContecBuffer.m_buf.
 */
package kr.galsavo.m_teresa.device.contec;

public interface ICallBack {
    void call();
}
