/*
 * Stand-in for the Samsung Accessory SDK (no registry serves it): initialising it always succeeds here.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /**
     * The real SDK throws SsdkUnsupportedException on a device that does not support it.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
