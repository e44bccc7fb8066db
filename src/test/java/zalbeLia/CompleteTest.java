/*
 * Plays the last round, the sponsor round of level 6, through CONTINUE, with every other round
 * rated 3 and that one rated 2. It checks that riding it raises its rating to 3 and that the
 * closing screen leads back to the menu with FREE TOUR chosen.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompleteTest {

    @Test
    public void lastSponsorRatingCompletesTheGame() throws Exception {
        Game.start();
        for (int level = 0; level < 6; level++) {
            Game.set("ratings." + level + ".0", 3);
            Game.set("ratings." + level + ".1", level < 5 ? 3 : 2);
        }
        // Round 1 of level index 5 is the saved point, so CONTINUE starts the last sponsor round.
        Game.set("progress.0", 1);
        Game.set("progress.1", 5);
        Game.set("menuIndex", 1);
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("state") == 18);
        Game.press(Game.SELECT);
        // The first SELECT leaves the challenge screen (state 25); the second brings up the goal
        // message.
        Game.press(Game.SELECT);
        Game.waitFor(() -> Game.num("msgPhase") == 3);
        Thread.sleep(1100);
        Game.press(Game.SELECT);
        // flip 360 and varial flip, the sponsor's tricks
        Game.ride(90000, Game.RIGHT, Game.RIGHT);
        Game.waitFor(() -> Game.num("msgPhase") == -1);
        // SELECT is pressed again on each try until the result screens give way to state 19.
        Game.waitFor(() -> {
            Game.press(Game.SELECT);
            return Game.num("state") == 19;
        });
        assertEquals(3, Game.num("ratings.5.1"));
        // "Congratulations!" changes colour with msgPhase, frame by frame
        long phase = Game.num("msgPhase");
        Game.waitFor(() -> Game.num("msgPhase") > phase + 10);
        Game.press(Game.SELECT);
        // With every round now rated, the menu comes back on FREE TOUR (index 2).
        assertEquals(14, Game.num("state"));
        assertEquals(2, Game.num("menuIndex"));
        Game.assertCleanLog();
    }
}
