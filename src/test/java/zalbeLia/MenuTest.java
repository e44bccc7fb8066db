/*
 * Moves the main menu cursor over its entries 0 to 6 under three rating setups, then opens and
 * leaves CONTROLS and ABOUT. The emulator starts once for the class, and every test first returns
 * to the menu (state 14). updateMenuOption is called after each rating change to place the cursor
 * again.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void toMenu() throws Exception {
        Game.toMenu();
    }

    static void expect(int index) throws Exception {
        assertEquals(index, Game.num("menuIndex"));
    }

    @Test
    public void movesSkipWhatCannotBeChosen() throws Exception {
        // Nothing rated: CONTINUE and FREE TOUR are skipped both ways
        expect(0);
        // With nothing rated, DOWN from 0 lands on 3, and UP from 0 wraps round to the last entry,
        // 6.
        Game.press(Game.DOWN);
        expect(3);
        Game.press(Game.UP);
        expect(0);
        Game.press(Game.UP);
        expect(6);
        Game.press(Game.DOWN);
        expect(0);
        // Something rated: the cursor starts on CONTINUE and every entry is reached
        Game.set("ratings.0.0", 1);
        Game.call("updateMenuOption");
        expect(1);
        Game.press(Game.DOWN);
        expect(2);
        // All rated: the cursor starts on FREE TOUR and CONTINUE is skipped
        Game.set("ratings.5.1", 3);
        Game.call("updateMenuOption");
        expect(2);
        // UP from FREE TOUR passes over CONTINUE straight to 0.
        Game.press(Game.UP);
        expect(0);
        Game.press(Game.DOWN);
        expect(2);
        Game.press(Game.SELECT);
        assertEquals(7, Game.num("state"));
        // Ratings are cleared because the emulator and its state are shared by every test in this
        // class.
        Game.set("ratings.0.0", 0);
        Game.set("ratings.5.1", 0);
        Game.assertCleanLog();
    }

    @Test
    public void controlsPageGoesBackToTheMenu() throws Exception {
        Game.set("menuIndex", 3);
        Game.press(Game.SELECT);
        assertEquals(13, Game.num("state"));
        Game.press(Game.BACK);
        assertEquals(14, Game.num("state"));
    }

    @Test
    public void aboutShowsFivePagesThenTheMenu() throws Exception {
        Game.set("menuIndex", 5);
        Game.press(Game.SELECT);
        assertEquals(23, Game.num("state"));
        // The pages turn on their own: first page 2 appears, then the menu returns within 20 s
        // with the last page, 5, reached.
        Game.waitFor(() -> Game.num("aboutPage") == 2);
        Game.waitFor(() -> Game.num("state") == 14, 20000);
        assertEquals(5, Game.num("aboutPage"));
        // BACK leaves at once
        Game.press(Game.SELECT);
        assertEquals(23, Game.num("state"));
        Game.press(Game.BACK);
        assertEquals(14, Game.num("state"));
    }
}
