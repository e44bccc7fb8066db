/*
 * Checks both ways the game ends: the quit prompt from menu entry 6, where BACK returns to the
 * menu and SELECT then MENU confirms, and key code -11 sent straight to the canvas after a
 * relaunch.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void quitPromptAndEndKeyEndTheGame() throws Exception {
        Game.start();
        Game.set("menuIndex", 6);
        Game.press(Game.SELECT);
        assertEquals(8, Game.num("state"));
        Game.press(Game.BACK);
        assertEquals(14, Game.num("state"));
        Game.press(Game.SELECT);
        Game.press(Game.MENU);
        Game.waitFor(Game::ended);
        Game.launch();
        Game.call("keyPressed", -11);
        Game.waitFor(Game::ended);
        Game.assertCleanLog();
    }
}
