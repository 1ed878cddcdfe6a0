/*
 * Plays level 0 by keys through the harness and checks building and repair as a player meets them.
 * It covers the price charged, the refusals for a slot that can't start or is already building,
 * and the successors that replace a finished barracks. It also checks that repair needs the
 * office. The steps run in name order on the one game, so step2 begins with the barracks already
 * built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Building by keys in play, and repairing the castle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest extends GameHarness {

    /**
     * Passes when after is before less price, or that plus INCOME for one tick that landed between
     * the two readings.
     */
    static void assertCharged(int before, int after, int price) {
        // one tick of income may land between the two readings
        assertTrue("charged " + (before - after) + " for " + price, after == before - price || after == before - price + INCOME);
    }

    @Test
    public void step1BuildChargesFinishesAndRefuses() throws Exception {
        toPlay();
        CityScreen city = game.cityScreen;

        // Key -2 moves to building 1, which can't be started. Key 53 then shows a message and
        // charges nothing.
        press(-2);
        assertEquals(1, selected().buildingId);
        int funds = city.funds;
        press(53);
        assertEquals("\u4E0D\u53EF\u5EFA\u9020\u72B6\u6001\uFF01", message());
        assertCharged(funds, city.funds, 0);

        // Key -1 moves back to the barracks. Starting it sets state 2 and charges its stated
        // price. A second press while it builds is refused without charge.
        press(-1);
        Building barracks = selected();
        assertEquals(0, barracks.buildingId);
        funds = city.funds;
        press(53);
        assertEquals(2, barracks.state);
        assertCharged(funds, city.funds, price(barracks));
        funds = city.funds;
        press(53);
        assertEquals("\u6B63\u5728\u5EFA\u9020\uFF01", message());
        assertCharged(funds, city.funds, 0);

        waitFor("the barracks", () -> barracks.state == 3);
        // A finished barracks leaves the upper list, whose first two slots become ids 5 and 6. The
        // lower list gains the soldier, id 27, and the unit cap becomes 4.
        assertNull(find(city.slotsPrimary, 0));
        assertEquals(5, ((Building) city.slotsPrimary.elementAt(0)).buildingId);
        assertEquals(6, ((Building) city.slotsPrimary.elementAt(1)).buildingId);
        assertEquals(27, ((Building) city.slotsSecondary.elementAt(0)).buildingId);
        assertEquals(4, city.unitCap);

        Building office = find(city.slotsPrimary, 2);
        waitFor("the office's unlocking", () -> office.state == 1);
        // the computer's barracks ends later in the same frame, and its refreshInfo sets the message
        nextFrame();
        // The office is unlocked but costs more than the funds hold, so the press is refused and
        // its state stays 1.
        select(-2, 2);
        funds = city.funds;
        assertTrue(funds < price(office));
        press(53);
        assertTrue(message().startsWith("\u9EC4\u91D1\u4E0D\u8DB3"));
        assertEquals(1, office.state);
        assertCharged(funds, city.funds, 0);
    }

    @Test
    public void step2RepairNeedsTheOfficeThenRefillsTheCastle() throws Exception {
        CityScreen city = game.cityScreen;
        // Key 48 asks for repair, which is refused while no office stands.
        press(48);
        assertEquals("\u7EF4\u4FEE\u9700\u8981\u9020\u529E\u5904\uFF01", message());
        assertFalse(city.repairing);

        build(2);
        // Set while holding the game's monitor, the lock these tests take when changing state the
        // game thread reads.
        synchronized (game) {
            city.charge = city.chargeMax - 40;
        }
        press(48);
        assertTrue(city.repairing);
        // Repair runs until charge reaches chargeMax and then clears repairing.
        waitFor("the repair's end", () -> !city.repairing);
        assertEquals(city.chargeMax, city.charge);
    }
}
