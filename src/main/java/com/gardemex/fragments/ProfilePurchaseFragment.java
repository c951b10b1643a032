/*
 * Builds a fixed four-row upgrade menu and binds it to a list. The first and last rows carry only
 * text, and the middle two are purchase offers with savings labels and action identifiers.
 * CustomMenuAdapter both renders the rows and handles taps.
 */
package com.gardemex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardemex.common.adapters.CustomMenuAdapter;
import com.gardemex.common.adapters.MenuContentItem;
import com.gardemex.gardemex.R;

import java.util.ArrayList;
import java.util.List;

public class ProfilePurchaseFragment extends Fragment {

	private List<MenuContentItem> dataList;
	private ListView profileListView;
	private CustomMenuAdapter adapter;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		
		View fragmentView = inflater.inflate(R.layout.fragment_profile_purchase, container, false);

		profileListView = (ListView) fragmentView.findViewById(R.id.profile_purchase_list);
		dataList = new ArrayList<MenuContentItem>();
		
		dataList.add(new MenuContentItem(getString(R.string.profile_trial_gardemex_pre_required)));
		
		// Each offer row carries an action identifier; the adapter, as click listener, receives
		// the tap for that row.
		dataList.add(new MenuContentItem(getString(R.string.android_computer_sync), "SAVE UP TO $45", false, MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_AND_PC_ACTION));
		
		dataList.add(new MenuContentItem(getString(R.string.android_sync), "SAVE UP TO $6", false, MenuContentItem.ActionIdentifiers.UPGRADE_FOR_ANDROID_ACTION));
		
		dataList.add(new MenuContentItem(getString(R.string.gardemex_enjoy)));

		adapter = new CustomMenuAdapter (getActivity(), R.layout.custom_menu_item, dataList);
		profileListView.setAdapter(adapter);
		// The adapter also acts as the item click listener, so rows are rendered and handled in
		// one place.
		profileListView.setOnItemClickListener(adapter);
		return fragmentView;
		
	}
}
