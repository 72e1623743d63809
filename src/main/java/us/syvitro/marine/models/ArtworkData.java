/*
 * Holds one BlurLoader result in a public field.
 */
package us.syvitro.marine.models;

import android.graphics.drawable.TransitionDrawable;

/**
 * A blurred background: a crossfade from the picture shown before to the new one.
 */
public class ArtworkData {
    public TransitionDrawable drawable;
}
