package com.zenravel.libwalkensdkandroid

class NativeLib {
    /**
     * Bound at call time to the library loaded below; a missing symbol throws
     * UnsatisfiedLinkError.
     */
    external fun makeAuth(caCertDir: String): String

    companion object {
        // Loads the native 'WalkenSDKJNI' library when the class is first initialized.
        init {
            System.loadLibrary("WalkenSDKJNI")
        }
    }
}
