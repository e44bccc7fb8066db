package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContestTest {

    @Test
    public void contestRideMeetsItsGoalAndMovesOn() throws Exception {
        Game.start();
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("state") == 18);
        // the challenge shows the trick of its CHALLENGE_TRICKS column: level 1 round 0 is
        // message 17
        assertTrue(((String) Game.get("message")).startsWith("OLLIE 360"));
        assertEquals(2, Game.num("gameState.skater"));
        Game.press(Game.SELECT);
        assertEquals(25, Game.num("state"));
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("msgPhase") == 3);
        assertTrue(((String) Game.get("message")).contains("Score 300 points"));
        Thread.sleep(1100);
        Game.press(Game.SELECT);
        assertEquals(-2, Game.num("msgPhase"));
        // a jump over the next object and a flip: its label, then its points on landing
        Game.waitFor(() -> Game.ahead() > 25 && Game.ahead() < 60);
        Game.hold(Game.DOWN, 100);
        Game.hold(Game.UP, 100);
        assertEquals(8, Game.num("gameState.trickLabel"));
        Game.waitFor(() -> Game.num("gameState.score") > 0);
        Game.ride(60000, Game.UP, Game.LEFT);
        Game.waitFor(() -> Game.num("msgPhase") == -1);
        assertEquals(1, Game.num("resultType"));
        Game.waitFor(() -> {
            Game.press(Game.SELECT);
            return Game.num("state") == 19;
        });
        assertEquals(1, Game.num("ratings.0.0"));
        assertEquals(1, Game.num("progress.0"));
        // and saved
        Game.set("ratings.0.0", 0);
        Game.call("loadRecords");
        assertEquals(1, Game.num("ratings.0.0"));
        // continue: the sponsor round of level 1
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("state") == 18);
        assertEquals(1, Game.num("goal.3"));
        Game.assertCleanLog();
    }
}
