import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The pixels of a PNG resource, which can be recoloured and turned into fresh images.
 */
public final class RecolorableImage
{
	private int width;
	private int height;
	private int[] pixels;
	
	public static RecolorableImage create(String name) throws IOException
	{
		Image source = Image.createImage("/" + name);
		RecolorableImage image = new RecolorableImage();
		image.width = source.getWidth();
		image.height = source.getHeight();
		image.pixels = new int[image.width * image.height];
		source.getRGB(image.pixels, 0, image.width, 0, 0, image.width, image.height);
		return image;
	}
	
	public final Image toImage()
	{
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	/**
	 * Turns every pixel whose RGB is from into to, keeping its alpha.
	 */
	public final void recolor(int from, int to)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			if ((pixels[i] & 0xffffff) == from)
			{
				pixels[i] = (pixels[i] & 0xff000000) | to;
			}
		}
	}
}
