/*
 * Sets up resources from the app's own package name and ignores the uiPackage argument.
 */
package com.galrovex.nrg.skins;

import android.content.Context;

public final class DefaultSkin extends SkinController {

    @Override
    public void initWithUiPackage(Context context, String uiPackage) {
        String apiPackage = context.getPackageName();
        setupResources(context, apiPackage);
    }

}
