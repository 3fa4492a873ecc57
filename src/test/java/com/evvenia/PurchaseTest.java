/*
 * Checks the purchase item of the run screen's menu: an unpurchased app shows it, and with no
 * billing available in the test a purchase attempt shows the failure toast and leaves RunManager
 * unpurchased, while an app marked as purchased hides the item. The first test also checks that
 * the restore at start left its flag in RunActivity's preferences without restoring anything.
 */
package com.evvenia;

import static com.evvenia.TestSupport.app;
import static com.evvenia.TestSupport.idle;
import static com.evvenia.TestSupport.launch;
import static com.evvenia.TestSupport.reset;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static boolean purchaseItemShown(RunActivity activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_purchase).isVisible();
    }

    @Test
    public void unpurchasedAppOffersThePurchaseWhichFailsWithoutBilling() {
        RunActivity activity = launch().get();
        // The restore at start found nothing and is not tried again
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.previous_purchase_restored)));
        assertTrue(app().getSharedPreferences("RunActivity", Context.MODE_PRIVATE)
            .getBoolean("RunActivity.purchaseChecked", false));
        assertTrue(purchaseItemShown(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_purchase);
        idle();

        assertTrue(ShadowToast.showedToast(activity.getString(R.string.purchase_failed)));
        assertFalse(RunManager.get(activity).isAppPurchased());
    }

    @Test
    public void purchasedAppHidesThePurchaseItem() {
        // Marked as purchased before the launch, so the options menu is built with the item
        // hidden.
        RunManager.get(app()).setAppPurchased();
        assertFalse(purchaseItemShown(launch().get()));
    }
}
