package com.dordavia.sling.ui.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.framework.core.logging.AppLogger;

import java.util.HashMap;

/**
 * Loads typefaces from the app's assets, each file once per process.
 */
public class FontLoader {

    /**
     * Indexed by the customTypeface attribute values: regular, medium, bold.
     */
    private static final String[] TYPEFACE_ASSETS = {
            "fonts/Roboto-Regular.ttf", "fonts/Roboto-Medium.ttf", "fonts/Roboto-Bold.ttf"};

    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private FontLoader() {
    }

    /**
     * The typeface of a customTypeface attribute value; -1 or an unknown value gives null.
     */
    public static Typeface getTypeface(AssetManager assets, int typefaceIndex) {
        if (typefaceIndex < 0 || typefaceIndex >= TYPEFACE_ASSETS.length) {
            return null;
        }
        return getTypeface(assets, TYPEFACE_ASSETS[typefaceIndex]);
    }

    /**
     * The typeface in the asset file at path, or null when it can't be read.
     */
    public static synchronized Typeface getTypeface(AssetManager assets, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, path);
                typefaces.put(path, typeface);
            } catch (RuntimeException e) {
                AppLogger.log(Log.ERROR, "FontLoader", "Could not load font " + path + " : " + e.getMessage());
            }
        }
        return typeface;
    }
}
