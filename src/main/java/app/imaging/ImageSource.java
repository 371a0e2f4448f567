package app.imaging;

/**
 * A source of image layer stacks.
 */
public interface ImageSource
{
    public void open();

    public void close();

    public Grid[] getImages();

    public Grid[] loadImages(String name);
}
