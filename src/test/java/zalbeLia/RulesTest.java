/*
 * Drives the game's rules one step at a time and checks the results: data-file reading, the record
 * format, message text, trick and object scoring on a ride, and goal handling at the end of a run.
 * A single game is started for the whole class. Each test gets a fresh ride object from the setup
 * method. The helpers set keys, call move on that ride and read its fields back. Tests that change
 * shared game values set them back afterwards so later tests start from the same place.
 */
package zalbeLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly while the main loop idles (the canvas hidden).
 */
public class RulesTest {

    /**
     * The ride under test, replaced before every test; the helpers below read and drive this
     * object.
     */
    static Object ride;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so every test shares one started game and must undo any shared
        // values it changes.
        Game.start();
        Game.set("hidden", true);
    }

    static long of(String name) throws Exception {
        // Reads a ride field as a long, so fields of any integer type compare with the same
        // assertEquals call.
        return Game.number(Game.of(ride, name));
    }

    static void keys(int up, int down, int left, int right) throws Exception {
        // Slots 0 to 3 hold up, down, left and right; the tests use values 1 and 2, which lead to
        // different moves.
        byte[] keys = (byte[]) Game.get("keys");
        keys[0] = (byte) up;
        keys[1] = (byte) down;
        keys[2] = (byte) left;
        keys[3] = (byte) right;
    }

    static void move() throws Exception {
        Game.invoke(ride, "move");
        // Clearing the keys after the step makes each press last one move only, so a test must
        // call keys again before every move that needs one.
        keys(0, 0, 0, 0);
    }

    // A ride started as the canvas starts one, on level 1 with no objects
    @Before
    public void newRide() throws Exception {
        // The new ride is also stored as gameState, so the game's own code and these tests act on
        // the same object.
        ride = Game.type("GameState").getDeclaredConstructor().newInstance();
        Game.set("gameState", ride);
        // No objects and no goals, so settings left by another test cannot change this ride.
        Game.set("itemCount", 0);
        Game.set("goal.2", 0);
        Game.set("goal.3", 0);
        Game.set("finishing", true);
        Game.set("cachedLeft", 64);
        Game.put(ride, "phase", 0);
        // Phase 0 makes the first move set the ride up; it also clears finishing and cachedLeft,
        // which the last two asserts check.
        move();
        assertEquals(1, Game.num("state"));
        assertEquals(50, of("position"));
        assertEquals(60, of("velocity"));
        assertEquals(-1, of("trickState"));
        assertEquals(0, Game.num("finishing"));
        assertEquals(-1, Game.num("cachedLeft"));
    }

    // The jump began ms milliseconds ago
    static void airborne(long ms) throws Exception {
        // Moving timeBase back by ms makes the ride act as if it had been in the air that long;
        // 700 lets a first trick end, 2000 lands the jump.
        Game.put(ride, "timeBase", Game.num("now") - ms);
    }

    @Test
    public void dataFileEntriesAreReadInStoredOrder() throws Exception {
        // Low byte first: {0xFF, 0} gives 255, and {4, 3, 2, 1} gives 0x01020304.
        assertEquals(255, Game.invoke(Game.type("cMIDlet"), "readLittleEndian", new byte[] {(byte) 0xFF, 0}, 0, 2));
        assertEquals(0x01020304, Game.invoke(Game.type("cMIDlet"), "readLittleEndian", new byte[] {4, 3, 2, 1}, 0, 4));
        Game.invoke(Game.type("cMIDlet"), "openDataFile", "/data.bin");
        byte[] text = (byte[]) Game.invoke(Game.type("cMIDlet"), "loadData", 0, null, 0);
        assertEquals(33, text[0]);
        // level 1's objects follow the text table; the count stays within items
        byte[] objects = (byte[]) Game.invoke(Game.type("cMIDlet"), "loadData", 1, null, 0);
        // The first two bytes of a level's object data hold its object count.
        assertTrue((int) Game.invoke(Game.type("cMIDlet"), "readLittleEndian", objects, 0, 2) <= 50);
        Game.invoke(Game.type("cMIDlet"), "closeDataFile");
        // offsets 0, 3, 5: two entries; a stream that ends early gives null
        byte[] table = (byte[]) Game.field(Game.type("cMIDlet"), "offsetTable").get(null);
        // Offsets are four-byte values, so bytes 4 and 8 are the low bytes of the second and third
        // offsets; zeroing the rest leaves only 0, 3 and 5.
        java.util.Arrays.fill(table, (byte) 0);
        table[4] = 3;
        table[8] = 5;
        // Four bytes in all: entry 0 takes three and leaves one, but entry 1 needs two, so its
        // load returns null.
        Game.field(Game.type("cMIDlet"), "dataStream").set(null, new ByteArrayInputStream(new byte[] {7, 8, 9, 1}));
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) Game.invoke(Game.type("cMIDlet"), "loadData", 0, null, 0));
        assertNull(Game.invoke(Game.type("cMIDlet"), "loadData", 1, null, 0));
        // a stream that gives one byte a read still fills each entry
        Game.field(Game.type("cMIDlet"), "dataStream").set(null, new ByteArrayInputStream(new byte[] {7, 8, 9, 1, 2}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // At most one byte comes back from each call, so loadData has to keep reading
                // until the whole entry is filled.
                return super.read(b, off, 1);
            }
        });
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) Game.invoke(Game.type("cMIDlet"), "loadData", 0, null, 0));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) Game.invoke(Game.type("cMIDlet"), "loadData", 1, null, 0));
    }

    @Test
    public void recordsKeepScoresInSevenBitGroups() throws Exception {
        Game.set("bestScores.0.0", 1000);
        // The largest value that fits in four seven-bit groups.
        Game.set("bestScores.5.1", (1 << 28) - 1);
        Game.set("ratings.3.1", 2);
        Game.set("progress.1", 4);
        Game.set("musicState", 8);
        Game.call("saveRecords");
        byte[] buffer = (byte[]) Game.get("recordBuf");
        // 1000 = 7 * 128 + 104, so the low group 104 comes first, then 7, then zeros, four bytes
        // in all.
        assertArrayEquals(new byte[] {104, 7, 0, 0}, java.util.Arrays.copyOfRange(buffer, 14, 18));
        // Clearing the values before loadRecords shows that the values checked below came from the
        // saved record.
        Game.set("bestScores.0.0", 0);
        Game.set("bestScores.5.1", 0);
        Game.set("ratings.3.1", 0);
        Game.set("progress.1", 0);
        Game.set("musicState", 9);
        Game.call("loadRecords");
        assertEquals(1000, Game.num("bestScores.0.0"));
        assertEquals((1 << 28) - 1, Game.num("bestScores.5.1"));
        assertEquals(2, Game.num("ratings.3.1"));
        assertEquals(4, Game.num("progress.1"));
        assertEquals(8, Game.num("musicState"));
        // Saving again with cleared progress keeps the stored record from carrying this test's
        // values forward.
        Game.set("ratings.3.1", 0);
        Game.set("progress.1", 0);
        Game.set("musicState", 9);
        Game.call("saveRecords");
    }

    @Test
    public void textTableFillsTargetSponsorAndTrick() throws Exception {
        // The target, trick and sponsor in the message come from these progress, level, goal and
        // rating values.
        Game.set("progress.0", 1);
        Game.set("levelNumber", 4);
        Game.set("goal.2", 3);
        Game.set("goal.3", 1);
        Game.set("ratings.3.1", 1);
        Game.call("chooseMessage", 0, 0, 0, 0);
        assertEquals("Bluefin Games will sponsor you#if you score 1000 points#with ollie 360#only that trick counts!",
                Game.get("message"));
        // a challenge: the intro picture gets its CHALLENGE_TRICKS column, an ollie 360 in a combo
        Game.call("chooseMessage", 0, 0, 0, 3);
        assertTrue(((String) Game.get("message")).startsWith("OLLIE 360 COMBO"));
        // 6 is also the label that the ollie 360 gets in the combo test below.
        assertEquals(6, Game.num("challenge.0"));
        assertEquals(6, Game.num("challenge.2"));
        // Put back so that other tests see no progress and no rating here.
        Game.set("progress.0", 0);
        Game.set("ratings.3.1", 0);
    }

    @Test
    public void groundKeysBrakePushWheelAndSlide() throws Exception {
        keys(0, 0, 2, 0);
        move();
        assertEquals(3, of("trickState"));
        // The left key with value 2 is a brake: speed drops from 60 to 54.
        assertEquals(54, of("velocity"));
        keys(0, 0, 0, 2);
        move();
        assertEquals(6, of("trickState"));
        // The right key with value 2 pushes: speed rises from 54 to 58.
        assertEquals(58, of("velocity"));
        keys(1, 0, 0, 0);
        move();
        assertEquals(5, of("trickState"));
        assertEquals(0, of("trickLabel"));
        // UP again switches the wheeling: a combo
        keys(1, 0, 0, 0);
        move();
        assertEquals(1, of("trickLabel"));
        assertEquals(0, of("comboLabel"));
        // a run that ends in a ground move banks its points
        long points = of("comboPoints");
        // Setting trickState to -1 makes the run end in a ground move, so finish moves the combo
        // points into pendingPoints.
        Game.put(ride, "trickState", -1);
        Game.invoke(ride, "finish");
        assertEquals(points, of("pendingPoints"));
        assertEquals(1, of("bonusPending"));
        // Up together with left 2 gives state 8 and label 5, the slide.
        keys(1, 0, 2, 0);
        move();
        assertEquals(8, of("trickState"));
        assertEquals(5, of("trickLabel"));
    }

    @Test
    public void tricksInOneJumpMakeACombo() throws Exception {
        keys(0, 1, 0, 0);
        move();
        // Down on the ground starts a jump: state 0, skater frame 1.
        assertEquals(0, of("trickState"));
        assertEquals(1, of("skater"));
        keys(1, 0, 0, 0);
        move();
        assertEquals(1, of("trickState"));
        assertEquals(8, of("skater"));
        assertEquals(8, of("trickLabel"));
        // The flip in the air gives label 8 and 10 points.
        assertEquals(10, of("comboPoints"));
        // the flip is over half way up; LEFT now is the ollie 360 of a combo, worth twice as much
        airborne(700);
        move();
        assertEquals(0, of("trickState"));
        keys(0, 0, 1, 0);
        move();
        assertEquals(6, of("skater"));
        assertEquals(6, of("trickLabel"));
        assertEquals(0, of("comboLabel"));
        // 10 for the flip plus 20 for the ollie 360, which counts twice in a combo, makes 30.
        assertEquals(30, of("comboPoints"));
        // With trickStart far in the past the trick counts as over, so the landing below is clean
        // and banks the 30 points.
        Game.put(ride, "trickStart", -1000);
        move();
        airborne(2000);
        move();
        assertEquals(-1, of("trickState"));
        assertEquals(0, of("comboPoints"));
        assertEquals(30, of("pendingPoints"));
        assertEquals(1, of("bonusPending"));
    }

    @Test
    public void landingInATrickIsAFall() throws Exception {
        keys(0, 1, 0, 0);
        move();
        keys(0, 0, 0, 1);
        move();
        // The trick started by the right key is still running at landing.
        airborne(2000);
        move();
        assertEquals(-1, of("trickState"));
        assertEquals(0, of("comboPoints"));
        assertEquals(-100, of("pendingPoints"));
        assertEquals(1, of("blinkTimer"));
        // The fall costs 100 points, starts the blink timer and brings speed down from 60 to 30 or
        // less.
        assertTrue(of("velocity") <= 30);
        assertEquals(0, Game.num("sprites.17.anim"));
    }

    @Test
    public void objectsMustBeJumpedAndSlopesAreRidden() throws Exception {
        short[][] items = (short[][]) Game.get("items");
        // Each row begins with a position; the first item has kind 0 and the other two kind 4.
        items[0] = new short[] {100, 0, 0};
        items[1] = new short[] {200, 4, 0};
        items[2] = new short[] {300, 4, 0};
        Game.set("itemCount", 3);
        Game.put(ride, "position", 140);
        move();
        assertEquals(1, of("railCounter"));
        // Passing the kind 0 item on the ground costs nothing, so that item is ridden.
        assertEquals(0, of("pendingPoints"));
        // on the ground into an object: a fall
        Game.put(ride, "position", 215);
        move();
        assertEquals(2, of("railCounter"));
        // Passing a kind 4 item on the ground is a fall and costs 100 points.
        assertEquals(-100, of("pendingPoints"));
        // high over the next one: points
        keys(0, 1, 0, 0);
        move();
        airborne(700);
        Game.put(ride, "position", 315);
        move();
        assertEquals(3, of("railCounter"));
        // 700 ms into a jump, passing the third item adds 50 to the combo.
        assertEquals(50, of("comboPoints"));
    }

    @Test
    public void sponsorRoundCountsItsTrickOnly() throws Exception {
        Game.set("goal.3", 1);
        keys(0, 1, 0, 0);
        move();
        keys(0, 1, 0, 0);
        move();
        // In this round the trick with label 7 scores nothing.
        assertEquals(7, of("trickLabel"));
        assertEquals(0, of("comboPoints"));
        // Setting trickState to 0 lets up start another trick in the same jump, and that trick
        // scores 20.
        Game.put(ride, "trickState", 0);
        keys(1, 0, 0, 0);
        move();
        assertEquals(20, of("comboPoints"));
    }

    @Test
    public void metGoalRatesTheLevelAndMovesProgressOn() throws Exception {
        Game.set("freeTour", false);
        Game.set("inputLocked", false);
        // Each row holds the starting progress.0 and progress.1 (also used as goal.3 and goal.2),
        // the score, and the progress.0 and progress.1 expected after: (0,0) goes to (1,0), (1,0)
        // goes to (0,1), and (1,5) goes to (0,0).
        int[][] goals = {{0, 0, 300, 1, 0}, {1, 0, 600, 0, 1}, {1, 5, 1300, 0, 0}};
        for (int[] g : goals) {
            Game.set("progress.0", g[0]);
            Game.set("progress.1", g[1]);
            Game.set("goal.3", g[0]);
            Game.set("goal.2", g[1]);
            Game.put(ride, "score", g[2]);
            Game.set("state", 1);
            Game.set("msgPhase", 8);
            Game.set("msgTime", 0);
            // With msgPhase 8 and msgTime 0, up ends the run's message; state 19 follows and the
            // met goal is rated 1.
            Game.call("keyPressed", Game.UP);
            assertEquals(19, Game.num("state"));
            assertEquals(g[3], Game.num("progress.0"));
            assertEquals(g[4], Game.num("progress.1"));
            assertEquals(1, Game.num("ratings." + g[1] + "." + g[0]));
        }
        // missed: nothing moves, the kid is sad and the missed message names the target
        Game.set("levelNumber", 6);
        Game.put(ride, "score", 10);
        Game.set("resultPending", true);
        Game.set("lastTrickTime", 0);
        Game.set("msgPhase", -2);
        // Score 10 misses the level 6 target of 1200: result type 2, and progress.1 stays at the 0
        // left by the last row above.
        Game.call("endRun");
        assertEquals(2, Game.num("resultType"));
        assertEquals(1, Game.num("sprites.10.anim"));
        assertTrue(((String) Game.get("message")).contains("1200 points"));
        assertEquals(0, Game.num("progress.1"));
        assertEquals(-1, Game.num("msgPhase"));
        // free tour keeps a better score only and never meets a goal
        Game.set("freeTour", true);
        Game.set("goal.2", 0);
        Game.set("goal.3", 0);
        Game.set("bestScores.0.0", 50);
        Game.put(ride, "score", 5000);
        // In free tour recordScore returns false even for 5000, and the best score is still
        // replaced.
        assertEquals(false, Game.call("recordScore"));
        assertEquals(5000, Game.num("bestScores.0.0"));
        Game.put(ride, "score", 20);
        // 20 is below the stored 5000, so the best score stays.
        Game.call("recordScore");
        assertEquals(5000, Game.num("bestScores.0.0"));
    }
}
