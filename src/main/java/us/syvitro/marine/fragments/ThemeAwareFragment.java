/*
 * Declares the two recolour hooks that each subclass implements for its own views.
 */
package us.syvitro.marine.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment that recolours itself when the theme or accent colour changes.
 */
public abstract class ThemeAwareFragment extends Fragment {

    public abstract void refreshThemeColor();

    public abstract void setAccentColor(int color);
}
