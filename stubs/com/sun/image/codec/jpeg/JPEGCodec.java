/*
 * Stand-in for com.sun.image.codec.jpeg, which is gone from the JDK: only the members
 * ComponentFactory.saveImage calls, handing on to javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    /**
     * Only this factory exists here; the JDK's JPEGCodec also made decoders and default
     * parameters.
     */
    public static JPEGImageEncoder createJPEGEncoder(OutputStream output) {
        return new JPEGImageEncoder(output);
    }
}
