/*
 * Stand-in for com.sun.image.codec.jpeg (gone from the JDK): the encoding quality that
 * JPEGImageEncoder hands to javax.imageio.
 */
package com.sun.image.codec.jpeg;

/**
 * A class holding just the quality here, where the JDK's JPEGEncodeParam was an interface that
 * also carried tables, density and markers.
 */
public class JPEGEncodeParam {

    private float quality = 0.75f;

    /**
     * quality runs from 0 to 1; javax.imageio chooses its own tables, so forceBaseline has no
     * further effect.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }

    public float getQuality() {
        return quality;
    }
}
