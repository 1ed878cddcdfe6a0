/*
 * Three steps run in name order on one shared game and move through the emergency shop. Step 1
 * opens it from play and checks the list wraps at both ends. It also checks that a failed payment
 * shows the failure state, then returns to the list with funds and queued units unchanged. Step 2
 * buys soldiers while paid, and step 3 buys gold and the final item. Each purchase goes through
 * buy, which moves down from the first entry and confirms twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The emergency shop: its list, the descriptions, and each kind of item paid or unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {

    @After
    public void unpaid() {
        PaymentSender.paid = false;
    }

    /** Opens the shop from play and pays for an item, leaving the result on screen. */
    static void buy(int item) throws Exception {
        // The list opens with the selection on index 0, so item presses downward reach entry item.
        press(-6);
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        // The first press opens the item's description and the second sends the payment.
        press(53, 53);
        waitFor("the payment", () -> game.sendFinished);
    }

    @Test
    public void step1UnpaidShowsTheFailureAndReturnsToTheList() throws Exception {
        toPlay();
        press(-6);
        assertEquals(11, game.screenState);
        assertEquals(0, game.subState);
        press(-1);
        // Moving up from the first entry wraps to index 8, and down from there wraps back to 0.
        assertEquals(8, game.menuSelection);
        press(-2);
        assertEquals(0, game.menuSelection);

        press(53);
        assertEquals(1, game.subState);
        assertNotNull(game.introLines);
        int funds = game.cityScreen.funds;
        press(53);
        waitFor("the payment", () -> game.sendFinished);
        assertEquals(2, game.subState);
        assertFalse(game.sendSucceeded);
        press(53);
        assertEquals(0, game.subState);
        assertEquals(11, game.screenState);
        assertEquals(funds, game.cityScreen.funds);
        // A failed payment queues nothing in the waiting count.
        assertEquals(0, SiegeGame.pendingUnits[0]);
        press(-7, 53);
        assertEquals(9, game.screenState);
    }

    @Test
    public void step2PaidUnitsSpawnOrWaitForTheCap() throws Exception {
        CityScreen city = game.cityScreen;
        PaymentSender.paid = true;
        buy(0);
        assertTrue(game.sendSucceeded);
        // The paid soldier is only queued: the city still has no units until build(0) below.
        assertEquals(1, SiegeGame.pendingUnits[0]);
        assertEquals(0, city.units.size());
        press(53);
        assertEquals(9, game.screenState);

        build(0);
        // drawMap spawns the soldier before it takes it off the waiting count
        waitFor("the waiting soldier", () -> SiegeGame.pendingUnits[0] == 0);
        assertEquals(1, city.units.size());
        buy(1);
        assertEquals(2, city.units.size());
        // After buying item 1 the unit at index 0 is of type 1.
        assertEquals(1, ((Unit) city.units.elementAt(0)).type);
        press(53);
    }

    @Test
    public void step3PaidGoldIsCappedAndTheLastItemWins() throws Exception {
        CityScreen city = game.cityScreen;
        PaymentSender.paid = true;
        int funds = city.funds;
        buy(7);
        // Gold adds 300, plus at most one INCOME tick that can land while the payment runs. With
        // 500 funds, the result lies between 800 and 800 + INCOME.
        assertTrue(city.funds - funds >= 300 && city.funds - funds <= 300 + INCOME);
        press(53);
        synchronized (game) {
            // 9900 + 300 = 10200, which the purchase clamps to 9999.
            city.funds = 9900;
        }
        buy(7);
        assertEquals(9999, city.funds);
        press(53);

        buy(8);
        // Item 8 ends the game on the result screen as a win.
        assertEquals(10, game.screenState);
        assertFalse(game.gameLost);
    }
}
