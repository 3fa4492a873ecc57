/*
 * Hosts EditProfileFieldsFragment and receives the field choice made in DataFieldDialog. It stores
 * the choice through RunManager, then restarts the fragment's loader so that the page buttons show
 * the new titles.
 */
package com.evvenia;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class EditProfileFieldsActivity extends SingleFragmentActivity
        implements DataFieldDialog.DataFieldDialogListener {
    private static final String TAG = EditProfileFieldsActivity.class.getSimpleName();

    @Override
    protected Fragment createFragment() {
        return new EditProfileFieldsFragment();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
    }

    @Override
    public void onDataFieldSelected(long pageId, int fieldNumber, int fieldId) {
        // The choice is saved before reload, so that the restarted query reads the updated page.
        RunManager.get(this).setDataField(pageId, fieldNumber, fieldId);
        // Reload fields view now that data has been updated
        EditProfileFieldsFragment frag =
                (EditProfileFieldsFragment)getFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // reload restarts the pages loader, which rebinds each row with freshly read DataPage
        // objects.
        frag.reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
