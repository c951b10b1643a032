/*
 * Builds the upgrade list from an intent tag and hands pricing and purchasing to
 * UpgradeMenuAdapter. Any tag other than FULL_UPGRADE, including a missing one, gets the device
 * items. Purchase results from the store come back to this activity and are passed to the
 * adapter's billing helper. A successful purchase then calls the inherited openMenu.
 */
package com.gardemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.gardemex.BillingEntity;
import com.gardemex.common.adapters.UpgradeContentItem;
import com.gardemex.common.adapters.UpgradeMenuAdapter;
import com.gardemex.gardemex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Upgrade screen. EXTRA_UPGRADE_TAG "FULL_UPGRADE" offers the full plan, "DEVICE_UPGRADE" the
 * device plan. UpgradeMenuAdapter fills in the store titles and prices and starts the purchases.
 */
public class UpgradeAccountActivity extends BaseActivity implements BillingEntity.OnBillingFragmentListener {

    private UpgradeMenuAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade_account);

        // Calling equals on the literal handles a null extra: a missing tag gives false, which
        // selects the device plan.
        boolean isFull = "FULL_UPGRADE".equals(getIntent().getStringExtra("EXTRA_UPGRADE_TAG"));

        // The rows appear in the order they are added: image header, large title, savings line,
        // the 12-month button, the 1-month button and a closing title.
        List<UpgradeContentItem> items = new ArrayList<UpgradeContentItem>();
        items.add(new UpgradeContentItem(getString(R.string.gardemex_premium),
                UpgradeContentItem.ContentType.UpgradeImage));
        if (isFull) {
            items.add(new UpgradeContentItem(getString(R.string.android_computer_sync),
                    UpgradeContentItem.ContentType.UpgradeLargeTitle));
            items.add(new UpgradeContentItem(getString(R.string.save_up_to_45),
                    UpgradeContentItem.ContentType.UpgradeNormalTitle));
            // Purchase rows use the three-argument constructor with a button label and
            // PurchaseButtonType. Text rows use the two-argument one with a ContentType.
            items.add(new UpgradeContentItem(getString(R.string.common_title_full_12_months),
                    getString(R.string.button_title_full_12_months),
                    UpgradeContentItem.PurchaseButtonType.FULL_12_MONTH));
            items.add(new UpgradeContentItem(getString(R.string.common_title_full_1_month),
                    getString(R.string.button_title_full_1_month),
                    UpgradeContentItem.PurchaseButtonType.FULL_1_MONTH));
        } else {
            items.add(new UpgradeContentItem(getString(R.string.android_sync),
                    UpgradeContentItem.ContentType.UpgradeLargeTitle));
            items.add(new UpgradeContentItem(getString(R.string.save_up_to_6),
                    UpgradeContentItem.ContentType.UpgradeNormalTitle));
            items.add(new UpgradeContentItem(getString(R.string.common_title_device_12_months),
                    getString(R.string.button_title_device_12_months),
                    UpgradeContentItem.PurchaseButtonType.DEVICE_12_MONTH));
            items.add(new UpgradeContentItem(getString(R.string.common_title_device_1_month),
                    getString(R.string.button_title_device_1_month),
                    UpgradeContentItem.PurchaseButtonType.DEVICE_1_MONTH));
        }
        items.add(new UpgradeContentItem(getString(R.string.gardemex_provides),
                UpgradeContentItem.ContentType.UpgradeNormalTitle));

        // The same isFull flag that chose the rows is passed on to the adapter. The field is set
        // here because onActivityResult reads the billing helper through it.
        adapter = new UpgradeMenuAdapter(this, R.layout.upgrade_menu_item, items, isFull);
        ListView upgradeList = (ListView) findViewById(R.id.upgrade_list);
        upgradeList.setAdapter(adapter);

        // Called only once the adapter holds every row, including the purchase rows.
        adapter.initBillingListener();
    }

    /**
     * handleActivityResult returning true means the helper took the result, so super is skipped
     * and no fragment or other handler sees it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper ends the purchase flow it started; other results go the usual way.
        if (!adapter.getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseFinished(boolean success) {
        // A failed purchase leaves the upgrade list open.
        if (success) {
            openMenu();
        }
    }
}
