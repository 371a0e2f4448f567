// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam (removed from the JDK): holds the JPEG quality (0..1).
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
    float quality = 0.75f;

    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
