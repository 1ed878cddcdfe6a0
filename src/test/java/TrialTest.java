/*
 * Runs one test: with full funds it builds four buildings and trains an archer, which ends the
 * trial. An unpaid attempt then returns to the menu, where play can be resumed. A paid attempt
 * shows the end screen again and then continues play, storing an SMS count of 2. A second archer,
 * trained once that count is recorded, no longer ends play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The trial ends when an archer is trained, until both unlock messages are recorded. */
public class TrialTest extends GameHarness {

    @After
    public void unpaid() {
        PaymentSender.paid = false;
    }

    /** Trains an archer and waits until its button is ready again, the unit trained. */
    static void trainArcher() throws Exception {
        select(-4, 28);
        Building button = selected();
        press(53);
        // State 2 means the archer is being trained; waiting for state 1 shows the button ready
        // again.
        assertEquals(2, button.state);
        waitFor("the archer", () -> button.state == 1);
    }

    @Test
    public void trainingAnArcherStopsTheTrialUntilTwoMessagesAreSent() throws Exception {
        toPlay();
        CityScreen city = game.cityScreen;
        synchronized (game) {
            city.funds = 9999;
        }
        for (int id : new int[] {0, 2, 9, 6}) {
            build(id);
        }
        trainArcher();
        waitFor("the trial's end", () -> game.screenState == 16);
        assertEquals(0, game.smsState);

        press(-5);
        waitFor("the menu", () -> game.screenState == 2);
        assertEquals(0, game.smsState);
        assertTrue(game.canResume);
        assertEquals(1, game.menuIndex);

        PaymentSender.paid = true;
        press(53);
        waitFor("the trial's end", () -> game.screenState == 16);
        press(-5);
        waitFor("play", () -> game.screenState == 9);
        // Zeroing first proves the 2 comes from the stored record, not from memory.
        game.smsState = 0;
        game.loadRecord();
        assertEquals(2, game.smsState);

        PaymentSender.paid = false;
        trainArcher();
        // After the game settles it must still be in play, so the trial did not end again.
        settle();
        assertEquals(9, game.screenState);
    }
}
