/*
 * Binds a list of upgrade menu entries to rows that each show one of four sub-layouts, and wires
 * the purchase buttons to billing. Each row inflates one layout holding all four sections and
 * caches their views in a holder, and getView makes only the section matching the item's content
 * type visible. initBillingListener must run before getBillingHelper, removeBillingListener or any
 * button tap, since it alone creates the BillingEntity and registers this adapter for store
 * updates. When the store reports prices, updateStoreUI rewrites titles on the shared item list
 * and redraws.
 */
package com.gardemex.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.util.IabHelper;
import com.gardemex.BillingEntity;
import com.gardemex.activity.BaseActivity;
import com.gardemex.gardemex.R;

import java.util.HashMap;
import java.util.List;

public class UpgradeMenuAdapter extends ArrayAdapter<UpgradeContentItem>
		implements AdapterView.OnItemClickListener, BillingEntity.OnUpdateStoreUIListener {

	/**
	 * Kept as BaseActivity rather than a plain Context because getView calls its
	 * getLayoutInflater.
	 */
	private BaseActivity context;
	/**
	 * Same list handed to the ArrayAdapter superclass; getView, isEnabled and updateStoreUI read
	 * and change its items in place, and the changes show after notifyDataSetChanged.
	 */
	private List<UpgradeContentItem> itemList;
	private int layoutResID;
	/**
	 * Null until initBillingListener is called; the purchase click handler and both billing
	 * accessors dereference it.
	 */
	private BillingEntity billingEntity;
	/**
	 * Only passed through to BillingEntity when it is created; what it changes lies in that class.
	 */
	private boolean isFull;

	public UpgradeMenuAdapter(BaseActivity context, int layoutResourceID,
			List<UpgradeContentItem> listItems, boolean isFull) {
		super(context, layoutResourceID, listItems);
		this.isFull = isFull;
		this.context = context;
		this.itemList = listItems;
		this.layoutResID = layoutResourceID;
	}
	
	public IabHelper getBillingHelper() {
		return this.billingEntity.getMIabHelper();
	}
	
	public void initBillingListener() {
		// Reuses an existing entity, so repeated calls keep one BillingEntity and only re-register
		// this adapter as its listener.
		if (this.billingEntity == null) {
			this.billingEntity = new BillingEntity(this.context, this.isFull);
		}
		this.billingEntity.setUIUpdateListener(this);
	}
	
	public void removeBillingListener() {
		this.billingEntity.removeUIUpdateListener();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UpgradeItemHolder holder = null;
		// A null convertView means no recycled row is available, so inflate once and look up all
		// nine child views; later recycles of this row then skip findViewById.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			holder = new UpgradeItemHolder();

			row = inflater.inflate(layoutResID, parent, false);
			holder.largeItemLayout = (LinearLayout) row
					.findViewById(R.id.upgrade_headerLayout_large);
			holder.upgradeLargeTextView = (TextView) row
					.findViewById(R.id.upgrade_menuItemTitleTextView_large);

			holder.normalItemLayout = (LinearLayout) row
					.findViewById(R.id.upgrade_headerLayout_normal);
			holder.upgradeNormalTextView = (TextView) row
					.findViewById(R.id.upgrade_menuItemTitleTextView_normal);

			holder.singleItemLayout = (LinearLayout) row
					.findViewById(R.id.upgrade_singlelineMenuItem);
			holder.upgradeSingleTextView = (TextView) row
					.findViewById(R.id.upgrade_menuSingleItemNameTextView);
			holder.upgradeSingleButton = (Button) row
					.findViewById(R.id.upgrade_button_for_price);

			holder.imageItemLayout = (LinearLayout) row
					.findViewById(R.id.upgrade_item_with_image);
			holder.upgradeImageTextView = (TextView) row
					.findViewById(R.id.upgrade_image_item_title);

			row.setTag(holder);
		} else {
			// Recycled row: the holder stored with setTag still points at this row's children, but
			// the row may last have shown another type, so each case below sets all four sections'
			// visibility again.
			holder = (UpgradeItemHolder) row.getTag();
		}

		final UpgradeContentItem dItem = this.itemList.get(position);
		// Exactly one section is made VISIBLE per case and the others INVISIBLE, which keeps their
		// space in the layout. A content type not listed falls to default and leaves the recycled
		// row's previous visibility and text as they were.
		switch (dItem.getContentType()) {
		case UpgradeImage:
			holder.largeItemLayout.setVisibility(View.INVISIBLE);
			holder.imageItemLayout.setVisibility(View.VISIBLE);
			holder.normalItemLayout.setVisibility(View.INVISIBLE);
			holder.singleItemLayout.setVisibility(View.INVISIBLE);
			holder.upgradeImageTextView.setText(dItem.getCommonTitle());
			break;
		case UpgradeLargeTitle:
			holder.largeItemLayout.setVisibility(View.VISIBLE);
			holder.imageItemLayout.setVisibility(View.INVISIBLE);
			holder.normalItemLayout.setVisibility(View.INVISIBLE);
			holder.singleItemLayout.setVisibility(View.INVISIBLE);
			holder.upgradeLargeTextView.setText(dItem.getCommonTitle());
			break;
		case UpgradeNormalTitle:
			holder.largeItemLayout.setVisibility(View.INVISIBLE);
			holder.imageItemLayout.setVisibility(View.INVISIBLE);
			holder.normalItemLayout.setVisibility(View.VISIBLE);
			holder.singleItemLayout.setVisibility(View.INVISIBLE);
			holder.upgradeNormalTextView.setText(dItem.getCommonTitle());
			break;
		case UpgradeSingleLineWithButton:
			holder.largeItemLayout.setVisibility(View.INVISIBLE);
			holder.imageItemLayout.setVisibility(View.INVISIBLE);
			holder.normalItemLayout.setVisibility(View.INVISIBLE);
			holder.singleItemLayout.setVisibility(View.VISIBLE);
			holder.upgradeSingleTextView.setText(dItem.getCommonTitle());

			holder.upgradeSingleButton.setText(dItem.getSingleButtonTitle());
			// Maps the button type to the store product ID that a tap will purchase; an unmatched
			// button type leaves it null.
			String itemSKU = null;
			switch (dItem.getButtonType()) {
			case FULL_1_MONTH:
				itemSKU = "com.gardemex.vpn.1month";
				// Fills in a localized title when the item has none; the value is stored on the
				// item and is read the next time getView binds it, because this row's text was
				// already set above.
				if (dItem.getCommonTitle() == null || "".equals(dItem.getCommonTitle())) {
					dItem.setCommonTitle(context.getString(R.string.common_title_full_1_month));
				}
				// A button title of just "$" is treated like an empty one and replaced by the
				// localized default.
				if (dItem.getSingleButtonTitle() == null || "".equals(dItem.getSingleButtonTitle()) || "$".equals(dItem.getSingleButtonTitle())) {
					dItem.setSingleButtonTitle(context.getString(R.string.button_title_full_1_month));
				}
				break;
			case FULL_12_MONTH:
				itemSKU = "com.gardemex.vpn.12month";
				if (dItem.getCommonTitle() == null || "".equals(dItem.getCommonTitle())) {
					dItem.setCommonTitle(context.getString(R.string.common_title_full_12_months));
				}
				if (dItem.getSingleButtonTitle() == null || "".equals(dItem.getSingleButtonTitle()) || "$".equals(dItem.getSingleButtonTitle())) {
					dItem.setSingleButtonTitle(context.getString(R.string.button_title_full_12_months));
				}
				break;
			// The device cases follow the same pattern as the full cases, each with its own
			// product ID and default strings.
			case DEVICE_1_MONTH:
				itemSKU = "com.gardemex.vpn.android.1month";
				if (dItem.getCommonTitle() == null || "".equals(dItem.getCommonTitle())) {
					dItem.setCommonTitle(context.getString(R.string.common_title_device_1_month));
				}
				if (dItem.getSingleButtonTitle() == null || "".equals(dItem.getSingleButtonTitle()) || "$".equals(dItem.getSingleButtonTitle())) {
					dItem.setSingleButtonTitle(context.getString(R.string.button_title_device_1_month));
				}
				break;
			case DEVICE_12_MONTH:
				itemSKU = "com.gardemex.vpn.android.12month";
				if (dItem.getCommonTitle() == null || "".equals(dItem.getCommonTitle())) {
					dItem.setCommonTitle(context.getString(R.string.common_title_device_12_months));
				}
				if (dItem.getSingleButtonTitle() == null || "".equals(dItem.getSingleButtonTitle()) || "$".equals(dItem.getSingleButtonTitle())) {
					dItem.setSingleButtonTitle(context.getString(R.string.button_title_device_12_months));
				}
				break;
			}
			// Copied into a final local so the anonymous listener can capture it; each bind
			// installs a fresh listener, replacing the one left from the row's previous item.
			final String sku = itemSKU;
			holder.upgradeSingleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Depends on initBillingListener having run, since billingEntity is created
					// there.
					billingEntity.purchaseItem(sku);
				}
			});
			break;
		default:
			break;
		}

		return row;
	}

	/**
	 * Left empty; purchases start from the button listener set in getView, not from row clicks.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean isEnabled(int position) {
		// All four known content types return false, so none of these rows is selectable as a
		// whole; only a type outside this switch would be enabled.
		UpgradeContentItem.ContentType currentAction = itemList.get(position)
				.getContentType();
		switch (currentAction) {
		case UpgradeImage:
		case UpgradeLargeTitle:
		case UpgradeNormalTitle:
		case UpgradeSingleLineWithButton:
			return false;
		default:
			return true;
		}
	}

	// view holder
	private static class UpgradeItemHolder {
		/**
		 * Holds the four sections and their text views, found once per inflated row; all nine are
		 * kept together so any content type can be shown after the row is recycled.
		 */
		LinearLayout largeItemLayout;
		TextView upgradeLargeTextView;
		LinearLayout normalItemLayout;
		TextView upgradeNormalTextView;
		LinearLayout singleItemLayout;
		TextView upgradeSingleTextView;
		Button upgradeSingleButton;
		LinearLayout imageItemLayout;
		TextView upgradeImageTextView;
	}

	@Override
	public void updateStoreUI(
			HashMap<BillingEntity.PurchaseStoreUIElements, String> uiValues) {
		// we need to update title and price (full 12 month, device 1 month, device 12 month, full 1 month)
		for (UpgradeContentItem item : this.itemList) {
			// Only single-line button rows carry prices. Both 12-month types share one title and
			// price pair and both 1-month types share the other; for example, UI_12_MONTH_PRICE
			// lands on both the FULL_12_MONTH and the DEVICE_12_MONTH button. A key missing from
			// uiValues yields null, which getView later replaces with a default.
			switch (item.getContentType()) {
			case UpgradeSingleLineWithButton:
				switch(item.getButtonType()) {
				case FULL_12_MONTH:
				case DEVICE_12_MONTH:
					item.setCommonTitle(uiValues.get(BillingEntity.PurchaseStoreUIElements.UI_12_MONTH_TITLE));
					item.setSingleButtonTitle(uiValues.get(BillingEntity.PurchaseStoreUIElements.UI_12_MONTH_PRICE));
					break;
				case FULL_1_MONTH:
				case DEVICE_1_MONTH:
					item.setCommonTitle(uiValues.get(BillingEntity.PurchaseStoreUIElements.UI_1_MONTH_TITLE));
					item.setSingleButtonTitle(uiValues.get(BillingEntity.PurchaseStoreUIElements.UI_1_MONTH_PRICE));
					break;
				}
				break;
			}
		}
		// Makes the list rebind its visible rows so the new titles and prices are drawn.
		notifyDataSetChanged();
	}
}
