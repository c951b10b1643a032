/*
 * Holds one row of the navigation menu. A non-null title marks the row as a header; otherwise it
 * is an item with a name, a text, a single-line flag and the action identifier that
 * CustomMenuAdapter dispatches on. Name, text and title can be changed later, while the flag and
 * the action are set only at construction.
 */
package com.gardemex.common.adapters;

public class MenuContentItem {

    /**
     * The first group has no tap behaviour in CustomMenuAdapter, and most of its values are also
     * reported as disabled rows. Each value in the second group maps to its own case in
     * onItemClick.
     */
    public enum ActionIdentifiers{
        //--------------------None action
        NONE_ACTION_DEFAULT,
        NONE_ACTION_PUBLIC_IP,
        NONE_ACTION_APP_VERSION,
        NONE_ACTION_ACCOUNT,
        NONE_ACTION_USERNAME,
        NONE_ACTION_CONNECTION,
        NONE_ACTION_PUBLIC_LOCATION,
        NONE_ACTION_BYTECOUNT,
        //--------------------Other
        SHARE_ACTION,
        PRIVACY_POLICY_ACTION,
        TERM_OF_SERVICE_ACTION,
        REPORT_A_BUG_ACTION,
        SUPPORT_ACTION,
        SIGN_IN,
        INSTALL_PROFILE_ACTION,
        INSTALL_PROFILE_ACTION_TRIAL,
        UPGRADE_FOR_ANDROID_ACTION,
        UPGRADE_FOR_ANDROID_AND_PC_ACTION,
        COMPLETE_PURCHASE_ACTION,
    };

    private String itemName;
    private String itemText;
    private String title;
    private Boolean isSingle;

    private ActionIdentifiers actionIdentifier;

    /**
     * Leaves name, text, title and isSingle null; only the action gets a default.
     */
    public MenuContentItem() {

        this.actionIdentifier = ActionIdentifiers.NONE_ACTION_DEFAULT;
    }

    /**
     * Items built this way are always single-line rows.
     */
    public MenuContentItem(String name, String text, ActionIdentifiers actionId) {
        this(name, text, true, actionId);
    }

    public MenuContentItem(String name, String text, Boolean isSingle, ActionIdentifiers actionId) {
        super();

        this.itemName = name;
        this.itemText = text;
        this.isSingle = isSingle;

        this.actionIdentifier = actionId;
    }

    /**
     * Header row: name and text stay null and the action is NONE_ACTION_DEFAULT, so the adapter
     * shows only the title and treats the row as disabled.
     */
    public MenuContentItem(String header) {
        this(null, null, ActionIdentifiers.NONE_ACTION_DEFAULT);
        this.title = header;
    }

    public String getItemName() {
        return this.itemName;
    }

    public String getItemText() {
        return this.itemText;
    }

    public String getTitle() {
        return this.title;
    }

    public Boolean isSingle() {
        return this.isSingle;
    }

    public ActionIdentifiers getActionIdentifier(){
        return this.actionIdentifier;
    }

    public void  setTitle(String title){
        this.title = title;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }


}
