/*
 * Hosts RunFragment and connects its options menu, in-app billing and the Pebble watch app.
 * onCreate starts billing setup asynchronously; once setup succeeds, and until one check has
 * succeeded, it queries the inventory to restore an earlier purchase and then records the check in
 * private preferences. Menu items open the history, field-editing and settings screens or launch
 * the purchase flow. onActivityResult sends each returning request code on to billing, a reload of
 * profile settings, or a refresh of the fragment and the Pebble data. Purchase state is held by
 * RunManager, and it hides the purchase menu item once set.
 */
package com.evvenia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.evvenia.pebble.PebbleManager;
import com.evvenia.util.IabHelper;
import com.evvenia.util.IabResult;
import com.evvenia.util.Inventory;
import com.evvenia.util.Purchase;

public class RunActivity extends SingleFragmentActivity {
    private static final String TAG = "RunActivity";
    public static final String EXTRA_RUN_ID = "com.evvenia.run_id";
    /**
     * The product id used both to launch the purchase and to look up a past purchase in the
     * inventory.
     */
    public static final String PEBBLE_RUNNER_SKU = "pebble_runner_full";

    private static final String PREFS_FILE = "RunActivity";
    /**
     * Set to true only after an inventory query succeeds, so a failed query is tried again on a
     * later onCreate.
     */
    private static final String PREF_PURCHASE_CHECKED = "RunActivity.purchaseChecked";

    /**
     * These codes tell onActivityResult which started activity is returning, so each value must
     * stay distinct.
     */
    private static final int REQUEST_CODE_PURCHASE = 1;
    private static final int REQUEST_CODE_SETTINGS = 2;
    private static final int REQUEST_CODE_EDIT_FIELDS = 3;

    private IabHelper mIabHelper;
    private SharedPreferences mPrefs;

    @Override
    protected Fragment createFragment(){
        return new RunFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Taken from the application context, so the preferences are not tied to this activity
        // instance.
        mPrefs = getApplication().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        
        // startSetup must finish before the helper is used for purchases or queries, which is why
        // the inventory query is started only from inside the setup callback.
        mIabHelper = new IabHelper(this, base64EncodedPublicKey);
        mIabHelper.enableDebugLogging(true);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                @Override
                public void onIabSetupFinished(IabResult result){
                    if(!result.isSuccess()){
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    } else {
                        // Hooray, IAB is fully set up.
                        Log.d(TAG, "In-app Billing is set up: " + result);

                        // Restore previous purchase if we haven't already done this and the purchase
                        // hasn't been previously restored.
                        if(!mPrefs.getBoolean(PREF_PURCHASE_CHECKED, false)){
                            attemptRestorePreviousPurchase();
                        }
                    }
                }
            });

        // Starts the watch app each time the activity is created; onBackPressed closes it again
        // when no run is being tracked.
        PebbleKit.startAppOnPebble(this, PebbleManager.PEBBLE_APP_UUID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // Read each time the menu is built, so the purchase item shows only while the app is not
        // yet purchased.
        boolean purchased = RunManager.get(this).isAppPurchased();
        MenuItem purchaseItem = menu.findItem(R.id.menu_item_purchase);
        purchaseItem.setVisible(!purchased);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
        case R.id.menu_item_activity_history:
            Intent intent = new Intent(this, RunListActivity.class);
            startActivity(intent);
            return true;
        case R.id.menu_item_edit_fields:
            intent = new Intent(this, EditProfileFieldsActivity.class);
            // Started for a result so that returning from the editor refreshes the fragment and
            // the Pebble data in onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_EDIT_FIELDS);
            return true;
        case R.id.menu_item_settings:
            intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            return true;
        case R.id.menu_item_purchase:
            // The billing screen returns through onActivityResult with REQUEST_CODE_PURCHASE,
            // which hands the result to IabHelper, and IabHelper then calls
            // mPurchaseFinishedListener.
            mIabHelper.launchPurchaseFlow(this,
                                          PEBBLE_RUNNER_SKU,
                                          REQUEST_CODE_PURCHASE,
                                          mPurchaseFinishedListener);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if(requestCode == REQUEST_CODE_PURCHASE){
            // handleActivityResult returns false when it does not take the result, and default
            // activity handling is used instead.
            if(!mIabHelper.handleActivityResult(requestCode, resultCode, data)){
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        } else if(requestCode == REQUEST_CODE_SETTINGS){
            // Settings may have changed, so RunManager reloads the profile settings.
            RunManager.get(this).loadProfileSettings();
        } else if(requestCode == REQUEST_CODE_EDIT_FIELDS){
            FragmentManager fm = getFragmentManager();
            // The cast relies on the container holding the RunFragment built by createFragment.
            RunFragment frag = (RunFragment)fm.findFragmentById(R.id.fragmentContainer);
            frag.refresh();
            PebbleManager.get(this).loadData();
        } else {
            Log.w(TAG, "Unexpedted request code: " + String.valueOf(requestCode));
        }
    }

    @Override
    public void onDestroy(){
        // The null check and reset mean the helper is disposed at most once.
        if(mIabHelper != null){
            mIabHelper.dispose();
            mIabHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        RunManager manager = RunManager.get(this);
        // While a run is being tracked, the watch app and location updates keep running after the
        // activity is left.
        if(!manager.isTrackingRun()){
            PebbleKit.closeAppOnPebble(this, PebbleManager.PEBBLE_APP_UUID);
            manager.stopLocationUpdates();
        }

        super.onBackPressed();
    }

    /**
     * Checks run in order: failure, then the expected SKU, then anything else. A successful
     * purchase of a different product therefore only shows the error toast and does not mark the
     * app as purchased.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
    new IabHelper.OnIabPurchaseFinishedListener(){
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase){
                Log.d(TAG, "Inside onIabPurchaseFinished");
                if(result.isFailure()){
                    Log.d(TAG, "Error purchasing: " + result);
                    Toast.makeText(RunActivity.this,
                                   R.string.purchase_failed,
                                   Toast.LENGTH_LONG).show();
                } else if(purchase.getSku().equals(PEBBLE_RUNNER_SKU)){
                    RunManager.get(RunActivity.this).setAppPurchased();
                    Toast.makeText(RunActivity.this,
                                   R.string.purchase_complete,
                                   Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RunActivity.this,
                                   R.string.unexpected_error,
                                   Toast.LENGTH_LONG).show();
                }
            }
        };

    /**
     * Runs asynchronously, and the result arrives in InventoryListener.
     */
    private void attemptRestorePreviousPurchase(){
        mIabHelper.queryInventoryAsync(new InventoryListener());
    }

    private class InventoryListener implements IabHelper.QueryInventoryFinishedListener {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv){
            // Don't overwrite the previous purchased status if we fail to query the inventory.
            if(result.isSuccess()){
                // Restore the purchased status if the app was bought before.
                if(inv.getPurchase(PEBBLE_RUNNER_SKU) != null){
                    // App has been purchased.
                    RunManager.get(RunActivity.this).setAppPurchased();
                    // This toast appears only when a past purchase is found, while the checked
                    // flag below is saved on every successful query.
                    Toast.makeText(RunActivity.this,
                                   R.string.previous_purchase_restored,
                                   Toast.LENGTH_LONG).show();
                }

                // Don't attempt to restore the previous purchase next time.
                mPrefs.edit().putBoolean(PREF_PURCHASE_CHECKED, true).commit();
            }
        }
    }
}
