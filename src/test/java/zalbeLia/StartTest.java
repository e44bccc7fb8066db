package zalbeLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsEverythingThenShowsTheMenuWithItsTune() throws Exception {
        Game.start();
        assertEquals(23, Game.num("loadStep"));
        assertEquals(33, ((byte[]) Game.get("textData"))[0]);
        for (int k = 0; k < 19; k++) {
            assertNotNull(Game.get("sprites." + k));
        }
        assertNotNull(Game.get("mapFiles.5"));
        // the menu tune is queued by the menu and started by the host's player
        MusicTest.plays(0);
        Game.assertCleanLog();
    }
}
