/*
 * Lets the game thread play level 0 on its own. It waits for the computer's barracks and for a
 * computer unit advancing past x 250. Then it gives the player ample funds, builds six buildings
 * by keys, and waits until a computer unit is below its full health, script[type * 7].
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

/** The computer's side plays by itself, and a finished turret fires at it. */
public class ComputerTest extends GameHarness {

    /**
     * Scans while holding the game's monitor, the lock the tests take around lists the game thread
     * changes.
     */
    static boolean any(Battlefield side, Predicate<Unit> test) {
        synchronized (game) {
            for (int i = 0; i < side.units.size(); i++) {
                if (test.test((Unit) side.units.elementAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void computerBuildsTrainsAttacksAndATurretFiresAtIt() throws Exception {
        toPlay();
        Level level = game.level;
        CityScreen city = game.cityScreen;
        waitFor("the computer's barracks", () -> level.flags[0]);
        waitFor("the computer's attack", () -> any(level, u -> u.state == 1 && u.x < 250));

        synchronized (game) {
            city.funds = 9999;
        }
        // Building ids 0, 2, 3, 11, 12 and 20 in this order leaves turret 0 placed and towerArmed
        // set.
        for (int id : new int[] {0, 2, 3, 11, 12, 20}) {
            build(id);
        }
        assertNotNull(city.turrets[0]);
        assertTrue(city.towerArmed);
        waitFor("a turret's hit", () -> any(level, u -> u.health < level.script[u.type * 7]));
    }
}
