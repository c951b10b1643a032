/*
 * Drives a navigation menu list. Each MenuContentItem is drawn as a section header, a single-line
 * row or a two-line row, and a tap on a row becomes an action chosen by the item's
 * ActionIdentifiers value. The same instance serves as adapter, item click listener and share
 * popup listener, so taps reach onItemClick only when the list registers it as its listener. Most
 * actions start an activity from the stored context. The upgrade actions must first pass an
 * activation check, support may show an upgrade dialog instead, and sharing opens a Facebook
 * session before calling back into the context.
 */
package com.gardemex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.gardemex.activity.LoginActivity;
import com.gardemex.activity.MenuActivity;
import com.gardemex.activity.ProfileActivity;
import com.gardemex.activity.ReportBugActivity;
import com.gardemex.activity.SignupWithSubscriptionActivity;
import com.gardemex.activity.SupportActivity;
import com.gardemex.activity.UpgradeAccountActivity;
import com.gardemex.activity.WebViewActivity;
import com.gardemex.android.VpnAccount;
import com.gardemex.common.Utils;
import com.gardemex.common.adapters.MenuContentItem.ActionIdentifiers;
import com.gardemex.fragments.UpgradeDialogFragment;
import com.gardemex.gardemex.R;

import java.util.List;

public class CustomMenuAdapter extends ArrayAdapter<MenuContentItem> implements AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * The context starts every launched activity. It must be an Activity for getView, a
     * FragmentActivity for support taps by trial accounts, and a MenuActivity when the activation
     * alert is shown. It must implement OnShareClickListener for sharing to do anything.
     */
    private Context context;
    /**
     * getView, onItemClick and isEnabled all read rows from this list by position, so it must stay
     * index-aligned with what the list displays.
     */
    private List<MenuContentItem> drawerItemList;
    /**
     * Inflated for every new row, so this layout must contain every view id that getView looks up.
     */
    private int layoutResID;

    /**
     * Serves both as the id of the single share popup entry and as the type passed to
     * shareClickedWithType.
     */
    public static final int FACEBOOK_MENU_KEY = 1;
    public static final int TWITTER_MENU_KEY = 2;

    public CustomMenuAdapter(Context context, int layoutResourceID, List<MenuContentItem> listItems)
    {
        super(context, layoutResourceID, listItems);

        this.context = context;
        this.drawerItemList = listItems;
        this.layoutResID = layoutResourceID;
    }

    /**
     * Inflates a row only when no recycled view is given, and caches its child views in a
     * MenuItemHolder kept as the view tag. A recycled view keeps whatever visibility it had, so
     * every branch below sets all three layouts again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        View view = convertView;
        MenuItemHolder drawerHolder = null;

        if (view == null) {
            // Because of this cast, the adapter must be built with an Activity context; any other
            // Context throws ClassCastException on the first inflation.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new MenuItemHolder();

            view = inflater.inflate(layoutResID, parent, false);

            drawerHolder.itemName = (TextView)view.findViewById(R.id.menuItemNameTextView);
            drawerHolder.itemText = (TextView)view.findViewById(R.id.menuContentTextView);
            drawerHolder.singleItemName = (TextView)view.findViewById(R.id.menuSingleItemNameTextView);
            drawerHolder.singleItemText = (TextView)view.findViewById(R.id.menuSingleContentTextView);
            drawerHolder.title = (TextView)view.findViewById(R.id.menuItemTitleTextView);
            drawerHolder.headerLayout = (LinearLayout)view.findViewById(R.id.headerLayout);
            // Only the header container is disabled here; whether the whole row can be tapped is
            // decided separately by isEnabled.
            drawerHolder.headerLayout.setEnabled(false);
            drawerHolder.itemLayout = (LinearLayout)view.findViewById(R.id.menuItem);
            drawerHolder.singleItem = (LinearLayout)view.findViewById(R.id.singlelineMenuItem);

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (MenuItemHolder) view.getTag();

        }

        // A non-null title takes precedence. For example, MenuContentItem("Account") has its title
        // set and shows only the header, even though its isSingle is also true through the
        // constructor chain.
        MenuContentItem dItem = this.drawerItemList.get(position);
        if (dItem.getTitle() != null) {
            drawerHolder.headerLayout.setVisibility(View.VISIBLE);
            // Hidden layouts use INVISIBLE rather than GONE, so they still keep their space in the
            // row.
            drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
            drawerHolder.singleItem.setVisibility(View.INVISIBLE);
            drawerHolder.title.setText(dItem.getTitle());
        }
        else if( dItem.isSingle() ){
            drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
            drawerHolder.singleItem.setVisibility(View.VISIBLE);
            drawerHolder.itemLayout.setVisibility(View.INVISIBLE);
            drawerHolder.singleItemName.setText(dItem.getItemName());
            drawerHolder.singleItemText.setText(dItem.getItemText());
        }
        else {
            drawerHolder.headerLayout.setVisibility(View.INVISIBLE);
            drawerHolder.singleItem.setVisibility(View.INVISIBLE);
            drawerHolder.itemLayout.setVisibility(View.VISIBLE);


            // The username row gets black content text; every other two-line row uses the
            // LightGreen color resource.
            TextView contentView = (TextView)drawerHolder.itemLayout.findViewById(R.id.menuContentTextView);
            if(dItem.getActionIdentifier() == ActionIdentifiers.NONE_ACTION_USERNAME) {
                contentView.setTextColor(Color.BLACK);
            }
            else{
                contentView.setTextColor(context.getResources().getColor(R.color.LightGreen));
            }

            drawerHolder.itemName.setText(dItem.getItemName());
            drawerHolder.itemText.setText(dItem.getItemText());
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        // Dispatches on the tapped item's action identifier. Identifiers with no case below, which
        // include every NONE_ACTION value, do nothing.
        switch (this.drawerItemList.get(position).getActionIdentifier()) {
            case SIGN_IN: {
                Intent intent = new Intent(this.context, LoginActivity.class);
                context.startActivity(intent);
                break;
            }
            case SHARE_ACTION: {
                // The popup is anchored at the tapped row and holds one Facebook entry. The choice
                // arrives in onMenuItemClick because this adapter is the popup's listener.
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.getMenu().add(0, FACEBOOK_MENU_KEY, 0, context.getString(R.string.share_facebook));
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();

                break;
            }
            case PRIVACY_POLICY_ACTION:{
                // WebViewActivity gets the page address in the WEB_LINK extra.
                Intent privacyPolicyIntent = new Intent(this.context, WebViewActivity.class);
                privacyPolicyIntent.putExtra("WEB_LINK", "https://secure.vpnprovider.example/privacy.php");
                context.startActivity(privacyPolicyIntent);
                break;
            }
            case TERM_OF_SERVICE_ACTION:{
                Intent termOfServiceIntent = new Intent(this.context, WebViewActivity.class);
                termOfServiceIntent.putExtra("WEB_LINK", "https://secure.vpnprovider.example/terms.php");
                context.startActivity(termOfServiceIntent);
                break;
            }
            case REPORT_A_BUG_ACTION:{

                Intent reportBugIntent = new Intent(this.context, ReportBugActivity.class);
                context.startActivity(reportBugIntent);

                break;
            }
            case SUPPORT_ACTION:{

                VpnAccount acct = VpnAccount.getInstance();
                // A trial account gets the upgrade dialog instead of the support screen. This path
                // casts the context to FragmentActivity to reach its support fragment manager.
                if( acct.isTrialAccountType() ){
                    FragmentManager fm = ((FragmentActivity)this.context).getSupportFragmentManager();
                    UpgradeDialogFragment myDialogFragment = new UpgradeDialogFragment();
                    myDialogFragment.setContext(this.context);
                    myDialogFragment.show(fm, "dialog_fragment");
                }
                else{
                    Intent sendMailToSupport = new Intent(this.context, SupportActivity.class);
                    context.startActivity(sendMailToSupport);
                }

                break;
            }
            case INSTALL_PROFILE_ACTION:{
                Intent profileIntent = new Intent(this.context, ProfileActivity.class);
                // The tapped item's name is passed as the location, so install-profile rows must
                // carry the location name as their item name.
                profileIntent.putExtra(ProfileActivity.EXTRA_LOACATION_NAME, this.drawerItemList.get(position).getItemName());
                context.startActivity(profileIntent);
                break;
            }
            case INSTALL_PROFILE_ACTION_TRIAL:{
                Intent profileIntent = new Intent(this.context, ProfileActivity.class);
                // A trial install ignores the tapped row: it takes the location from the account's
                // user token and sets the trial flag.
                profileIntent.putExtra(ProfileActivity.EXTRA_LOACATION_NAME, VpnAccount.getInstance().getUserTokenLocation());
                profileIntent.putExtra(ProfileActivity.EXTRA_TRIAL_NAME, true);
                context.startActivity(profileIntent);
                break;
            }
            case UPGRADE_FOR_ANDROID_ACTION:{

                // Nothing starts while the account is still new; verifyAccountActivated has
                // already shown the alert in that case.
                if (verifyAccountActivated()) {

                    Intent upgradeAcccountIntentForAndroid = new Intent(this.context, UpgradeAccountActivity.class);
                    // The EXTRA_UPGRADE_TAG value is the only difference between the two upgrade
                    // actions: DEVICE_UPGRADE here, FULL_UPGRADE for the Android and PC action.
                    upgradeAcccountIntentForAndroid.putExtra("EXTRA_UPGRADE_TAG", "DEVICE_UPGRADE");
                    context.startActivity(upgradeAcccountIntentForAndroid);
                }
                break;
            }
            case UPGRADE_FOR_ANDROID_AND_PC_ACTION:{

                if (verifyAccountActivated()) {

                    Intent upgradeAcccountIntent = new Intent(this.context, UpgradeAccountActivity.class);
                    upgradeAcccountIntent.putExtra("EXTRA_UPGRADE_TAG", "FULL_UPGRADE");
                    context.startActivity(upgradeAcccountIntent);
                }
                break;
            }
            case COMPLETE_PURCHASE_ACTION:{

                Intent completePurchaseIntent = new Intent(this.context, SignupWithSubscriptionActivity.class);
                context.startActivity(completePurchaseIntent);


                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns false and shows an alert only when the account type is AT_NewAccount; any other
     * type, trial included, counts as activated. The alert path casts the context to MenuActivity.
     */
    private boolean verifyAccountActivated()
    {
        //Verify the account is activated
        VpnAccount acct = VpnAccount.getInstance();
        boolean isActivated = true;

        if( acct.getAccountType() == VpnAccount.AccountType.AT_NewAccount ){
            //Show alert dialog and exit
            MenuActivity act = (MenuActivity)this.context;
            Utils.showAlert(act, this.context.getString(R.string.message_account_needs_activation));
            isActivated = false;
        }

        return isActivated;
    }

    @Override
    public boolean isEnabled(int position) {
        Boolean state = true;
        ActionIdentifiers currentAction = this.drawerItemList.get(position).getActionIdentifier();

        switch (currentAction){
            case NONE_ACTION_DEFAULT:
            case NONE_ACTION_CONNECTION:
            case NONE_ACTION_ACCOUNT:
            case NONE_ACTION_PUBLIC_IP:
            case NONE_ACTION_PUBLIC_LOCATION:
            case NONE_ACTION_USERNAME:
            case NONE_ACTION_BYTECOUNT:
            {
                state = false;
                break;
            }
            default:
                break;
        }
        return state;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if( this.context instanceof OnShareClickListener ) {
            switch (item.getItemId()) {
                case FACEBOOK_MENU_KEY: {

                    if( this.context instanceof Activity ) {
                        // Passing true to openActiveSession lets it show the Facebook login UI.
                        // The callback forwards the share only when the session state is OPENED or
                        // OPENED_TOKEN_UPDATED, so a cancelled or failed login shares nothing.
                        Session.openActiveSession((Activity) this.context, true, new Session.StatusCallback() {
                            @Override
                            public void call(Session session, SessionState state, Exception exception) {
                                if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                                    ((OnShareClickListener) CustomMenuAdapter.this.context).shareClickedWithType(FACEBOOK_MENU_KEY);
                                }
                            }
                        });
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    //When an item from the share popup is selected
    public interface OnShareClickListener{
        /**
         * The hosting activity implements this; this adapter passes only FACEBOOK_MENU_KEY as the
         * type.
         */
        void shareClickedWithType(int type);
    }

    /**
     * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class MenuItemHolder
    {
        TextView title;
        LinearLayout headerLayout;
        LinearLayout itemLayout;
        TextView itemName;
        TextView itemText;
        LinearLayout singleItem;
        TextView singleItemName;
        TextView singleItemText;
    }
}
