/*
 * Shadows AssetManager only to change the resource-name lookup. Names without "@" pass through
 * unchanged, and ptr, type and package are handed on as given.
 */
package de.telnedor.besorger;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Looks up resource names written as "@type/name" as a device does; Robolectric's own lookup
 * finds them only without the "@".
 */
@Implements(AssetManager.class)
public class DeviceAssetManager extends ShadowArscAssetManager14 {

	@Implementation
	protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
		return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name,
				defType, defPackage);
	}
}
