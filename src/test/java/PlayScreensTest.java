/*
 * Plays level 0 and checks the map scroll and the pause screen. Holding 51 or 49 moves the map
 * along one diagonal, with mapOffsetY equal to 173 * mapOffsetX / 100. The offsets are kept
 * between (0, 0) and (-156, -269). Showing another displayable opens the shop (screen 11). From
 * there, -7 to the menu and 53 on item 1 resume the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scrolling the map, pausing into the shop, and continuing the same game from the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayScreensTest extends GameHarness {

    @Test
    public void step1HoldingOneOrThreeScrollsAlongTheDiagonalWithinBounds() throws Exception {
        toPlay();
        // The map scrolls only while the key is held. At the edge, -156 * 173 / 100 truncates to
        // -269.
        hold(51);
        waitFor("the lower right edge", () -> game.mapOffsetX == -156);
        settle();
        // a frame sets mapOffsetX before it clamps it and sets mapOffsetY: read them between frames
        release(51);
        nextFrame();
        assertEquals(-156, game.mapOffsetX);
        assertEquals(-269, game.mapOffsetY);

        hold(49);
        waitFor("a step back", () -> game.mapOffsetX > -100);
        release(49);
        nextFrame();
        int x = game.mapOffsetX;
        // The diagonal holds between frames. For example, x = -100 gives y = -173.
        assertEquals(173 * x / 100, game.mapOffsetY);
        settle();
        // Once the key is released the map stays put.
        assertEquals(x, game.mapOffsetX);

        hold(49);
        waitFor("the upper left edge", () -> game.mapOffsetX == 0);
        settle();
        release(49);
        nextFrame();
        assertEquals(0, game.mapOffsetX);
        assertEquals(0, game.mapOffsetY);
    }

    @Test
    public void step2HidingThePlayOpensTheShopAndContinueResumesIt() throws Exception {
        CityScreen city = game.cityScreen;
        // Making a Form current hides the canvas, which moves the game to the shop screen.
        onEventThread(() -> Display.getDisplay(GameMIDlet.instance).setCurrent(new Form("")));
        waitFor("the shop", () -> game.screenState == 11);
        onEventThread(() -> Display.getDisplay(GameMIDlet.instance).setCurrent(game));
        waitFor("the canvas", () -> game.isShown());

        press(-7);
        assertEquals(2, game.screenState);
        assertEquals(1, game.menuIndex);
        press(53);
        assertEquals(9, game.screenState);
        // Continuing keeps the same CityScreen rather than making a new one.
        assertSame(city, game.cityScreen);
    }
}
