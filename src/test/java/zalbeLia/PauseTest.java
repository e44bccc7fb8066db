/*
 * Pauses a free ride on level 3 in three ways: the MENU key, the host hiding then showing the
 * canvas, and the host pausing the app. It checks that the skater stands still while paused (state
 * 2), that the pause menu's five entries wrap, and that resuming shifts timeBase by the pause. It
 * also checks that the pause menu's CONTROLS and EXIT screens return to it. Each test begins a new
 * ride.
 */
package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void ride() throws Exception {
        Game.freeRide(3);
    }

    /**
     * Entry 0 returns straight to riding (state 1).
     */
    static void resume() throws Exception {
        Game.set("pauseIndex", 0);
        Game.press(Game.SELECT);
        assertEquals(1, Game.num("state"));
    }

    @Test
    public void menuKeyPausesAndResumeSkipsThePause() throws Exception {
        Game.press(Game.MENU);
        assertEquals(2, Game.num("state"));
        long timeBase = Game.num("gameState.timeBase");
        long position = Game.num("gameState.position");
        Thread.sleep(1000);
        assertEquals(position, Game.num("gameState.position"));
        for (int index : new int[] {1, 2, 3, 4, 0}) {
            // DOWN steps through entries 1 to 4, then wraps back to 0.
            Game.press(Game.DOWN);
            assertEquals(index, Game.num("pauseIndex"));
        }
        resume();
        // timeBase moved forward by at least the second spent paused, so jump and trick times
        // measured from it do not run on during a pause.
        assertTrue(Game.num("gameState.timeBase") - timeBase >= 1000);
        Game.waitFor(() -> Game.num("gameState.position") > position);
        // MENU leaves the ride, EXIT asks first and NO comes back to the pause menu
        Game.press(Game.MENU);
        Game.set("pauseIndex", 4);
        Game.press(Game.SELECT);
        assertEquals(8, Game.num("state"));
        Game.press(Game.BACK);
        assertEquals(2, Game.num("state"));
        Game.set("pauseIndex", 1);
        Game.press(Game.SELECT);
        assertEquals(14, Game.num("state"));
        Game.assertCleanLog();
    }

    @Test
    public void controlsFromThePauseMenuGoBackToIt() throws Exception {
        Game.press(Game.MENU);
        Game.set("pauseIndex", 2);
        Game.press(Game.SELECT);
        assertEquals(13, Game.num("state"));
        Game.press(Game.BACK);
        assertEquals(2, Game.num("state"));
        resume();
    }

    @Test
    public void hostHidingOrPausingTheGamePausesTheRide() throws Exception {
        // Hiding the canvas pauses the ride; showing it again leaves it on the pause menu instead
        // of resuming.
        Game.call("hideNotify");
        Game.call("showNotify");
        assertEquals(2, Game.num("state"));
        resume();
        // pauseApp sets runState to -1 and startApp sets it back to 0 with a repaint requested;
        // the ride stays paused throughout.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(-1, Game.num("runState"));
        assertEquals(2, Game.num("state"));
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(0, Game.num("runState"));
        assertEquals(1, Game.num("repaintNeeded"));
        resume();
    }
}
