/*
 * Walks the first run through the demo. Key 53 from the menu sets demoMode, and the demo's loading
 * gives each side five upper slots. Each demo step (sceneState) moves on only at the key or event
 * it teaches, and other keys leave it in place. Key 55 leaves for level select and clears
 * demoMode. Step2 starts from there, chooses the second level, and checks that its loading sets
 * the computer's funds and Unit.frameDelay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first game is the demo; after it, a chosen level starts with its story and loading. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest extends GameHarness {

    @Test
    public void step1DemoStepsAdvanceOnTheKeysTheyTeach() throws Exception {
        toMenu();
        press(53);
        assertTrue(game.demoMode);
        press(53);
        waitFor("the demo's loading", () -> game.assetsLoaded);
        assertEquals(5, game.cityScreen.slotsPrimary.size());
        assertEquals(5, game.level.slotsPrimary.size());
        press(53);
        assertEquals(15, game.screenState);

        // The barracks is cell 0. Starting it moves sceneState to 1, and its completion moves it
        // to 2.
        press(-2);
        assertEquals(0, game.cellIndex);
        press(53);
        assertEquals(1, game.sceneState);
        assertEquals(2, find(game.cityScreen.slotsPrimary, 0).state);
        waitFor("the barracks", () -> game.sceneState == 2);
        press(53);
        assertEquals(3, game.sceneState);
        waitFor("the office's unlocking", () -> find(game.cityScreen.slotsPrimary, 2).state == 1);
        select(-2, 2);
        press(53);
        assertEquals(4, game.sceneState);
        press(-4, 53);
        assertEquals(5, game.sceneState);
        // Key 49 is not the key step 5 teaches, so sceneState stays 5 until 51 is pressed.
        press(49);
        assertEquals(5, game.sceneState);
        press(51);
        assertEquals(6, game.sceneState);
        press(49);
        assertEquals(7, game.sceneState);
        press(53);
        assertEquals(8, game.sceneState);

        // From step 8, key 55 goes to level select (screen 3) and ends demo mode.
        press(55);
        assertEquals(3, game.screenState);
        assertFalse(game.demoMode);
    }

    @Test
    public void step2StoryThenLoadingSetTheChosenDifficulty() throws Exception {
        press(-2, 53);
        assertEquals(4, game.screenState);
        assertEquals(1, game.selectedLevel);
        assertNotNull(game.storyLines);
        // Key -6 moves on from the story to loading. Level 1 then gives the computer 500 funds and
        // sets frameDelay to 6.
        press(-6);
        waitFor("loading", () -> game.assetsLoaded);
        assertEquals(5, game.screenState);
        assertEquals(500, game.level.funds);
        assertEquals(6, Unit.frameDelay);
        press(53);
        assertEquals(9, game.screenState);
    }
}
