package unnamed;

import app.Assert;
import app.imaging.ImageConverter;

public class ChannelOps {
    /**
     * Copy channels in src to channels in dest
     * @param src
     * @param dest
     * @param level
     */
    public static void copyChannels (
            ImagePyramid[] src,
            ImagePyramid[] dest,
            int level)
    {
        int nch = src.length;
        Assert.check( dest.length == nch );
        for( int ich = 0; ich < nch; ich++ ) {
            copyChannel( src[ ich ], dest[ ich ], level );
        }
    }

    /**
     * Copy one level of src to the same level of dst
     * @param src
     * @param dst
     * @param height
     */
    public static void copyChannel (
            ImagePyramid src,
            ImagePyramid dst,
            int height)
    {
        ImageConverter.copyPlane( src.getLevel( height ), dst.getLevel( height ) );
    }
}
