/*
 * Plain holder pairing a creation date string with two integer fields.
 */
package kr.galsavo.m_teresa.device.i_sens;

class CS_Data {
	String createDate;
	int value;
	int ext;
}
