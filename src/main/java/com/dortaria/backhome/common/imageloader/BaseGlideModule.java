/*
 * Registers the app's Glide module and turns off parsing of manifest-declared Glide modules.
 */
package com.dortaria.backhome.common.imageloader;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class BaseGlideModule extends AppGlideModule {


    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

}
