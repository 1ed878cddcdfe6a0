/*
 * Checks that recolouring a loaded sprite sheet replaces only pixels of the given RGB, keeps each
 * pixel's alpha, and leaves images already taken with toImage unchanged.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RecolorableImageTest extends GameHarness {

    /**
     * Reads only the top-left pixel as packed ARGB, using a one-pixel buffer with scan length 1.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void recolorSwapsOnlyTheMatchingColourKeepsAlphaAndLeavesEarlierImages() throws Exception {
        RecolorableImage sheet = RecolorableImage.create("army000.png");
        Image before = sheet.toImage();
        // 0x123456 matches nothing, so the first pixel stays 0xffcc1e06.
        sheet.recolor(0x123456, 0xff);
        assertEquals(0xffcc1e06, pixel(sheet.toImage()));
        sheet.recolor(0xCC1E06, 0xff);
        assertEquals(0xff0000ff, pixel(sheet.toImage()));
        assertEquals(0xffcc1e06, pixel(before));

        RecolorableImage translucent = RecolorableImage.create("selectFrame.png");
        int alpha = pixel(translucent.toImage()) & 0xff000000;
        // Masking off alpha passes the pixel's exact RGB, so it matches; the result keeps the old
        // alpha with RGB 0x0000ff.
        translucent.recolor(pixel(translucent.toImage()) & 0xffffff, 0xff);
        assertEquals(alpha | 0xff, pixel(translucent.toImage()));
    }
}
