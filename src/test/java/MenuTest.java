/*
 * Steps through the screens outside play on one game, in name order, each step starting where the
 * last one ended. The screens are splash 0, face 1, menu 2, level select 3, sound 13 and help 14.
 * It checks that the five-item menu cursor wraps both ways and that level select lists a fourth
 * entry only once all three levels are won. It also checks that sound is stored on confirm and
 * dropped on back, that help's six pages stop at both ends, and that the last menu item ends the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The screens around play: start, main menu, level select, sound, help and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

    @Test
    public void step1SplashGivesWayToFaceThenMenu() throws Exception {
        assertEquals(0, game.screenState);
        press(53);
        assertEquals(1, game.screenState);
        press(53);
        assertEquals(2, game.screenState);
    }

    @Test
    public void step2MenuCursorWrapsOverFiveItems() throws Exception {
        assertEquals(0, game.menuIndex);
        // Key -1 moves back and wraps from 0 to 4. Key -2 moves forward and wraps from 4 to 0.
        press(-1);
        assertEquals(4, game.menuIndex);
        press(-2);
        assertEquals(0, game.menuIndex);
        press(-2, -2, -2);
        assertEquals(3, game.menuIndex);
        press(-1, -1, -1);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void step3LevelSelectListsThreeUntilAllAreWon() throws Exception {
        press(53);
        assertEquals(3, game.screenState);
        assertEquals(3, game.levelCount);
        press(-1);
        assertEquals(2, game.levelCursor);
        press(-2);
        assertEquals(0, game.levelCursor);
        press(-7);
        assertEquals(2, game.screenState);

        // With levels 0 and 2 won the list stays at three. After leaving and reopening with level
        // 1 won too, it shows four.
        GameMIDlet.instance.settings.markUnlocked(0);
        GameMIDlet.instance.settings.markUnlocked(2);
        press(53);
        assertEquals(3, game.levelCount);
        press(-7);
        GameMIDlet.instance.settings.markUnlocked(1);
        press(53);
        assertEquals(4, game.levelCount);
        press(-1);
        assertEquals(3, game.levelCursor);
        press(-7);
    }

    @Test
    public void step4SoundIsStoredOnConfirmAndDiscardedOnBack() throws Exception {
        assertTrue(GameMIDlet.soundEnabled);
        // Three steps forward reach the sound item. Key -3 changes the choice, but -7 backs out
        // and sound stays on.
        press(-2, -2, -2, 53);
        assertEquals(13, game.screenState);
        press(-3);
        press(-7);
        assertEquals(2, game.screenState);
        assertTrue(GameMIDlet.soundEnabled);

        // Key -4 changes the choice and -5 confirms, which turns sound off and stores it, as a
        // fresh GameSettings reads back.
        press(53, -4, -4, -4);
        press(-5);
        assertEquals(2, game.screenState);
        assertFalse(GameMIDlet.soundEnabled);
        GameSettings reread = new GameSettings();
        reread.load();
        assertFalse(reread.isSoundOn());
    }

    @Test
    public void step5HelpHasSixPagesBetweenStops() throws Exception {
        press(-1, 53);
        assertEquals(14, game.screenState);
        assertEquals(0, game.helpPage);
        press(-1);
        assertEquals(0, game.helpPage);
        // Seven presses forward stop at the last page, 5.
        press(-2, -2, -2, -2, -2, -2, -2);
        assertEquals(5, game.helpPage);
        press(-1);
        assertEquals(4, game.helpPage);
        press(-5);
        assertEquals(2, game.screenState);
    }

    @Test
    public void step6ExitEndsTheRunLoopAndTheMidlet() throws Exception {
        press(-2, -2);
        assertEquals(4, game.menuIndex);
        // Only the press is sent, without the release and event-thread wait that press adds. The
        // check is that the MIDlet's context goes away.
        display().keyPressed(53);
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(GameMIDlet.instance) == null);
        assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
    }
}
