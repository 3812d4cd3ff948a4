/*
 * Host fix for Robolectric: its AssetManager lists every file below an asset directory
 * ("rt/runtime.c") where Android lists the directory's own entries ("rt"). GameBuilder unpacks
 * the builder's assets by walking them, so the listing is cut back to the entries themselves.
 */
package com.lorlebex.ph;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class AssetDirShadow extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> own = new LinkedHashSet<>();
        for (String name : all) own.add(name.split("/", 2)[0]);
        return own.toArray(new String[0]);
    }
}
