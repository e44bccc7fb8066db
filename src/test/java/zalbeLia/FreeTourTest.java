/*
 * Rides a free tour on level 2 with only that level's contest round rated and a stored best score
 * of 5 for its sponsor round. It checks that the ride's score replaces the stored one and that the
 * ride ends back on the level picker (state 7).
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeTourTest {

    @Test
    public void rideOnARatedLevelKeepsTheBestScore() throws Exception {
        Game.start();
        Game.set("ratings.1.0", 1);
        Game.set("bestScores.1.1", 5);
        Game.set("menuIndex", 2);
        Game.press(Game.SELECT);
        assertEquals(7, Game.num("state"));
        // GO does nothing on a level without a rating
        Game.press(Game.MENU);
        assertEquals(7, Game.num("state"));
        // RIGHT moves to level 2 and DOWN picks its sponsor round, as goal 2 (level index 1) and
        // goal 3 (round 1) then show.
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.MENU);
        assertEquals(12, Game.num("state"));
        assertEquals(1, Game.num("goal.2"));
        assertEquals(1, Game.num("goal.3"));
        // The second MENU leaves state 12 and starts the ride.
        Game.press(Game.MENU);
        Game.waitFor(() -> Game.num("state") == 1 && Game.num("msgPhase") == -2);
        // the sponsor round of level 2 counts grabs only
        Game.ride(60000, Game.DOWN, Game.DOWN);
        Game.waitFor(() -> Game.num("state") == 5);
        long score = Game.num("gameState.score");
        assertTrue(score > 5);
        // The ride beat the stored 5, so its score is the new best.
        assertEquals(score, Game.num("bestScores.1.1"));
        Game.press(Game.SELECT);
        assertEquals(7, Game.num("state"));
        Game.assertCleanLog();
    }
}
