/*
 * Two steps run in name order on one shared game: the first ends on the menu with no city screen,
 * and the second starts a level from there. Each step rigs a battle by setting a side's charge to
 * 1 and placing a single unit. Step 1 spawns a unit of the city's own and sets it at x 300 against
 * the computer. Step 2 has the level's unit attack the city from x 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A fallen castle ends the game; a win is stored, and a loss offers the paid revive. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest extends GameHarness {

    @After
    public void unpaid() {
        // Resets the static flag so every later test starts with payments failing.
        PaymentSender.paid = false;
    }

    @Test
    public void step1TheComputersFallenCastleIsAStoredWin() throws Exception {
        toPlay();
        // The setup holds the game's lock so the level is cleared and the unit placed in one block
        // under that lock.
        synchronized (game) {
            game.level.clearUnits();
            game.level.charge = 1;
            game.cityScreen.spawnUnit(0, game.cityScreen);
            ((Unit) game.cityScreen.units.elementAt(0)).x = 300;
        }
        waitFor("the result", () -> game.screenState == 10);
        assertFalse(game.gameLost);
        // The win counts as stored only once the settings code reads "100".
        waitFor("the stored win", () -> GameMIDlet.instance.settings.getCode().equals("100"));
        press(-7);
        assertEquals(2, game.screenState);
        assertNull(game.cityScreen);
    }

    @Test
    public void step2ALossRevivesOnlyWhenPaid() throws Exception {
        press(53);
        startLevel(0);
        CityScreen city = game.cityScreen;
        Level level = game.level;
        Unit attacker;
        synchronized (game) {
            city.charge = 1;
            level.spawnUnit(0, level);
            attacker = (Unit) level.units.elementAt(0);
            attacker.x = 5;
        }
        waitFor("the result", () -> game.screenState == 10);
        assertTrue(game.gameLost);
        int units = level.units.size();

        // Unpaid, the revive leaves everything as it was: still on the result screen, city charge
        // at or below zero, and the attacker still in place.
        press(53);
        waitFor("the payment", () -> game.sendFinished);
        assertEquals(10, game.screenState);
        assertTrue(city.charge <= 0);
        assertEquals(units, level.units.size());
        assertTrue(level.units.contains(attacker));

        // Paid, the revive restores full charge, removes the attacker and leaves the city with no
        // units.
        PaymentSender.paid = true;
        press(53);
        waitFor("the revive", () -> game.screenState == 9);
        assertEquals(city.chargeMax, city.charge);
        assertFalse(level.units.contains(attacker));
        assertEquals(0, city.units.size());
    }
}
