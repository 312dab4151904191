/*
 * Hard-codes the identity and build settings that the ZenvelixApplication base class asks
 * subclasses for.
 */
package com.norvazo.app;

import com.zenvelix.common.ZenvelixApplication;

public class NorvaZoApplication extends ZenvelixApplication {

    @Override
    public boolean isDebug() {
        // Returns a constant, so debug stays off for every build.
        return false;
    }

    @Override
    public String getApplicationId() {
        return "com.eden.norvazo";
    }

    @Override
    public String getBuildType() {
        return "pro";
    }
}
