package zalbeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {

    // The host's MIDI player of the tune has started (Player.STARTED)
    static void plays(int tune) throws Exception {
        Game.waitFor(() -> Game.num("playingSound") == tune
                && Game.num("queuedSound") == -1 && (int) Game.invoke(Game.get("player." + tune), "getState") == 400);
    }

    @Test
    public void musicSettingStartsAndStopsTheTunes() throws Exception {
        Game.start();
        plays(0);
        Game.set("menuIndex", 4);
        Game.press(Game.SELECT);
        assertEquals(8, Game.num("musicState"));
        Thread.sleep(500);
        assertEquals(-1, Game.num("playingSound"));
        assertEquals(-1, Game.num("queuedSound"));
        Game.press(Game.SELECT);
        assertEquals(9, Game.num("musicState"));
        plays(0);
        // the goal met and goal missed tunes, away from the menu that queues its own
        Game.set("state", 13);
        for (int tune : new int[] {6, 7}) {
            Game.call("flushSound");
            Game.call("playSound", tune, 1);
            plays(tune);
        }
        Game.assertCleanLog();
    }
}
