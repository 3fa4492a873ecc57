// Stand-in for the in-app billing inventory (see IabHelper): it holds no purchase.
package com.evvenia.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
