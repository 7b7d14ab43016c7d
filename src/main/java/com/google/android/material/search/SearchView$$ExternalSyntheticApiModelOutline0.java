/*
 * Static helpers, each wrapping one platform call: a no-op, a ClassValue lookup and a new
 * ResourcesLoader.
 */
package com.google.android.material.search;

import android.content.res.loader.ResourcesLoader;

public final class SearchView$$ExternalSyntheticApiModelOutline0 {
    public static void noop() {
    }

    public static Object getCachedValue(ClassValue classValue, Class cls) {
        // The value is computed once per class, then cached.
        return classValue.get(cls);
    }

    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }
}
