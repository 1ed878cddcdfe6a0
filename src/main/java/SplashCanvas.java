/*
 * Draws an animated splash screen: a logo, up to three pieces that appear one after another, a
 * title string and a small spinner sliding to the right. setup must run first, choosing the image
 * set by background color and the coordinates by layout size (176x220 or 128x128). After that
 * advanceAnimation and drawSplash are called per frame, and releaseImages drops most images once
 * the splash ends. The class is abstract and leaves Canvas painting to subclasses.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SplashCanvas extends Canvas{

	Image logoImage;

	Image[] pieceImages;

	Image titleImage;

	Image spinnerImage;

	int titleX;

	int titleY;

	int logoX;

	int logoY;

	int[] pieceY;

	int[] pieceX;

	int spinnerX;

	int spinnerY;

	int spinnerTargetX;

	int backgroundColor;

	boolean largeLayout;

	int canvasWidth;

	int canvasHeight;

	int pieceCount;

	int tick;

    /**
     * A bgColor of 0 selects the w-prefixed spinner and title images, any other value the
     * alternate set; the same value becomes the fill color.
     */
    public final void setup(boolean isLarge, int bgColor)
	{
		largeLayout = isLarge;
		pieceImages = new Image[3];
		pieceY = new int[3];
		pieceX = new int[3];
		if (bgColor == 0)
		{
			spinnerImage = loadImage("/wstart.png");
			titleImage = loadImage("/wlogoString.png");
		}
		else
		{
			spinnerImage = loadImage("/ystart.png");
			titleImage = loadImage("/blogoString.png");
		}
		pieceCount = 0;
		backgroundColor = bgColor;
		// The large layout uses 176x220 coordinates and 60-prefixed images, the small one 128x128
		// and 40-prefixed images.
		if (largeLayout)
		{
			logoX = 49;
			logoY = 73;
			pieceX[0] = 88;
			pieceY[0] = 135;
			pieceX[1] = 113;
			pieceY[1] = 133;
			pieceX[2] = 135;
			pieceY[2] = 133;
			titleX = 26;
			titleY = 144;
			canvasWidth = 176;
			canvasHeight = 220;
			spinnerX = 15;
			spinnerY = 140;
			spinnerTargetX = 70;
			pieceImages[0] = loadImage("/60r.png");
			pieceImages[1] = loadImage("/60w.png");
			pieceImages[2] = loadImage("/60y.png");
			logoImage = loadImage("/60Logo.png");
		}
		else
		{
			logoX = 30;
			logoY = 15;
			pieceX[0] = 40;
			pieceY[0] = 86;
			pieceX[1] = 61;
			pieceY[1] = 85;
			pieceX[2] = 81;
			pieceY[2] = 84;
			titleX = 19;
			titleY = 66;
			canvasWidth = 128;
			canvasHeight = 128;
			spinnerX = 3;
			spinnerY = 61;
			spinnerTargetX = 62;
			pieceImages[0] = loadImage("/40r.png");
			pieceImages[1] = loadImage("/40w.png");
			pieceImages[2] = loadImage("/40y.png");
			logoImage = loadImage("/40Logo.png");
		}
	}

    /**
     * Clears the whole canvas with the background color on every call; the clip is left at the
     * spinner's 19x19 box when this returns.
     */
    public final void drawSplash(Graphics g)
	{
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.drawImage(logoImage, logoX, logoY, 20);
		// Draws the first pieceCount pieces; the cases differ only in drawing order.
		switch (pieceCount)
		{
			case 0:
			{
				break;
			}
			case 1:
			{
				g.drawImage(pieceImages[pieceCount - 1], pieceX[pieceCount - 1], pieceY[pieceCount - 1], 20);
				break;
			}
			case 2:
			{
				g.drawImage(pieceImages[pieceCount - 1], pieceX[pieceCount - 1], pieceY[pieceCount - 1], 20);
				g.drawImage(pieceImages[pieceCount - 2], pieceX[pieceCount - 2], pieceY[pieceCount - 2], 20);
				break;
			}
			case 3:
			{
				g.drawImage(pieceImages[pieceCount - 3], pieceX[pieceCount - 3], pieceY[pieceCount - 3], 20);
				g.drawImage(pieceImages[pieceCount - 2], pieceX[pieceCount - 2], pieceY[pieceCount - 2], 20);
				g.drawImage(pieceImages[pieceCount - 1], pieceX[pieceCount - 1], pieceY[pieceCount - 1], 20);
				break;
			}
			default:
			{
				break;
			}
		}
		g.drawImage(titleImage, titleX, titleY, 20);
		g.setClip(spinnerX, spinnerY, 19, 19);
		g.drawImage(spinnerImage, spinnerX, spinnerY, 20);
	}

    /**
     * The spinner moves 8 px per call until it reaches or passes its target: the large layout goes
     * 15, 23 up to 71 in 7 steps. A piece appears on ticks 8, 16 and 24, after which pieceCount
     * stays at 3.
     */
    public final void advanceAnimation()
	{
		if (spinnerX < spinnerTargetX)
		{
			spinnerX += 8;
		}
		tick++;
		if (tick % 8 == 0 && pieceCount < 3)
		{
			pieceCount++;
		}
	}
	/**
	 * Prints the path and returns null when the image cannot be read.
	 */
	private static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException err)
		{
			err.printStackTrace();
			System.out.println(path + "no pic");
			return null;
		}
	}

    /**
     * logoImage and the coordinates are kept; only the piece, title and spinner images are
     * dropped.
     */
    public final void releaseImages()
	{
		pieceImages = null;
		titleImage = null;
		spinnerImage = null;
        System.gc();
	}
}
