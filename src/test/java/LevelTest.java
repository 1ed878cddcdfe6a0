/*
 * Drives Level.takeTurn on a fresh computer side, with strategy, funds and counts set by hand, to
 * check each stage. Stage 0 builds the barracks, trains under the cap and attacks at three units,
 * and stage 1 waits for four. Stage 2 attacks each turn and trains each of units 27 to 29 by
 * chance as funds allow. A damaged castle is repaired once the office flag is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The computer's strategy, stage by stage. */
public class LevelTest extends RulesHarness {

    /**
     * The first turn of an empty side starts the barracks. finish completes it so later turns can
     * train.
     */
    static Level withBarracks() {
        Level level = level();
        level.takeTurn();
        Building barracks = find(level.slotsPrimary, 0);
        assertEquals(2, barracks.state);
        finish(level, barracks);
        return level;
    }

    static void assertAdvancing(Level level, boolean advancing) {
        for (int i = 0; i < level.units.size(); i++) {
            assertEquals(advancing, ((Unit) level.units.elementAt(i)).state == 1);
        }
    }

    @Test
    public void firstStageBuildsTheBarracksTrainsUnderTheCapThenAttacksAtThree() throws Exception {
        Level level = withBarracks();
        assertEquals(4, level.unitCap);
        level.funds = 9999;
        level.takeTurn();
        assertEquals(2, find(level.slotsSecondary, 27).state);
        assertEquals(1, level.unitCount);

        // With three units on the field, the next turn sends them all forward and resets
        // spawnCount.
        for (int i = 0; i < 3; i++) {
            level.spawnUnit(0, level);
        }
        level.takeTurn();
        assertAdvancing(level, true);
        assertEquals(0, level.spawnCount);
    }

    @Test
    public void laterStagesAttackAtFourThenEveryTime() throws Exception {
        Level level = withBarracks();
        level.funds = 0;
        level.strategy = 1;
        // In stage 1 three units are not enough, but four are.
        for (int i = 0; i < 3; i++) {
            level.spawnUnit(0, level);
        }
        level.takeTurn();
        assertAdvancing(level, false);
        level.spawnUnit(0, level);
        level.takeTurn();
        assertAdvancing(level, true);

        level.strategy = 2;
        // In stage 2 the newly spawned unit is sent forward with the rest, and spawnCount is
        // reset.
        level.broadcastEvent(0);
        level.spawnUnit(0, level);
        level.takeTurn();
        assertAdvancing(level, true);
        assertEquals(0, level.spawnCount);
    }

    @Test
    public void theThirdStageTrainsEachUnitTheFundsAllowByItsChance() throws Exception {
        Level level = withBarracks();
        level.strategy = 2;
        int[] started = new int[3];
        // The choice is random, so 200 fresh turns are run, each with new slots for 27 to 29, 75
        // funds and no units. Each type must be started at least once.
        for (int i = 0; i < 200; i++) {
            level.slotsSecondary.removeAllElements();
            for (int id = 27; id < 30; id++) {
                level.slotsSecondary.addElement(new Building(id, level));
            }
            level.funds = 75;
            level.unitCount = 0;
            level.takeTurn();
            for (int k = 0; k < 3; k++) {
                if (((Building) level.slotsSecondary.elementAt(k)).state == 2) {
                    started[k]++;
                }
            }
        }
        for (int k = 0; k < 3; k++) {
            assertTrue("unit " + (27 + k) + " never trained", started[k] > 0);
        }
    }

    @Test
    public void aDamagedCastleIsRepairedOnceTheOfficeStands() throws Exception {
        Level level = withBarracks();
        level.funds = 0;
        level.charge = level.chargeMax - 10;
        // Flag 2 marks the office. With no funds, the turn still starts repair of a castle 10
        // below chargeMax.
        level.flags[2] = true;
        level.takeTurn();
        assertTrue(level.repairing);
    }
}
