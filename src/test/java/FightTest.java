/*
 * Plays level 0 by keys. It builds the barracks, trains two soldiers from id 27, sends the first
 * forward with key 35 and back with key 42. It then places a computer unit 30 past the player's
 * base and waits until the player's side kills it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Training units by keys, sending them forward and back, and a fight between the sides. */
public class FightTest extends GameHarness {

    @Test
    public void trainedUnitsAdvanceRetreatAndFight() throws Exception {
        toPlay();
        CityScreen city = game.cityScreen;
        build(0);

        press(-4);
        assertEquals(27, selected().buildingId);
        press(53);
        // The soldier slot returns to state 1 once its unit exists, and a second press trains the
        // next one.
        waitFor("a soldier", () -> city.units.size() == 1 && selected().state == 1);
        press(53);
        waitFor("a second soldier", () -> city.units.size() == 2);
        Unit first = (Unit) city.units.elementAt(0);
        Unit second = (Unit) city.units.elementAt(1);
        // the first took lane 100, the second lane 90; the list is kept in ascending y
        assertEquals(90, first.y);
        assertEquals(100, second.y);

        int start = first.x;
        press(35);
        assertEquals(1, first.state);
        assertTrue(first.walking);
        // Advancing sets state 1 and walking. Retreating sets state 2 and clears walking, and the
        // unit ends at baseX[0] in state 0.
        waitFor("the advance", () -> first.x > start + 5);
        press(42);
        assertEquals(2, first.state);
        assertFalse(first.walking);
        waitFor("the return", () -> first.x == Battlefield.baseX[0] && first.state == 0);

        // A one-element array, since the lambda below may only capture effectively final locals.
        Unit[] enemy = new Unit[1];
        synchronized (game) {
            game.level.spawnUnit(0, game.level);
            for (int i = 0; i < game.level.units.size(); i++) {
                Unit u = (Unit) game.level.units.elementAt(i);
                // The unit with the highest x is taken as the one just spawned.
                if (enemy[0] == null || u.x > enemy[0].x) {
                    enemy[0] = u;
                }
            }
            enemy[0].x = Battlefield.baseX[0] + 30;
        }
        int health = enemy[0].health;
        waitFor("the enemy's death", () -> !game.level.units.contains(enemy[0]));
        assertTrue(enemy[0].health < health);
        assertTrue(enemy[0].dead);
    }
}
