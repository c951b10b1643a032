/*
 * Describes one row of an upgrade screen. The content type selects how the row is shown and the
 * common title is its text. Rows of the single-line-with-button type also carry a button label and
 * the purchase option that the button stands for.
 */
package com.gardemex.common.adapters;

public class UpgradeContentItem {

    public enum PurchaseButtonType{
        FULL_12_MONTH,
        FULL_1_MONTH,
        DEVICE_12_MONTH,
        DEVICE_1_MONTH
    }

    public enum ContentType {

        UpgradeImage,
        UpgradeLargeTitle,
        UpgradeNormalTitle,
        UpgradeSingleLineWithButton
    };

    public PurchaseButtonType getButtonType() {
        return buttonType;
    }

    public void setButtonType(PurchaseButtonType buttonType) {
        this.buttonType = buttonType;
    }

    //Common properties
    private ContentType contentType;
    private String commonTitle;

    //Single line with button
    private String singleButtonTitle;

    //Single line button type
    private PurchaseButtonType buttonType;

    //Single large or normal title
    public UpgradeContentItem(String title, ContentType cType) {
        super();

        // Rows made by this constructor keep a null button label and button type unless they are
        // set later.
        this.contentType = cType;
        this.commonTitle = title;
    }

    //Single line content
    public UpgradeContentItem(String title, String buttonText, PurchaseButtonType buttonType) {
        // Chaining fixes the content type to UpgradeSingleLineWithButton for every row made by
        // this constructor.
        this(title, ContentType.UpgradeSingleLineWithButton);
        this.singleButtonTitle = buttonText;
        this.buttonType = buttonType;
    }

    public String getCommonTitle() {
        return commonTitle;
    }

    public void setCommonTitle(String commonTitle) {
        this.commonTitle = commonTitle;
    }

    public String getSingleButtonTitle() {
        return singleButtonTitle;
    }

    public void setSingleButtonTitle(String singleButtonTitle) {
        this.singleButtonTitle = singleButtonTitle;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }



}
