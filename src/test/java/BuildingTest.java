/*
 * Calls tryStartBuild and tick on sides from RulesHarness and checks the codes tryStartBuild
 * returns. The codes are 0 for a slot that can't start, 4 when funds fall short, 6 when started, 2
 * while building and 3 when complete. Code 5 means the unit cap is reached, and 7 and 8 come from
 * ids 30 and 33 once hasGeneral or hasMarshal is set. Refused starts leave funds and unitCount
 * alone, while a started unit charges its price and raises unitCount by one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Building's refusals, its charge, and the unlocking that tick does. */
public class BuildingTest extends RulesHarness {

    @Test
    public void tryStartBuildRefusesWithoutCharging() throws Exception {
        CityScreen city = city();
        Building barracks = find(city.slotsPrimary, 0);
        assertEquals(0, find(city.slotsPrimary, 1).tryStartBuild());
        city.funds = price(barracks) - 1;
        assertEquals(4, barracks.tryStartBuild());
        assertEquals(price(barracks) - 1, city.funds);

        city.funds = 9999;
        assertEquals(6, barracks.tryStartBuild());
        assertEquals(9999 - price(barracks), city.funds);
        assertEquals(2, barracks.tryStartBuild());
        // finish completes the barracks, so the next call reports it done.
        finish(city, barracks);
        assertEquals(3, barracks.tryStartBuild());

        city.funds = 9999;
        Building soldier = find(city.slotsSecondary, 27);
        city.unitCount = city.unitCap;
        assertEquals(5, soldier.tryStartBuild());
        city.unitCount = 0;
        city.hasGeneral = true;
        assertEquals(7, new Building(30, city).tryStartBuild());
        city.hasMarshal = true;
        assertEquals(8, new Building(33, city).tryStartBuild());
        assertEquals(9999, city.funds);
        assertEquals(0, city.unitCount);

        assertEquals(6, soldier.tryStartBuild());
        assertEquals(1, city.unitCount);
        assertEquals(9999 - price(soldier), city.funds);
    }

    @Test
    public void theDeathLevelBuildsFree() throws Exception {
        CityScreen city = city();
        city.funds = 0;
        // On level 3 a start succeeds with no funds and charges nothing. The finally restores
        // level 0 on the shared game.
        game.selectedLevel = 3;
        try {
            assertEquals(6, find(city.slotsPrimary, 0).tryStartBuild());
        } finally {
            game.selectedLevel = 0;
        }
        assertEquals(0, city.funds);
    }

    @Test
    public void tickUnlocksOnceEveryPrerequisiteIsComplete() throws Exception {
        CityScreen city = city();
        Building office = find(city.slotsPrimary, 2);
        // updateSlots ticks each slot. The office (id 2) unlocks only once flag 0, the barracks,
        // is set.
        city.updateSlots();
        assertEquals(0, office.state);
        city.flags[0] = true;
        city.updateSlots();
        assertEquals(1, office.state);

        // Building 8 needs both flag 7 and flag 12, so it stays locked with 7 alone.
        Building hall = new Building(8, city);
        city.flags[7] = true;
        hall.tick();
        assertEquals(0, hall.state);
        city.flags[12] = true;
        hall.tick();
        assertEquals(1, hall.state);
    }
}
