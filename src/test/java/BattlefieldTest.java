/*
 * Runs the side rules directly on sides that RulesHarness makes. It checks each tick's income and
 * its cap of 9999, repair paid from funds tick by tick, the ten spawn lanes, which enemy unit
 * findTarget picks, and which units an area effect reaches. The unit helper spawns through
 * spawnUnit and finds the new unit by comparing the list with a copy taken before. The new unit
 * need not be last, since the list is kept in ascending y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Income and repair, the lanes units spawn on, targeting, and area effects. */
public class BattlefieldTest extends RulesHarness {

    /** Spawns a unit through the side's own spawnUnit and stands it at x. */
    static Unit unit(Battlefield side, int type, int x) {
        // The copy is needed because spawnUnit may insert the new unit anywhere in the y-ordered
        // list. The new unit is the one element missing from the copy.
        java.util.Vector before = (java.util.Vector) side.units.clone();
        side.spawnUnit(type, side);
        for (int i = 0; i < side.units.size(); i++) {
            Unit unit = (Unit) side.units.elementAt(i);
            if (!before.contains(unit)) {
                unit.x = x;
                return unit;
            }
        }
        // Reached when spawnUnit adds nothing, as it does once all ten lanes are taken.
        throw new AssertionError("no free lane");
    }

    @Test
    public void updateRepairEarnsCapsAndRepairsWhileFundsLast() throws Exception {
        CityScreen city = city();
        // With income set to 4, one tick raises funds from 100 to 108. Funds stop at 9999, so 9995
        // rises only to 9999.
        city.income = 4;
        city.funds = 100;
        city.updateRepair();
        assertEquals(108, city.funds);
        city.funds = 9995;
        city.updateRepair();
        assertEquals(9999, city.funds);

        // game is shared by every test, so the finally puts level 0 back even if the assertion
        // fails.
        game.selectedLevel = 3;
        try {
            city.updateRepair();
            assertEquals(9999, city.funds);
        } finally {
            game.selectedLevel = 0;
        }

        // With no income, each repair tick costs 2 funds and adds up to 2 charge. From chargeMax -
        // 3, the first tick reaches chargeMax - 1 and funds go 10 to 8. The second tick reaches
        // chargeMax, costs 2 more and clears repairing.
        city.income = 0;
        city.funds = 10;
        city.charge = city.chargeMax - 3;
        city.repairing = true;
        city.updateRepair();
        assertEquals(8, city.funds);
        assertEquals(city.chargeMax - 1, city.charge);
        assertTrue(city.repairing);
        city.updateRepair();
        assertEquals(6, city.funds);
        assertEquals(city.chargeMax, city.charge);
        assertFalse(city.repairing);

        // One fund is less than a tick's cost of 2, so repair stops with funds and charge
        // unchanged.
        city.funds = 1;
        city.charge = 100;
        city.repairing = true;
        city.updateRepair();
        assertFalse(city.repairing);
        assertEquals(1, city.funds);
        assertEquals(100, city.charge);
    }

    @Test
    public void spawnUnitFillsTenLanesInAscendingOrder() throws Exception {
        // Eleven spawns fill ten lanes and the eleventh adds nothing. In ascending y the lanes run
        // 50 to 140 in steps of 10, all at the player's x of 46.
        CityScreen city = city();
        for (int i = 0; i < 11; i++) {
            city.spawnUnit(0, city);
        }
        assertEquals(10, city.units.size());
        for (int i = 0; i < 10; i++) {
            Unit unit = (Unit) city.units.elementAt(i);
            assertEquals(50 + i * 10, unit.y);
            assertEquals(46, unit.x);
        }

        // A computer unit of type 3 starts at x 256 and sets hasGeneral.
        Level level = level();
        level.spawnUnit(3, level);
        assertEquals(256, ((Unit) level.units.elementAt(0)).x);
        assertTrue(level.hasGeneral);
    }

    @Test
    public void findTargetTakesTheFrontmostLivingUnitThenTheWeakest() throws Exception {
        CityScreen city = city();
        Level level = level();
        // With no units, findTarget returns null.
        assertNull(city.findTarget(level));
        // lanes go 100, 90, 110, 80, and the list is kept in ascending y, so the first unit
        // listed stands at 80 with full health and the weakest comes after it
        unit(level, 0, 100);
        Unit weakest = unit(level, 0, 80);
        weakest.health = 5;
        // For the computer's units the front is the lowest x. The dead unit at 60 is skipped. Of
        // the two units at 80, the one with 5 health wins.
        unit(level, 0, 60).die();
        unit(level, 0, 80);
        assertSame(weakest, city.findTarget(level));

        // For the player's units the front is the highest x. The unit at 70 is dead, so the one at
        // 50 is chosen.
        unit(city, 0, 30);
        Unit front = unit(city, 0, 50);
        unit(city, 0, 70).die();
        assertSame(front, level.findTarget(city));
    }

    @Test
    public void applyEffectReachesItsRangeOnEachSideButNoCatapult() throws Exception {
        CityScreen city = city();
        // script[type * 7] holds a type's full health, as the catapult check below relies on.
        int full = city.script[0];
        Unit behind = unit(city, 0, 50);
        Unit inRange = unit(city, 0, 60);
        Unit catapult = unit(city, 4, 60);
        Unit beyond = unit(city, 0, 80);
        // On the player's side the area runs forward from 55 by 10. So 60 is hit while 50 and 80
        // are not, and the catapult (type 4) at 60 is left at full health.
        city.applyEffect(-5, 55, 10);
        assertEquals(full - 5, inRange.health);
        assertEquals(full, behind.health);
        assertEquals(full, beyond.health);
        assertEquals(city.script[4 * 7], catapult.health);
        // A heal over the whole field raises health only back to full, not past it.
        city.applyEffect(100, 0, 1000);
        assertEquals(full, inRange.health);

        Level level = level();
        Unit left = unit(level, 0, 40);
        Unit hit = unit(level, 0, 50);
        Unit right = unit(level, 0, 60);
        // On the computer's side the area runs back from 55. So 50 is hit while 40 and 60 are not.
        level.applyEffect(-5, 55, 10);
        assertEquals(full - 5, hit.health);
        assertEquals(full, left.health);
        assertEquals(full, right.health);
    }
}
