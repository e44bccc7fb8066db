/*
 * Checks what NEW GAME and CONTINUE start: level 1's contest round when nothing is saved, a reset
 * prompt that either keeps or clears saved progress, and the saved round when continuing. Each
 * case ends on the level intro (state 18), where levelNumber, goal 2 (level index) and goal 3
 * (round) are read before BACK leaves it.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void toMenu() throws Exception {
        Game.toMenu();
    }

    static void expectIntro(int level, int round) throws Exception {
        Game.waitFor(() -> Game.num("state") == 18);
        assertEquals(level, Game.num("levelNumber"));
        assertEquals(level - 1, Game.num("goal.2"));
        assertEquals(round, Game.num("goal.3"));
        Game.press(Game.BACK);
    }

    @Test
    public void withoutProgressStartsLevelOne() throws Exception {
        Game.set("menuIndex", 0);
        Game.press(Game.SELECT);
        expectIntro(1, 0);
    }

    @Test
    public void withProgressAsksBeforeResetting() throws Exception {
        // Ratings and progress are saved first, so NEW GAME finds progress and asks before
        // resetting (state 19, resetPrompt 1).
        Game.set("ratings.0.0", 2);
        Game.set("ratings.3.1", 1);
        Game.set("progress.1", 4);
        Game.call("saveRecords");
        Game.set("menuIndex", 0);
        Game.press(Game.SELECT);
        assertEquals(19, Game.num("state"));
        assertEquals(1, Game.num("resetPrompt"));
        // no: back to the menu, nothing lost
        Game.press(Game.SELECT);
        assertEquals(14, Game.num("state"));
        assertEquals(2, Game.num("ratings.0.0"));
        // yes: progress and ratings cleared and saved, level 1 starts
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        expectIntro(1, 0);
        // Setting a rating in memory right before loading shows that the cleared zeros come from
        // the record store.
        Game.set("ratings.3.1", 1);
        Game.call("loadRecords");
        assertEquals(0, Game.num("ratings.0.0"));
        assertEquals(0, Game.num("ratings.3.1"));
        assertEquals(0, Game.num("progress.1"));
    }

    @Test
    public void continueStartsTheSavedRound() throws Exception {
        // progress 0 is the round and progress 1 the level index, so round 1 of index 2 is level
        // 3's sponsor round, whose challenge begins with SLIDE.
        Game.set("ratings.0.0", 1);
        Game.set("progress.0", 1);
        Game.set("progress.1", 2);
        Game.call("updateMenuOption");
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("state") == 18);
        assertTrue(((String) Game.get("message")).startsWith("SLIDE"));
        expectIntro(3, 1);
        // Cleared so that later tests in this class start from an unrated menu.
        Game.set("ratings.0.0", 0);
        Game.set("progress.0", 0);
        Game.set("progress.1", 0);
    }
}
