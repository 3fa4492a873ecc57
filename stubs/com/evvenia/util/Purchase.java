// Stand-in for an in-app billing purchase (see IabHelper); the stand-in never makes one.
package com.evvenia.util;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
