/*
 * Checks that a GameSettings instance reads back what an earlier one stored in the emulator's
 * in-memory record store. It starts from the defaults of sound on and "000", then each
 * markUnlocked sets one character to '1'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameSettingsTest extends GameHarness {

    /**
     * A new instance that loads sees only what was saved, as a restart would.
     */
    static GameSettings reread() {
        GameSettings settings = new GameSettings();
        settings.load();
        return settings;
    }

    @Test
    public void wonLevelsOutlastARestart() throws Exception {
        GameSettings fresh = reread();
        assertTrue(fresh.isSoundOn());
        assertEquals("000", fresh.getCode());

        fresh.markUnlocked(2);
        assertEquals("001", reread().getCode());
        GameSettings again = reread();
        again.markUnlocked(0);
        again.markUnlocked(1);
        assertEquals("111", reread().getCode());
        assertTrue(reread().isSoundOn());
    }
}
