/*
 * Overrides getLink, so the WEB_LINK extra is ignored and this fixed page always loads.
 */
package com.gardemex.activity;

import com.gardemex.common.GardeMexConstants;

/**
 * Shows the support page.
 */
public class SupportActivity extends WebViewActivity {

    @Override
    protected String getLink() {
        return GardeMexConstants.SUPPORT_LINK;
    }
}
