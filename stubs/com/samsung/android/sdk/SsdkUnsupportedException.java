/*
 * Stand-in for the Samsung Accessory SDK (no registry serves it): the exception SA.initialize declares.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
}
