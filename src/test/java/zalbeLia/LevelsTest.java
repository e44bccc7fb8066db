/*
 * Free-rides each of the six levels in turn, jumping every object with UP and LEFT tricks, and
 * checks that each ride reaches state 5. Level 1 must first run past its time; on the others the
 * skater must be past the start position 50 plus levelLength.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {

    @Test
    public void everyLevelIsRiddenToItsEnd() throws Exception {
        Game.start();
        for (int level = 1; level <= 6; level++) {
            Game.freeRide(level);
            assertEquals(level, Game.num("levelNumber"));
            long start = System.currentTimeMillis();
            Game.ride(120000, Game.UP, Game.LEFT);
            Game.waitFor(() -> Game.num("state") == 5);
            // the loop level lasts 53 s in free tour; the others end at their length
            if (level == 1) {
                assertEquals(1, System.currentTimeMillis() - start > 52000 ? 1 : 0);
            } else {
                assertEquals(1, Game.num("gameState.position") >= 50 + (int) Game.num("levelLength") ? 1 : 0);
            }
        }
        Game.assertCleanLog();
    }
}
