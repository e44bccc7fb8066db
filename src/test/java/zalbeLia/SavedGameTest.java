/*
 * Checks that saved progress, a rating, a best score and the music setting come back after a
 * restart: the test sets them, sends key code -11, waits for the game to end, launches it again,
 * reads the values back and checks that the log is clean.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedGameTest {

    @Test
    public void progressSurvivesARestart() throws Exception {
        Game.start();
        Game.set("progress.0", 1);
        Game.set("progress.1", 3);
        Game.set("ratings.2.1", 2);
        Game.set("bestScores.4.0", 123456);
        Game.set("musicState", 8);
        Game.call("keyPressed", -11);
        Game.waitFor(Game::ended);
        Game.launch();
        assertEquals(1, Game.num("progress.0"));
        assertEquals(3, Game.num("progress.1"));
        assertEquals(2, Game.num("ratings.2.1"));
        assertEquals(123456, Game.num("bestScores.4.0"));
        assertEquals(8, Game.num("musicState"));
        Game.assertCleanLog();
    }
}
