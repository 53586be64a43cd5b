/*
 * Stand-in for the SP10 spirometer library's predicted-value record (com.example.sp10value), not
 * the vendor's code: it is only the parameter type of JNI.GetPredicted, whose native library
 * (libsp10inport) cannot be had; nothing in the app calls JNI. The fields the native code fills
 * are unknown, so the class is empty.
 */
package com.example.sp10value;

public class Param {
}
