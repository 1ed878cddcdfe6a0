/*
 * Checks that showMessage wraps text into lines no wider than 110 pixels, and that the SMS count
 * survives a save and load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SiegeGameTest extends GameHarness {

    /**
     * Fetches the private textLines array that showMessage filled, through the harness's field
     * helper.
     */
    static String[] wrapped(String text) throws Exception {
        game.showMessage(text);
        return (String[]) field(game, "textLines");
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndDropsPunctuationStartingALine() throws Exception {
        String line = "";
        // Builds the longest run of the glyph that still fits in 110 pixels. One more glyph must
        // therefore start a new line.
        while (game.font.stringWidth(line + "\u5175") <= 110) {
            line += "\u5175";
        }
        assertArrayEquals(new String[] {line, line, "\u5175"}, wrapped(line + line + "\u5175"));
        // A full-width comma that would open the second line is dropped.
        assertArrayEquals(new String[] {line, "\u5175\u5175"}, wrapped(line + "\uFF0C\u5175\u5175"));
        // Empty text still yields one empty line.
        assertArrayEquals(new String[] {""}, wrapped(""));
    }

    @Test
    public void theSmsRecordKeepsTheLastCountSaved() throws Exception {
        game.smsState = 1;
        game.loadRecord();
        assertEquals(1, game.smsState);

        // Saving 1 and then 2 must leave only the later value, which loads back as 2.
        game.saveRecord();
        game.smsState = 2;
        game.saveRecord();
        game.smsState = 0;
        game.loadRecord();
        assertEquals(2, game.smsState);
    }
}
