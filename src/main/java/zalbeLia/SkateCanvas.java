/*
 * Runs the whole skateboarding game on one MIDP Canvas. A game thread (run) ticks about every 75
 * ms: it calls updateState for menu and ride logic, ages the key slots, then repaints, and paint
 * draws whichever screen the shared static state number selects. Nearly all data lives in static
 * fields shared by the update step, paint and the key callbacks, so values written in one frame's
 * updateState are read by the same frame's paint, and the reverse. Start-up goes from the first
 * splash (state 16) through initGame and the stepwise resource loader (states 15 and 4) to the
 * main menu (14). A level is then loaded one step per frame in state 9 before a challenge intro
 * (18) or a free ride. Progress, ratings, best scores and the music switch are packed into one
 * 64-byte record store entry, and MIDI tunes queued by playSound are started after each paint by
 * playPendingSound.
 */
package zalbeLia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class SkateCanvas extends Canvas implements Runnable, PlayerListener {

    static long startTime = 1376913256L;

    /**
     * True for runs begun from the FREE TOUR screen. In that case no challenge text is chosen,
     * recordScore only updates the best score, endRun goes to the score screen (state 5), and
     * riding starts without a start message.
     */
    static boolean freeTour;
    /**
     * True while the skater is on a ramp section of a level whose levelId is above 3; updateState
     * sets it each ride frame from trkProp[1][curTrk]. It raises the frame step cap from 16 to 24,
     * stops the object loop from changing ground height, lowers placed objects by a quarter of
     * their screen x, and holds off the end-of-level check for levels other than 4.
     */
    static boolean onRail;
    /**
     * Menu screens redraw only while this is set, and most paint cases clear it after drawing; key
     * handlers set it after any change that must show. The about and congratulations screens leave
     * it set so they keep animating.
     */
    static boolean repaintNeeded = true;
    /**
     * While set, keyPressed drops every press, though releases still go through. It is set when a
     * level starts loading (states 15 and 17) and when a run is over, and cleared in the last
     * level-load step and in endRun.
     */
    static boolean inputLocked = false;
    /**
     * Marks that the result of the current challenge run is still to be decided. chooseMessage
     * clears it after building any text, so callers that need it set must assign it after that
     * call. endRun acts on it once and clears it, and keyPressed sets it again when the result
     * card is left.
     */
    static boolean resultPending;
    /**
     * Set when NEW GAME is chosen with saved ratings. State 19 then shows the reset-data question
     * instead of the retry or continue choice, and either answer clears it.
     */
    static boolean resetPrompt;
    /**
     * Set while the pause menu is up, so the controls and quit screens return to pause (state 2)
     * instead of the main menu. It is cleared on resume or on leaving to the menu.
     */
    static boolean fromPause;
    /**
     * Set by initGame so that the first challenge start after launch shows the help picture (state
     * 25) even for a round 1 goal. It is cleared once that choice is made.
     */
    static boolean showHelp;
    /**
     * Forces drawHudBackground to clear and redraw the top bar on the next ride paint even when
     * the trick labels and the score are unchanged.
     */
    static boolean hudDirty;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run skips updateState, the key
     * aging and repainting, but still keeps its 75 ms pacing.
     */
    static boolean hidden;

    /**
     * Filled by chooseMessage for challenge messages: skater sprite, its animation, trick label
     * animation and CHALLENGE_TRICKS column.
     */
    static byte[] challenge = new byte[4];

    static final byte[][] CHALLENGE_TRICKS = new byte[][]{
        {2, 8, 8, 4, 4, 4, 6, 6, 9, 9, 4, 5, 5, 5, 7, 7, 6},
        {2, 1, 1, 2, 2, 0, 3, 3, 0, 1, 0, 0, 4, 2, 2, 1, 1},
        {6, 8, 8, 0, 0, 1, 6, 6, 7, 7, 5, 4, 2, 3, 9, 10, 6}
    };

    /**
     * Message table read from data entry 0. Byte 0 holds the count n, bytes 1 to n hold the
     * lengths of messages 1 to n, and the texts follow back to back. Lengths are read as signed
     * bytes, so each must stay below 128.
     */
    static byte[] textData = null;

    // Key slots: 0 up, 1 down, 2 left, 3 right, 4 back (soft key), 6 select / fire
    static byte[] keys = new byte[7];
    /**
     * Key slot values are 0 idle, 1 just pressed, 2 held and -1 released or used up; handlers
     * treat 1 or more as pressed and write -1 to consume a press. A press or release that arrives
     * while its slot still shows the opposite edge is parked here. run moves it into keys on the
     * next frame, so neither edge is lost.
     */
    static byte[] pendingKeys = new byte[7];

    /**
     * Layout of the single 64-byte record: byte 0 is the progress round and byte 1 the progress
     * level, bytes 2 to 13 hold two ratings per level, bytes 14 to 61 hold two best scores per
     * level at four bytes each, and byte 62 holds the music state.
     */
    static byte[] recordBuf = new byte[64];
    /**
     * Finish slide for levelId 4. brakeAtFinish adds frameStep/2 to it each frame until it reaches
     * 30, and drawWorld moves the finish sprite left and up by it.
     */
    static byte finishOffset;
    /**
     * Screen number read by updateState and paint: 1 ride, 2 pause, 3 ends the main loop, 4
     * start-up loading, 5 free tour score, 7 free tour level pick, 8 quit question, 9 level
     * loading, 12 free tour goal, 13 controls, 14 main menu, 15 and 17 enter loading, 16 first
     * splash, 18 challenge intro, 19 after-run choice or reset question, 23 about, 25 help
     * picture.
     */
    static byte state;
    /**
     * Only slots 2 and 3 are used: goal[2] is the level index 0 to 5 and goal[3] is the round, 0
     * or 1. The points needed are pointTable[level][3 * goal[3] + rating], so each round has three
     * thresholds, picked by the rating already earned.
     */
    static byte[] goal = {0, 0, 0, 0};
    /**
     * Index of the trkProp section under the skater. setupTrack resets it to 0, and the section
     * search only ever moves it forward.
     */
    static byte curTrk = 0;
    /**
     * Message phase of a run. It is 0 while the start bubble grows, 1 or 2 and then 3 once the
     * start card is fully shown, and -2 while riding. It is -1 while the result picture and result
     * bubble play, 6 or 7 and then 8 for the full result card, and 10 once that card is left.
     * paint and keyPressed move it between these values, and state 19 later reuses it as a colour
     * counter.
     */
    static byte msgPhase = 0;
    /**
     * levelId whose objects and maps were last loaded. Level-load step 1 jumps to step 5 when it
     * matches, and the starting -1 matches no level.
     */
    static byte loadedLevel = -1;
    /**
     * Pause menu entry, 0 to 4, used as an index into PAUSE_MENU.
     */
    static byte pauseIndex = 0;
    /**
     * Main menu entry, 0 to 6, used as an index into MAIN_MENU; updateMenuOption sets its starting
     * value.
     */
    static byte menuIndex = 0;
    // 8 means music off, 9 means music on
    static byte musicState = 9;
    /**
     * Start-up loading step passed to loadResource, 0 to 23. State 15 also reads 0 as meaning that
     * start-up loading has not run yet.
     */
    static byte loadStep;
    /**
     * Level loading step, 0 to 7. It is shown as the progress bar in state 9 and reset to 0 by the
     * last step.
     */
    static byte levelLoadStep = 0;
    /**
     * levelId for each level number 1 to 6. levelId picks the track table, the maps and the tile
     * lookup: below 4 one flat scrolling map, 4 a ramp map that repeats, and 5 and 6 flat and ramp
     * sections taking turns.
     */
    static final byte[] LEVEL_TYPES = {4, 1, 2, 5, 3, 6};
    /**
     * Level number shown to the player, 1 to 6; most tables are indexed with levelNumber - 1.
     */
    static byte levelNumber = 1;
    static byte levelId = 4;
    /**
     * 1 when the goal was met and 2 when it was missed; it picks which result picture animation
     * paint plays.
     */
    static byte resultType;

    /**
     * Text of the current card; '#' marks the line breaks for drawMessage.
     */
    static String message;
    /**
     * Scratch buffer used for placeholder filling in chooseMessage and dropped once that is done.
     */
    static StringBuffer textBuffer;
    static String label;

    /**
     * The last two entries are not menu entries but the OFF and ON suffixes for MUSIC, reached
     * through musicState - 1.
     */
    static final String[] MAIN_MENU = {"NEW GAME", "CONTINUE", "FREE TOUR", "CONTROLS", "MUSIC: ", "ABOUT", "EXIT",
            "OFF", "ON"};
    /**
     * Same scheme as MAIN_MENU, with OFF and ON reached through musicState - 3.
     */
    static final String[] PAUSE_MENU = {"RESUME", "MENU", "CONTROLS", "MUSIC: ", "EXIT", "OFF", "ON"};
    /**
     * Indexed by goal level 0 to 5 to fill the '|' placeholder in messages.
     */
    static final String[] SPONSORS = {"Skate Tribe", "Holly Grab", "Sam's Wear", "Bluefin Games", "Slamer Shoes",
            "114 Video"};
    /**
     * Same names as TRICK_NAMES but with '#' line breaks so they fit drawMessage; indexed by goal
     * level to fill the '%' placeholder.
     */
    static final String[] TRICK_NAMES_WRAPPED = {"flip#", "grab#", "slide#", "ollie 360#", "wheeling#",
            "flip 360 & varial#flip "};
    /**
     * Indexed by goal level; the pause and free tour goal texts use it to name the trick of round
     * 1.
     */
    static final String[] TRICK_NAMES = {"flip", "grab", "slide", "ollie 360", "wheeling", "flip 360 & varial flip"};
    /**
     * Labels of the two rounds on the free tour screen: round 0 on the upper row (y 123) and round
     * 1 on the lower row (y 143).
     */
    static final String[] TOUR_MODES = {"CONTEST", "SPONSOR"};
    /**
     * drawAboutPage draws these in five pages using fixed start and count pairs that cover entries
     * 0 to 34, so adding or removing an entry also needs those pairs changed.
     */
    static final String[] CREDITS = {
        "Info and support:", "www.bluefin.example", "support@bluefin.example", "",
        "Skate&Slam", "Version 0.1.5", "Copyright 2004 Bluefin Games", "Credits",
        "", "Producer", "Ada Brook", "", "Executive Producer", "Ben Carter", "",
        "Design", "Cora Dale", "", "Artist", "Dan Evans", "", "Programming",
        "Eli Frost", "Sound", "Faye Grant", "", "Quality Assurance",
        "Gil Hart", "Hana Irwin", "Ivo Jones", "Jade Kerr",
        "Kai Lowe", "Lena Moss", "Max North",
        "Nia Oakes"};
    /**
     * drawControls draws these one entry per line, starting at y 18.
     */
    static final String[] CONTROLS = {
        "Controls", "", "2&UP: trick", "4&LEFT: brake or trick",
        "6&RIGHT: forward or trick", "5&8&DOWN: jump or trick",
        "Right Soft: call menu", "Left Soft: previous menu"};

    /**
     * About screen page, 0 to 5. paint shows the next page each time aboutTimer returns to 0, and
     * goes back to the menu after page 4.
     */
    static int aboutPage;
    // -1 while the host has paused the game, 0 once startApp resumes it
    static int runState;
    /**
     * Counts paints on the about screen. It returns to 0 every 40 paints, and a page is drawn only
     * when it is 0.
     */
    static int aboutTimer;

    /**
     * Image slots as used here: 0 first splash, 1 digit strip, 2 menu sheet, 3 and 4 help
     * pictures, 7 and 8 object sheets, 9 splash. Slots are set to null to free memory and reloaded
     * when needed.
     */
    public static Image[] images = new Image[10];
    /**
     * Tile sheet of the loaded level, with 16 tiles of 16 by 16 pixels per row. It is v.png for
     * levelId up to 3 and f.png otherwise.
     */
    static Image tileImage = null;

    /**
     * Distance covered in this frame, velocity * frameTime / 256, capped at 16 or 24; position
     * moves by half of it.
     */
    static int frameStep;
    /**
     * Speed of the result picture animation; it grows by 2 per frame while the picture moves.
     */
    static int dropSpeed;
    /**
     * Position of the result picture along its path: its y when the run failed, its x when it was
     * won.
     */
    static int dropPos;
    /**
     * Width of the growing message bubble, in steps of 8 up to 168. While it is not 0, paint does
     * not redraw the world.
     */
    static int boxWidth;
    /**
     * Animation counter 0 to 5 for the kid sprite. Divided by 2 it gives animation 0, 1 or 2, each
     * shown for two paints.
     */
    static int kidFrame;
    /**
     * Distance travelled inside the current ramp section of a level whose levelId is above 3. It
     * drives layer 1 scrolling and the ground sinking near a section end.
     */
    static int sectionPos;
    /**
     * Last HUD values drawn. The starting -2 differs from every value, including the -1 used for
     * no label, so the first ride frame always draws the bar.
     */
    static int lastTrickLabel = -2;
    static int lastComboLabel = -2;
    static int lastScore = -2;
    /**
     * Row of the free tour cursor: 123 chooses round 0 and 143 chooses round 1.
     */
    static int tourCursorY = 123;
    /**
     * y of the choice cursor in state 19: 80 for the first answer, 80 + bigFontHeight for the
     * second.
     */
    static int choiceY = 80;

    /**
     * Time the HUD last drew a trick label; endRun waits until 2 s after it before ending the run.
     */
    static long lastTrickTime;
    /**
     * Time the pending bonus points were added to the score; sprite 12 is drawn for 2 s after it.
     */
    static long bonusTime;
    /**
     * Start time of the riding part. It is held at now until riding begins, moved forward by any
     * pause, and used for the 53 s limit of levelId 4.
     */
    static long runStartTime;
    /**
     * Time the pause began; resuming adds the paused span to every running timer.
     */
    static long pauseStart;
    /**
     * Start time of the current message or result picture step; keyPressed does not advance a card
     * within 1 s of it.
     */
    static long msgTime;
    /**
     * Frame start time, set at the top of each loop pass and used by all timers for that frame.
     */
    static long now;
    static long oldTime;

    /**
     * Length of the last frame in ms, clamped to 75..225. One slow frame therefore moves the
     * skater at most three times a normal step.
     */
    static int frameTime;
    static Random random;
    /**
     * Ride physics and score, shared with the drawing and end-of-run code here.
     */
    static GameState gameState;
    /**
     * Owning MIDlet; run calls destroyApp and notifyDestroyed on it when the loop ends.
     */
    static cMIDlet midlet;

    /**
     * Font for labels and menus; its height also spaces the menu rows.
     */
    static final Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final short bigFontHeight = (short) bigFont.getHeight();
    static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final short smallFontHeight = (short) smallFont.getHeight();

    /**
     * Ramp section table for levelId above 3, filled by setupTrack. Row 0 holds section start
     * positions and row 1 holds 1 for ramp sections.
     */
    static short[][] trkProp = new short[2][8];
    /**
     * Number of trkProp columns in use; the last one is the end sentinel.
     */
    static short propCount;
    /**
     * Ground steps at half scale: trkX[i] is where step i starts and trkHeight[i] is its height,
     * and trkX[trkCount] ends the table.
     */
    static short[] trkX = new short[24];
    static short[] trkHeight = new short[24];
    /**
     * Index of the last ground step, which is also the index of the end sentinel in trkX.
     */
    static short trkCount = 0;
    /**
     * Vertical view shift: the negated ground height, plus 16 on ramp sections. paint uses it to
     * place the skater, the layers and the objects.
     */
    static short groundY;

    /**
     * Raw object files of the six levelIds, read at start-up and parsed by loadItems.
     */
    static byte[][] levelObjects = new byte[6][];
    /**
     * Rows of x, type and height, already scaled by loadItems.
     */
    static short[][] items = new short[50][3];
    /**
     * Number of rows of items in use.
     */
    static short itemCount;
    /**
     * First item the skater has not yet passed; both the ride loop and paint start scanning from
     * here.
     */
    static short curObject;
    /**
     * Track length of the loaded level, taken from LEVEL_LENGTHS; the run ends once position
     * reaches 50 + levelLength.
     */
    static int levelLength;
    /**
     * Ground step the skater was last found on; the step search resumes from here.
     */
    static int curTrkSeg;
    /**
     * Track length for each levelId, index 0 to 5.
     */
    static final int[] LEVEL_LENGTHS = {3238, 3400, 6438, 6438, 6112, 6208};
    /**
     * Frames since the last forced garbage collection.
     */
    static int gcCounter = 0;

    /**
     * Saved progress: [0] is the round (0 or 1) and [1] is the level index (0 to 5) of the next
     * challenge.
     */
    static byte[] progress = new byte[2];
    /**
     * For each level, how many times each round's goal has been met, 0 to 3. The count also picks
     * the next threshold.
     */
    static byte[][] ratings = new byte[6][2];
    /**
     * Best score per level and round, kept for free tour runs as well as challenges.
     */
    static int[][] bestScores = new int[6][2];

    /**
     * Sprite sheets by id, filled by loadSprite. As used here: 0 to 9 are the rider sheets picked
     * by gameState.skater, 10 and 11 the kid, 12 the bonus marker, 13 the result picture, 14 and
     * 15 the trick and combo labels, 16 a trick effect, 17 a one-shot animation and 18 the finish
     * sprite.
     */
    static SpriteSheet[] sprites = new SpriteSheet[19];
    /**
     * Visibility and position of the rider sheets 0 to 9; the blink timer in paint toggles the
     * visibility.
     */
    static boolean[] spriteVisible = new boolean[10];
    static int[] spriteX = new int[10];
    static int[] spriteY = new int[10];
    /**
     * One slot per object type 0 to 23, filled by paint each frame; type 20 objects share slots
     * from 20 upward. updateState clears all slots on each ride frame.
     */
    static boolean[] objVisible = new boolean[24];
    static int[] objX = new int[24];
    static int[] objY = new int[24];

    // Per object type: source x, source y, width, height, image index
    static final short[][] OBJECT_RECTS = {{72, 96, 37, 27, 7}, {113, 0, 59, 36, 7}, {0, 0, 75, 48, 8},
            {142, 76, 28, 11, 7}, {118, 82, 23, 26, 7}, {36, 46, 44, 39, 7}, {66, 0, 47, 46, 7}, {80, 46, 30, 47, 7},
            {36, 85, 36, 38, 7}, {0, 35, 36, 52, 7}, {36, 85, 36, 38, 7}, {0, 87, 36, 36, 7}, {141, 87, 31, 34, 7},
            {142, 36, 30, 40, 7}, {0, 87, 36, 36, 7}, {0, 87, 36, 36, 7}, {109, 108, 25, 15, 7},
            {109, 108, 25, 15, 7}, {109, 108, 25, 15, 7}, {109, 108, 25, 15, 7}, {0, 0, 66, 35, 7},
            {0, 0, 66, 35, 7}, {0, 0, 66, 35, 7}, {105, 0, 32, 16, 7}};
    /**
     * Height of each object type, used to rest the object's bottom on the ground line when it is
     * placed.
     */
    static final short[] OBJECT_HEIGHTS = {25, 34, 42, 8, 22, 35, 40, 42, 35, 42, 34, 32, 27, 35, 30, 30, 12, 12, 12,
            12, 34, 34, 34, 16};

    /**
     * Time the last sprite file was opened; loadResource waits 500 ms from it before opening the
     * next one.
     */
    static long loadTimer = 0L;
    /**
     * Set once finish braking starts; from then on isRunOver always returns true.
     */
    public static boolean finishing = false;
    /**
     * Messages of exceptions caught in run and initGame, appended in order.
     */
    String errorLog = "";

    /**
     * Tile bytes of both layers, one byte per 16-pixel tile in row order: layer 0 starts at offset
     * 0 and layer 1 at offset 7000.
     */
    static byte[] mapData = new byte[9000];
    /**
     * Map files 7 to 12 of the data file. Each starts with a little-endian width and height in
     * tiles, followed by the tile bytes.
     */
    static byte[][] mapFiles = new byte[6][];
    static int[] mapWidths = new int[6];
    static int[] mapHeights = new int[6];
    /**
     * Width and height in tiles of the map that loadMap copied into each layer.
     */
    static int[] layerWidth = new int[2];
    static int[] layerHeight = new int[2];
    /**
     * Start of each layer in mapData; preloadMaps sets these to 0 and 7000.
     */
    static int[] layerOffset = new int[2];
    /**
     * Which layers drawWorld may scroll. At most one is drawn, and layer 0 takes precedence.
     */
    static boolean[] layerVisible = new boolean[2];
    /**
     * Scroll position of each layer, set by paint from the ride state.
     */
    static int[] layerX = new int[2];
    static int[] layerY = new int[2];
    /**
     * Layer whose width tileAt and tileAtLoop use as the row stride.
     */
    static int activeLayer;
    /**
     * World offset of the current section, added to the layer scroll; resetSprites sets both
     * values to 0.
     */
    static int sectionX;
    static int sectionY;
    /**
     * Set by tileAtSplit when a ramp tile needs the overlay picture. drawTiles then draws
     * images[7] at markerX, markerY from the tile corner and clears the flag.
     */
    static boolean markerPending = false;
    static int markerX;
    static int markerY;

    /**
     * 192 by 192 ring buffer of tiles. World coordinates map into it modulo its size, so only
     * newly exposed rows and columns have to be drawn.
     */
    static Image bgBuffer = null;
    /**
     * Tile-aligned world rectangle the buffer currently holds; a negative cachedLeft makes
     * drawScrolled fill the whole buffer.
     */
    static int cachedLeft;
    static int cachedTop;
    static int cachedRight;
    static int cachedBottom;

    /**
     * Cleared before each repaint request and set at the end of paint.
     */
    boolean painted = false;

    /**
     * Start offsets of the tunes in sound.bin: tune k is bytes soundOffsets[k] to soundOffsets[k +
     * 1], and the last entry equals the length of soundData. Example: tune 6 spans 2552 to 2999,
     * which is 447 bytes.
     */
    static short[] soundOffsets = {0, 1673, 1799, 1937, 2193, 2385, 2552, 2999, 3391, 3518, 3645, 3775};
    /**
     * Number of bytes actually read from sound.bin.
     */
    int soundLength;
    byte[] soundData = new byte[3775];
    byte[] dataTmp = new byte[200];

    /**
     * One MIDI player per tune index 0 to 10; loadSounds creates only those for tunes 0, 6 and 7.
     */
    static Player[] player;
    /**
     * Tune waiting to start, or -1. playSound sets it and playPendingSound starts it.
     */
    private static int queuedSound = -1;
    /**
     * Tune most recently started, or -1; flushSound and the player listener stop it.
     */
    private static int playingSound = -1;
    /**
     * Time the last tune stopped; a new tune starts only 200 ms later.
     */
    private static long soundStopTime;
    /**
     * Set by the STARTED event and cleared by END_OF_MEDIA or STOPPED; no new tune starts while it
     * is set.
     */
    static boolean playerStarted = false;

    /**
     * Only sets up the shared MIDlet, the random source and the player slots; loading happens
     * later on the game thread in initGame.
     */
    public SkateCanvas(cMIDlet mid) {
        midlet = mid;
        random = new Random();
        player = new Player[11];
    }

    /**
     * True until the first level's round 0 goal has been met once, which this code treats as
     * having no saved progress.
     */
    static boolean isFirstLevelUnrated() {
        if (ratings[0][0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * True once the last level's round 1 goal has been met three times, which marks the end of the
     * game.
     */
    static boolean isGameComplete() {
        if (ratings[5][1] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Picks the entry the main menu starts on: NEW GAME without progress, FREE TOUR when the game
     * is complete, CONTINUE otherwise.
     */
    static void updateMenuOption() {
        if (isFirstLevelUnrated()) {
            menuIndex = 0;
        } else if (isGameComplete()) {
            menuIndex = 2;
        } else {
            menuIndex = 1;
        }
    }

    /**
     * Returns a value from min to max inclusive. Example: randomInRange(3, 6) is 3 plus a
     * remainder modulo 4, so 3, 4, 5 or 6.
     */
    static int randomInRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    // Picks a message for the given type and builds its text from the text table
    static void chooseMessage(int msg, int arg1, int arg2, int type) {
        // The msg argument is replaced for every type 0 to 3: type 0 is the start message, 1 goal
        // met, 2 goal missed and 3 the challenge intro. For types 0 to 2, round 0 uses messages 1
        // to 8 and round 1 uses messages 12 to 16.
        if (type != 3) {
            if (progress[0] == 0) {
                if (type == 0) {
                    // In round 0 the start message is 2 once this level already has a first
                    // rating, and 1 otherwise.
                    if (ratings[levelNumber - 1][0] >= 1) {
                        msg = randomInRange(2, 2);
                    } else {
                        msg = randomInRange(1, 1);
                    }
                } else if (type == 1) {
                    msg = randomInRange(3, 6);
                } else if (type == 2) {
                    msg = randomInRange(7, 8);
                }
            } else if (type == 0) {
                msg = randomInRange(12, 12);
            } else if (type == 1) {
                msg = randomInRange(13, 13);
            } else if (type == 2) {
                msg = randomInRange(14, 16);
            }
        } else {
            // Intro texts: in round 0, level 1 always gets 17 and the other levels get any of 17
            // to 33; in round 1 each level has its own range.
            if (progress[0] == 0) {
                if (levelNumber == 1) {
                    msg = randomInRange(17, 17);
                } else {
                    msg = randomInRange(17, 33);
                }
            } else if (levelNumber == 1) {
                msg = randomInRange(18, 19);
            } else if (levelNumber == 2) {
                msg = randomInRange(25, 26);
            } else if (levelNumber == 3) {
                msg = randomInRange(27, 30);
            } else if (levelNumber == 4) {
                msg = randomInRange(23, 24);
            } else if (levelNumber == 5) {
                msg = randomInRange(20, 22);
            } else {
                msg = randomInRange(31, 32);
            }
            // Challenge messages 17 to 33 map to CHALLENGE_TRICKS columns 0 to 16, so every
            // challenge message needs its own column. challenge[] gets the skater sprite, its
            // animation, the trick label animation and the column index.
            challenge[0] = CHALLENGE_TRICKS[0][msg - 17];
            challenge[1] = CHALLENGE_TRICKS[1][msg - 17];
            challenge[2] = CHALLENGE_TRICKS[2][msg - 17];
            challenge[3] = (byte) (msg - 17);
        }
        try {
            int pos = 0;
            try {
                // Walks the table described at textData. Example with count 33 and msg 3: the text
                // starts at 1 + 33 + textData[1] + textData[2] and is textData[3] bytes long.
                byte count = textData[pos++];
                int skip = 0;
                int start = pos + count;
                for (int k = 0; k < msg - 1; k++) {
                    skip += textData[1 + k];
                }
                message = new String(textData, start + skip, textData[msg]);
                textBuffer = new StringBuffer(message);
                // For '*' (the points needed) and '|' (the sponsor of the goal level), the marker
                // becomes a space and the value is inserted in front of it. Only the first marker
                // of each kind is replaced.
                int index = message.indexOf("*");
                if (index != -1) {
                    textBuffer.setCharAt(index, ' ');
                    textBuffer.insert(index,
                            GameState.pointTable[levelNumber - 1][3 * goal[3] + ratings[goal[2]][goal[3]]]);
                    message = textBuffer.toString();
                }
                int index1 = message.indexOf("|");
                if (index1 != -1) {
                    textBuffer.setCharAt(index1, ' ');
                    textBuffer.insert(index1, SPONSORS[goal[2]]);
                    message = textBuffer.toString();
                }
                // For '%' the trick name goes after the space left by the marker, because index2
                // is moved past it first.
                int index2 = message.indexOf("%");
                if (index2 != -1) {
                    textBuffer.setCharAt(index2++, ' ');
                    textBuffer.insert(index2, TRICK_NAMES_WRAPPED[goal[2]]);
                    message = textBuffer.toString();
                }
                // Clearing resultPending here is why callers that start a challenge set it again
                // after calling this method.
                textBuffer = null;
                resultPending = false;
            } catch (Exception e) {
                System.out.println("Fatal Error:Couldn't read text ");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads entries 1 to 6 of the open data file, one object file per levelId.
     */
    static void loadLevelObjects() {
        for (int k = 0; k < 6; k++) {
            levelObjects[k] = cMIDlet.loadData(1 + k, null, 0);
        }
    }

    /**
     * Level object file: a 2-byte little-endian count, then x, type and height for each object, 2
     * bytes each. x and height are stored at half scale and type 10 higher. items has 50 rows,
     * so a level may hold at most 50 objects. A read failure goes to the free tour screen (state
     * 7).
     */
    static void loadItems(int level) {
        try {
            int pos = 0;
            // Example: stored values 100, 12 and 5 become x 200, type 2 and height 10.
            itemCount = (short) cMIDlet.readLittleEndian(levelObjects[level], pos, 2);
            pos += 2;
            for (short s = 0; s < itemCount; s++) {
                items[s][0] = (short) (cMIDlet.readLittleEndian(levelObjects[level], pos, 2) * 2);
                pos += 2;
                items[s][1] = (short) (cMIDlet.readLittleEndian(levelObjects[level], pos, 2) - 10);
                pos += 2;
                items[s][2] = (short) (cMIDlet.readLittleEndian(levelObjects[level], pos, 2) * 2);
                pos += 2;
            }
        } catch (Exception e) {
            System.out.println("Fatal error in ReadLevelObject(" + level + ")");
            state = 7;
        }
    }

    /**
     * Keeps all six map files in memory and reads each size header once, so loadMap only has to
     * copy bytes.
     */
    static void preloadMaps() {
        try {
            for (int k = 0; k < 6; k++) {
                mapFiles[k] = cMIDlet.loadData(7 + k, null, 0);
                mapWidths[k] = cMIDlet.readLittleEndian(mapFiles[k], 0, 2);
                mapHeights[k] = cMIDlet.readLittleEndian(mapFiles[k], 2, 2);
            }
            layerOffset[0] = 0;
            layerOffset[1] = 7000;
        } catch (Exception e) {
            System.out.println("Fatal error in preloadMap");
        }
    }

    static void loadMap(int map, int layer) {
        // Copies the tile bytes after the 4-byte header into the layer's region of mapData. A map
        // copied to layer 1 must fit in the 2000 bytes after offset 7000, or arraycopy throws and
        // the error is printed.
        try {
            layerWidth[layer] = mapWidths[map];
            layerHeight[layer] = mapHeights[map];
            System.arraycopy(mapFiles[map], 4, mapData, layerOffset[layer], mapFiles[map].length - 4);
        } catch (Exception e) {
            System.out.println("Fatal error in loadMap");
        }
    }

    // Draws up to six lines separated by '#'
    static void drawMessage(Graphics g, int x, int y, String text) {
        // Always draws six lines; once the text runs out, start is held at its end, so the
        // remaining lines are empty strings. Each line moves y down by the font height less 2,
        // except a line taken from a text that begins with '#'.
        int start = 0;
        g.setFont(smallFont);
        g.setColor(0);
        g.setClip(0, 0, 176, 204);
        for (int line = 0; line < 6; line++) {
            int nextBreak = text.indexOf('#', start);
            if (nextBreak == -1) {
                nextBreak = text.length();
            }
            g.drawString(text.substring(start, nextBreak), x, y, Graphics.TOP | Graphics.LEFT);
            start = nextBreak + 1;
            if (start > text.length()) {
                start = text.length();
            }
            if (nextBreak != 0) {
                y += smallFontHeight - 2;
            }
        }
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int c) {
        // Draws the text in black one pixel left, right, up and down, then in colour c on top,
        // giving a one-pixel outline.
        g.setFont(bigFont);
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(c);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a right-aligned number ending at x, using digit row 'row' of the number image
    static void drawNumber(Graphics g, int value, int x, int y, int row) {
        // In images[1], digit d of row r sits at x d * 12 and y r * 13, and the minus sign is at x
        // 120. Digits are drawn right to left, 12 pixels each. Example: 305 at x 170 draws 5 at
        // 158, 0 at 146 and 3 at 134; a value of 0 still draws one digit.
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        do {
            x -= 12;
            int digit = value % 10;
            value /= 10;
            g.setClip(x, y, 12, 13);
            g.drawImage(images[1], x - digit * 12, y - row * 13, Graphics.TOP | Graphics.LEFT);
        } while (value > 0);
        if (negative != 0) {
            x -= 12;
            g.setClip(x, y, 12, 13);
            g.drawImage(images[1], x - 120, y - row * 13, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Updates the best score and tells whether the current goal was reached
    static boolean recordScore() {
        // The best score is kept in free tour too, but there the goal check is skipped, as it also
        // is once a rating reaches 3. Example: round 1 with rating 2 compares the score with
        // column 3 * 1 + 2 = 5 of the level's pointTable row.
        if (gameState.score > bestScores[goal[2]][goal[3]]) {
            bestScores[goal[2]][goal[3]] = gameState.score;
        }
        if (!freeTour && ratings[goal[2]][goal[3]] < 3) {
            if (gameState.score >= GameState.pointTable[goal[2]][3 * goal[3] + ratings[goal[2]][goal[3]]]) {
                return true;
            }
        }
        return false;
    }

    static void setLayersVisible(int on) {
        // Layer 0 is the flat map, which levelId 4 lacks, and layer 1 is the ramp map, present
        // only above levelId 3. Pass 0 to hide the layers and any other value to show them.
        if (levelId != 4) {
            if (on == 0) {
                layerVisible[0] = false;
            } else {
                layerVisible[0] = true;
            }
        }
        if (levelId > 3) {
            if (on == 0) {
                layerVisible[1] = false;
            } else {
                layerVisible[1] = true;
            }
        }
    }

    static void drawDialog(Graphics g, int x, int y, int w, int h) {
        // White rounded box with a black border inset by one pixel at the left and top; the fill
        // is 2 pixels taller than h.
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        g.fillRoundRect(x, y, w, h + 2, 4, 4);
        g.setColor(0);
        g.drawRoundRect(x + 1, y + 1, w - 4, h - 2, 4, 4);
    }

    // Speech bubble, centred horizontally, with a pointer below it
    static void drawCard(Graphics g, int x, int y, int w, int h) {
        // The box is centred using w alone, and the pointer triangle always ends at x 100, about
        // 20 pixels below the box.
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        g.fillRoundRect((176 - w) / 2, y, w, h + 2, 8, 4);
        g.setColor(0);
        g.drawRoundRect((176 - w) / 2 + 1, y + 1, w - 4, h - 2, 8, 4);
        g.setColor(16777215);
        g.fillTriangle(76, y + h - 2, 93, y + h - 2, 100, y + h + 20);
        g.setColor(0);
        g.drawLine(78, y + h, 100, y + h + 21);
        g.drawLine(93, y + h, 100, y + h + 21);
    }

    static void resetProgress() {
        // Clears progress and ratings and saves them; best scores and the music switch are kept.
        progress[0] = 0;
        progress[1] = 0;
        for (int k = 0; k < 6; k++) {
            ratings[k][0] = 0;
            ratings[k][1] = 0;
        }
        saveRecords();
    }

    void initGame() {
        // Runs on the game thread before the main loop. It loads the menu pictures, the digits,
        // the help pictures, the tunes and the saved record, then leaves state 15 with loadStep 0
        // so that the next paint moves on to start-up loading (state 4).
        System.gc();
        clearKeys();
        bgBuffer = Image.createImage(192, 192);
        loadImageFile(2, "/menu.png");
        loadImageFile(1, "/number.png");
        loadImageFile(4, "/help1.png");
        loadImageFile(3, "/help2.png");
        loadSounds();
        gameState = new GameState();
        loadRecords();
        state = 15;
        loadStep = 0;
        showHelp = true;
    }

    static void loadImageFile(int index, String picName) {
        // On failure the slot keeps its previous value and only a line is printed, so callers that
        // need the picture check it for null.
        try {
            images[index] = Image.createImage(picName);
        } catch (Exception e) {
            System.out.println("load image " + picName + "err");
        }
    }

    // Loads one step of the startup resources; returns false when the step has to be retried
    static boolean loadResource(int step) {
        // Steps 0 to 3 read the text table, object files, maps and palettes from one data file.
        // Steps 4 to 22 load sprite ids 0 to 18 (step minus 4) from the sprite files: ids 0 to 9
        // with palette 0, ids 10, 11 and 18 with palette 1, and ids 12 to 17 with palette 2.
        if (step == 0) {
            cMIDlet.openDataFile("/data.bin");
            textData = cMIDlet.loadData(0, null, 0);
        } else if (step == 1) {
            loadLevelObjects();
        } else if (step == 2) {
            preloadMaps();
        } else if (step == 3) {
            SpriteSheet.loadPalette("/0.pal", 0);
            SpriteSheet.loadPalette("/1.pal", 1);
            SpriteSheet.loadPalette("/2.pal", 2);
            cMIDlet.closeDataFile();
        } else {
            step -= 4;
            if (step == 0) {
                cMIDlet.openDataFile("/spts.bin");
                loadTimer = System.currentTimeMillis();
            }
            if (step < 10) {
                // Before ids 5 and 8 the next sprite file is opened, but only once 500 ms have
                // passed since the last open. Until then the current file is closed and returning
                // false makes state 4 retry the same step on a later frame.
                if (step == 5) {
                    if (System.currentTimeMillis() - loadTimer <= 500L) {
                        cMIDlet.closeDataFile();
                        return false;
                    }
                    cMIDlet.openResource("/spts2.bin");
                    loadTimer = System.currentTimeMillis();
                }
                if (step == 8) {
                    if (System.currentTimeMillis() - loadTimer <= 500L) {
                        cMIDlet.closeDataFile();
                        return false;
                    }
                    cMIDlet.openResource("/spts4.bin");
                }
                loadSprite(step, 0);
            } else if (step < 12) {
                loadSprite(step, 1);
            } else if (step < 18) {
                loadSprite(step, 2);
            } else if (step == 18) {
                loadSprite(step, 1);
                cMIDlet.closeDataFile();
            }
        }
        return true;
    }

    // Slows the skater down at the end of the run; returns true once it has stopped
    public boolean brakeAtFinish() {
        // Level 4 brakes while finishOffset is below 30; other levels brake until position is 40
        // past the finish at 50 + levelLength. While braking, trick states 5 and 6 are cancelled
        // and speed drops by 10 a frame but not below 15, unless trick state 3 is running.
        // Example: 48, 38, 28, 18, then 8 is raised to 15.
        finishing = true;
        if (levelId == 4) {
            if (finishOffset < 30) {
                if (gameState.trickState != 6) {
                    if (gameState.trickState == 5) {
                        gameState.trickState = -1;
                    }
                } else {
                    gameState.trickState = -1;
                }
                if (gameState.velocity > 15) {
                    gameState.velocity -= 10;
                }
                if (gameState.velocity < 15 && gameState.trickState != 3) {
                    gameState.velocity = 15;
                }
                finishOffset += frameStep / 2;
                return false;
            }
        } else if (gameState.position < 50 + levelLength + 40) {
            if (gameState.trickState != 6) {
                if (gameState.trickState == 5) {
                    gameState.trickState = -1;
                }
            } else {
                gameState.trickState = -1;
            }
            if (gameState.velocity > 15) {
                gameState.velocity -= 10;
            }
            if (gameState.velocity < 15 && gameState.trickState != 3) {
                gameState.velocity = 15;
            }
            return false;
        }
        // After braking, a trick that is still running holds speed at 0 until it ends; only then
        // does the run count as stopped.
        if (gameState.trickState != -1) {
            if (gameState.velocity > 0) {
                gameState.velocity = 0;
            }
            return false;
        }
        return true;
    }

    public void endRun() {
        // Called every frame once braking is done. Nothing is decided until any pending bonus has
        // been added and 2 s have passed since a trick label was last drawn.
        if (gameState.velocity > 0) {
            gameState.velocity = 0;
        }
        gameState.finish();
        if (!gameState.bonusPending && now - lastTrickTime > 2000L) {
            repaintNeeded = true;
            inputLocked = false;
            if (!freeTour) {
                // resultPending makes the challenge result be chosen only once: recordScore picks
                // the win or miss message, the kid animation and the tune. Unless a result card is
                // already up (phase 6 or more), the result picture starts at phase -1.
                if (resultPending) {
                    if (recordScore()) {
                        resultType = 1;
                        chooseMessage(4, 0, 0, 1);
                        resultPending = false;
                        sprites[10].setAnim(2);
                        playSound(6, 1);
                    } else {
                        resultType = 2;
                        chooseMessage(7, 0, 0, 2);
                        resultPending = false;
                        sprites[10].setAnim(1);
                        playSound(7, 1);
                    }
                    dropSpeed = 0;
                    if (msgPhase < 6) {
                        clearKeys();
                        msgPhase = -1;
                    }
                }
            } else {
                // Free tour only records the best score and shows the score screen.
                recordScore();
                state = 5;
            }
            objVisible[2] = false;
        }
    }

    public boolean isRunOver() {
        // Once finishing is set this stays true, so braking continues on every frame.
        if (finishing) {
            return true;
        }
        if (levelId == 4) {
            // Level 4 lasts 53 s of riding, and in a challenge it ends earlier once the score
            // reaches the goal. Either way the end also waits until sectionPos passes 300 and the
            // trick state is -1 or 6.
            if (now - runStartTime < 53000L) {
                if (freeTour) {
                    return false;
                }
                if (gameState.score < GameState.pointTable[levelNumber - 1][3 * goal[3] + ratings[goal[2]][goal[3]]]) {
                    return false;
                }
            }
            if (sectionPos > 300) {
                if (gameState.trickState != -1 && gameState.trickState != 6) {
                    return false;
                }
                return true;
            }
        } else if (!onRail) {
            if (gameState.position >= 50 + levelLength) {
                return true;
            }
        }
        return false;
    }

    public void updateSpeed() {
        // At the end of a run, every frame locks input, clears keys, stops the blink and brakes
        // until endRun can run.
        if (isRunOver()) {
            inputLocked = true;
            clearKeys();
            gameState.blinkTimer = 0;
            if (brakeAtFinish()) {
                endRun();
            }
        } else if (levelId > 3) {
            if (trkProp[1][curTrk] == 1 || onRail) {
                if (gameState.groundHeight == 0 && msgPhase == -2) {
                    if (gameState.trickState != 5 && gameState.trickState != 3) {
                        if (gameState.velocity <= 78) {
                            gameState.velocity += 4;
                            return;
                        }
                        gameState.velocity = 80;
                        return;
                    }
                }
            }
            if (!onRail && gameState.velocity >= 68) {
                gameState.velocity -= 4;
            }
        }
    }

    public void run() {
        // State 16 shows the first splash while initGame runs, because the repaint is served
        // before loading starts.
        state = 16;
        repaint();
        serviceRepaints();
        try {
            initGame();
        } catch (Exception e) {
            errorLog = errorLog + e.getMessage();
        }
        System.gc();
        // The loop runs until state becomes 3, which the quit question or key code -11 sets.
        while (state != 3) {
            try {
                oldTime = now;
                now = System.currentTimeMillis();
                if (!hidden) {
                    updateState();
                    // Key aging runs after the update step, so handlers see a fresh press as 1 for
                    // exactly one update. Direction keys then turn to 2 (held) and still count as
                    // pressed, while back (4) and select (6) turn to -1 so one press acts only
                    // once. A -1 slot returns to 0, unless a parked edge from pendingKeys is
                    // applied instead.
                    for (int k = 0; k < 7; k++) {
                        if (pendingKeys[k] == 0) {
                            if (keys[k] == 1) {
                                if (k != 4 && k != 6) {
                                    keys[k] = 2;
                                } else {
                                    keys[k] = -1;
                                }
                            } else if (keys[k] == -1) {
                                keys[k] = 0;
                            }
                        } else {
                            keys[k] = pendingKeys[k];
                            pendingKeys[k] = 0;
                        }
                    }
                    painted = false;
                    repaint();
                    serviceRepaints();
                }
                gcCounter++;
                frameTime = (int) (System.currentTimeMillis() - now);
                // Garbage is collected every 31 frames while frames are fast, and every 51 frames
                // when a frame has run over 75 ms.
                if (frameTime < 75) {
                    if (gcCounter > 30) {
                        gcCounter = 0;
                        System.gc();
                    }
                } else if (gcCounter > 50) {
                    gcCounter = 0;
                    System.gc();
                }
                frameTime = (int) (System.currentTimeMillis() - now);
                // Sleeps for the rest of a 75 ms frame; the clamped frameTime then sizes the next
                // frame's movement.
                if (frameTime < 75) {
                    try {
                        Thread.sleep(75 - frameTime);
                    } catch (Exception e) {
                    }
                }
                frameTime = (int) (System.currentTimeMillis() - now);
                if (frameTime < 75) {
                    frameTime = 75;
                } else if (frameTime > 225) {
                    frameTime = 225;
                }
            } catch (Exception e) {
                errorLog = errorLog + e.getMessage();
            }
        }
        // Leaving the loop ends the MIDlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    void pauseGame() {
        // A ride can be paused only at msgPhase 0 or below, that is while the start bubble grows,
        // during riding, or during the result picture. The object sheets 7 and 8 are freed for the
        // menu screens and reloaded on resume.
        if (state == 1 && msgPhase <= 0) {
            state = 2;
            pauseStart = now;
            fromPause = true;
            repaintNeeded = true;
            images[7] = null;
            images[8] = null;
            System.gc();
        }
    }

    void clearImages() {
        for (byte k = 0; k < images.length; k++) {
            images[k] = null;
        }
        saveRecords();
    }

    void updateState() {
        // Handles input and logic for the current screen, then runs the ride step when state is 1.
        switch (state) {
            case 2:
                if (keys[6] >= 1) {
                    switch (pauseIndex) {
                        case 0:
                            state = 1;
                            hudDirty = true;
                            // Every timer that measures riding is moved forward by the paused
                            // span, so the pause does not count. Example: paused at 10000 ms and
                            // resumed at 14000 ms moves each timer by 4000.
                            gameState.timeBase += now - pauseStart;
                            runStartTime += now - pauseStart;
                            msgTime += now - pauseStart;
                            fromPause = false;
                            // Consumes the select press so the ride check below does not pause
                            // again straight away.
                            keys[6] = -1;
                            loadImageFile(7, "/o1.png");
                            loadImageFile(8, "/o2.png");
                            break;
                        case 1:
                            state = 14;
                            pauseIndex = 0;
                            clearKeys();
                            fromPause = false;
                            updateMenuOption();
                            break;
                        case 2:
                            state = 13;
                            break;
                        case 3:
                            if (musicState == 8) {
                                musicState = 9;
                                break;
                            }
                            musicState = 8;
                            break;
                        case 4:
                            clearKeys();
                            state = 8;
                            break;
                        default:
                            break;
                    }
                    playSound(2, 1);
                    repaintNeeded = true;
                    break;
                }
                // Right or down moves forward and wraps from 4 to 0, while left or up moves back.
                // The used slots are set to -1 so a key that is held down steps only once.
                if (keys[3] < 1 && keys[1] < 1) {
                    if (keys[2] < 1 && keys[0] < 1) {
                        break;
                    }
                    keys[2] = -1;
                    keys[0] = -1;
                    // The pause menu wraps between 0 and 4.
                    pauseIndex--;
                    if (pauseIndex < 0) {
                        pauseIndex = 4;
                    }
                    playSound(1, 1);
                    repaintNeeded = true;
                    break;
                }
                keys[3] = -1;
                keys[1] = -1;
                pauseIndex = (byte) ((pauseIndex + 1) % 5);
                playSound(1, 1);
                repaintNeeded = true;
                break;
            case 4:
                // A false result means the step must be retried, so loadStep moves on only after a
                // success.
                if (loadResource(loadStep)) {
                    loadStep++;
                }
                // There are 23 steps in all: 4 data steps and 19 sprite steps.
                if (loadStep == 23) {
                    state = 14;
                    repaintNeeded = true;
                    playSound(0, 1);
                    updateMenuOption();
                    clearKeys();
                }
                break;
            case 5:
                if (keys[6] >= 1) {
                    state = 7;
                    repaintNeeded = true;
                }
                break;
            case 7:
                if (keys[4] >= 1) {
                    keys[4] = -1;
                    state = 14;
                    playSound(3, 1);
                    repaintNeeded = true;
                    break;
                }
                if (keys[6] >= 1) {
                    playSound(2, 1);
                    // A level can be toured only after its round 0 goal has been met. goal then
                    // takes that level and the round picked by the cursor.
                    if (ratings[levelNumber - 1][0] > 0) {
                        if (tourCursorY == 123) {
                            goal[3] = 0;
                        } else {
                            goal[3] = 1;
                        }
                        goal[2] = (byte) (levelNumber - 1);
                        repaintNeeded = true;
                        state = 12;
                    }
                    break;
                }
                if (keys[0] >= 1) {
                    keys[0] = -1;
                    if (tourCursorY != 123) {
                        playSound(2, 1);
                        tourCursorY = 123;
                        repaintNeeded = true;
                    }
                    break;
                }
                if (keys[1] >= 1) {
                    keys[1] = -1;
                    if (tourCursorY != 143) {
                        playSound(2, 1);
                        tourCursorY = 143;
                        repaintNeeded = true;
                    }
                    break;
                }
                // Right and left step through levels 1 to 6 without wrapping and keep levelId in
                // step with levelNumber.
                if (keys[3] >= 1) {
                    keys[3] = -1;
                    if (levelNumber < 6) {
                        playSound(1, 1);
                        levelNumber++;
                        levelId = LEVEL_TYPES[levelNumber - 1];
                        repaintNeeded = true;
                    }
                    break;
                }
                if (keys[2] >= 1) {
                    keys[2] = -1;
                    if (levelNumber > 1) {
                        playSound(1, 1);
                        levelNumber--;
                        levelId = LEVEL_TYPES[levelNumber - 1];
                        repaintNeeded = true;
                    }
                }
                break;
            case 8:
                if (keys[4] >= 1) {
                    if (fromPause) {
                        state = 2;
                    } else {
                        state = 14;
                    }
                    repaintNeeded = true;
                    playSound(3, 1);
                    break;
                }
                if (keys[6] >= 1) {
                    state = 3;
                }
                break;
            case 9:
                // One step runs per frame, so the progress bar in state 9 moves between the slow
                // steps.
                switch (levelLoadStep) {
                    case 0:
                        // Frees the splash pictures and loads the object sheets before resetting
                        // the sprites and the track.
                        images[9] = null;
                        images[0] = null;
                        System.gc();
                        loadImageFile(7, "/o1.png");
                        loadImageFile(8, "/o2.png");
                        resetSprites();
                        setupTrack();
                        levelLoadStep++;
                        break;
                    case 1:
                        // When this levelId is already loaded, object parsing and the map copies
                        // (steps 2 to 4) are skipped.
                        if (loadedLevel == levelId) {
                            objVisible[2] = false;
                            levelLoadStep = 5;
                            break;
                        }
                        levelLoadStep++;
                        break;
                    case 2:
                        loadItems(levelId - 1);
                        levelLoadStep++;
                        break;
                    case 3:
                        // Ramp map into layer 1: map 4 for levelId 4, map 5 for levelIds 5 and 6.
                        if (levelId > 3) {
                            if (levelId != 5 && levelId != 6) {
                                loadMap(4, 1);
                            } else {
                                loadMap(5, 1);
                            }
                            layerVisible[1] = false;
                        }
                        levelLoadStep++;
                        break;
                    case 4:
                        // Flat map into layer 0: map levelId - 1 for levels 1 to 3, map 3 for
                        // levelIds 5 and 6, and none for 4. Both layers stay hidden until riding
                        // starts.
                        if (levelId != 4) {
                            if (levelId != 6 && levelId != 5) {
                                loadMap(levelId - 1, 0);
                            } else {
                                loadMap(3, 0);
                            }
                            layerVisible[0] = false;
                        }
                        loadedLevel = levelId;
                        levelLoadStep++;
                        break;
                    case 5:
                        // The intro text has to be chosen here, because step 7 reads the sprite
                        // choices it leaves in challenge.
                        if (!freeTour) {
                            chooseMessage(0, 0, 0, 3);
                        }
                        levelLoadStep++;
                        break;
                    case 6:
                        // Frees an image slot and the old tile sheet before loading the new one,
                        // collecting garbage around the load.
                        if (levelId <= 3) {
                            images[6] = null;
                            tileImage = null;
                            System.gc();
                            try {
                                tileImage = Image.createImage("/v.png");
                            } catch (Exception e) {
                            }
                            System.gc();
                        } else {
                            images[5] = null;
                            tileImage = null;
                            System.gc();
                            try {
                                tileImage = Image.createImage("/f.png");
                            } catch (Exception e) {
                            }
                            System.gc();
                        }
                        levelLoadStep++;
                        break;
                    case 7:
                        state = -1;
                        // Loading locked the keys; both kinds of run take them again.
                        inputLocked = false;
                        if (!freeTour) {
                            // A challenge shows the intro (state 18) with the chosen rider sprite
                            // at the top right, its right edge at x 171, and its trick label at 8,
                            // 7.
                            state = 18;
                            setLayersVisible(0);
                            gameState.skater = challenge[0];
                            sprites[challenge[0]].setAnim(challenge[1]);
                            spriteX[challenge[0]] = 171 - sprites[challenge[0]].width;
                            spriteY[challenge[0]] = 35;
                            spriteVisible[challenge[0]] = true;
                            sprites[14].setAnim(challenge[2]);
                            sprites[14].setPosition(8, 7);
                            // The combo label is shown only for trick label animation 6 with a
                            // column other than 0.
                            if (challenge[2] == 6 && challenge[3] != 0) {
                                sprites[15].setAnim(0);
                                sprites[15].setPosition(58, 9);
                            }
                        } else {
                            // A free tour starts riding at once: phase -2, a first move, and both
                            // layers shown.
                            msgPhase = -2;
                            gameState.phase = 0;
                            gameState.move();
                            setLayersVisible(1);
                        }
                        clearKeys();
                        levelLoadStep = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                // BACK returns to the level pick; GO goes to state 17, which shows the loading
                // screen and then starts state 9.
                if (keys[4] >= 1) {
                    state = 7;
                    repaintNeeded = true;
                    playSound(3, 1);
                    break;
                }
                if (keys[6] >= 1) {
                    state = 17;
                }
                break;
            case 13:
                if (keys[4] >= 1) {
                    if (fromPause) {
                        state = 2;
                    } else {
                        state = 14;
                    }
                    repaintNeeded = true;
                }
                break;
            case 14:
                if (keys[6] >= 1) {
                    switch (menuIndex) {
                        case 0:
                            // NEW GAME with saved ratings goes to the reset question (state 19);
                            // with none it falls through and starts like CONTINUE.
                            if (!isFirstLevelUnrated()) {
                                state = 19;
                                resetPrompt = true;
                                freeTour = false;
                                break;
                            }
                            // nothing to reset: start like CONTINUE
                        case 1:
                            state = 15;
                            // The saved progress gives level progress[1] + 1 and round progress[0]
                            // as the goal, and state 15 then loads that level.
                            levelNumber = (byte) (progress[1] + 1);
                            goal[2] = progress[1];
                            goal[3] = progress[0];
                            levelId = LEVEL_TYPES[levelNumber - 1];
                            freeTour = false;
                            break;
                        case 2:
                            state = 7;
                            // Free tour always opens on level 1 with the cursor on round 0.
                            levelNumber = 1;
                            levelId = LEVEL_TYPES[levelNumber - 1];
                            freeTour = true;
                            tourCursorY = 123;
                            break;
                        case 3:
                            state = 13;
                            break;
                        case 4:
                            // Turning music on queues the menu tune at once; turning it off stops
                            // the playing tune.
                            if (musicState == 8) {
                                musicState = 9;
                                playSound(0, 1);
                                break;
                            }
                            musicState = 8;
                            flushSound();
                            break;
                        case 5:
                            state = 23;
                            aboutPage = 0;
                            aboutTimer = 0;
                            break;
                        case 6:
                            state = 8;
                            break;
                        default:
                            break;
                    }
                    // Any selection stops the current tune and clears the keys, so the next screen
                    // starts with no key pressed.
                    flushSound();
                    clearKeys();
                } else if (keys[3] < 1 && keys[1] < 1) {
                    if (keys[2] >= 1 || keys[0] >= 1) {
                        keys[2] = -1;
                        keys[0] = -1;
                        // Back steps skip entries that cannot be chosen. Going below 0 wraps to
                        // EXIT; with no progress FREE TOUR leads on to NEW GAME, and after
                        // completion CONTINUE leads on to NEW GAME.
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 6;
                        } else if (isFirstLevelUnrated() && menuIndex == 2 || isGameComplete() && menuIndex == 1) {
                            menuIndex = 0;
                        }
                        playSound(1, 1);
                    }
                } else {
                    keys[3] = -1;
                    keys[1] = -1;
                    // Forward steps wrap from 6 to 0. From NEW GAME with no progress they skip to
                    // CONTROLS, and after completion they skip to FREE TOUR.
                    menuIndex = (byte) ((menuIndex + 1) % 7);
                    if (menuIndex == 1) {
                        if (isFirstLevelUnrated()) {
                            menuIndex = 3;
                        } else if (isGameComplete()) {
                            menuIndex = 2;
                        }
                    }
                    playSound(1, 1);
                }
                repaintNeeded = true;
                break;
            case 18:
                // BACK leaves the intro for the main menu.
                if (keys[4] >= 1) {
                    state = 14;
                    playSound(3, 1);
                    repaintNeeded = true;
                    break;
                }
                if (keys[6] >= 1) {
                    // If both help pictures loaded, the help picture is shown for a round 0 goal,
                    // or the first time after launch. Its screen (state 25) then starts the run.
                    if (showHelp || goal[3] == 0) {
                        showHelp = false;
                        if (images[3] != null && images[4] != null) {
                            state = 25;
                            repaintNeeded = true;
                            break;
                        }
                    }
                    // Starts the run's start message: places the rider with a first move, picks
                    // the start text (type 0), resets the kid animations and grows the bubble from
                    // phase 0. resultPending is set after chooseMessage because that call clears
                    // it.
                    gameState.phase = 0;
                    gameState.move();
                    chooseMessage(1, 0, 0, 0);
                    sprites[10].setAnim(0);
                    sprites[11].setAnim(0);
                    msgPhase = 0;
                    resultPending = true;
                    repaintNeeded = true;
                    setLayersVisible(1);
                }
                break;
            case 19:
                if (keys[6] >= 1) {
                    if (resetPrompt) {
                        // On the reset question the first row (y 80) is no, which goes back to the
                        // menu. Yes wipes progress and starts level 1, round 0.
                        if (choiceY == 80) {
                            state = 14;
                            resetPrompt = false;
                        } else {
                            resetPrompt = false;
                            resetProgress();
                            state = 15;
                            levelNumber = (byte) (progress[1] + 1);
                            goal[2] = progress[1];
                            goal[3] = progress[0];
                            levelId = LEVEL_TYPES[levelNumber - 1];
                        }
                    } else if (isGameComplete()) {
                        state = 14;
                        menuIndex = 2;
                    } else if (choiceY == 80) {
                        state = 15;
                        levelNumber = (byte) (progress[1] + 1);
                        goal[2] = progress[1];
                        goal[3] = progress[0];
                        levelId = LEVEL_TYPES[levelNumber - 1];
                    } else {
                        state = 14;
                        updateMenuOption();
                    }
                    choiceY = 80;
                    repaintNeeded = true;
                    break;
                }
                // Up and down only move the cursor between the two rows.
                if (keys[0] >= 1) {
                    keys[0] = -1;
                    if (choiceY != 80) {
                        choiceY = 80;
                        repaintNeeded = true;
                        playSound(2, 1);
                    }
                    break;
                }
                if (keys[1] >= 1) {
                    keys[1] = -1;
                    if (choiceY != 80 + bigFontHeight) {
                        choiceY = 80 + bigFontHeight;
                        repaintNeeded = true;
                        playSound(2, 1);
                    }
                }
                break;
            case 23:
                if (keys[4] >= 1) {
                    state = 14;
                    repaintNeeded = true;
                }
                break;
            case 25:
                // Any key leaves the help picture and starts the run exactly as select does on the
                // intro screen.
                if (keys[4] < 1 && keys[6] < 1 && keys[1] < 1 && keys[0] < 1 && keys[2] < 1 && keys[3] < 1) {
                    break;
                }
                playSound(2, 1);
                gameState.phase = 0;
                gameState.move();
                chooseMessage(1, 0, 0, 0);
                sprites[10].setAnim(0);
                sprites[11].setAnim(0);
                msgPhase = 0;
                resultPending = true;
                repaintNeeded = true;
                setLayersVisible(1);
                clearKeys();
                break;
            default:
                break;
        }
        if (state == 1) {
            // Select pauses only while riding or during the result picture.
            if (keys[6] >= 1 && msgPhase < 0) {
                pauseGame();
            }
            // Example: velocity 40 over a 75 ms frame gives 3000 >> 8 = 11, so position moves by
            // 5.
            frameStep = gameState.velocity * frameTime >> 8;
            if (!onRail && levelId != 4) {
                if (frameStep > 16) {
                    frameStep = 16;
                }
            } else if (frameStep > 24) {
                frameStep = 24;
            }
            gameState.position += frameStep / 2;
            // sectionPos grows only on ramp sections.
            if (levelId > 3 && trkProp[1][curTrk] == 1) {
                sectionPos += frameStep / 2;
            }
            updateSpeed();
            // Find the track segment under the skater and take its ground height
            for (int seg = curTrkSeg; seg < trkCount; seg++) {
                // Segments are searched from curTrkSeg onward, so the cursor only moves forward
                // and setupTrack must reset it. trkX is at half scale, hence the doubling, and
                // trkX[trkCount] is the end sentinel. Example, level 2 at position 1146: it lies
                // between 2*572 and 2*576, so the ground is trkHeight[3]*2 = 4.
                if (gameState.position >= trkX[seg] * 2 && gameState.position <= trkX[trkCount] * 2) {
                    if (gameState.position >= trkX[seg] * 2 && gameState.position <= trkX[seg + 1] * 2) {
                        gameState.groundHeight = trkHeight[seg] * 2;
                        curTrkSeg = seg;
                        seg = trkCount;
                    }
                } else {
                    seg = trkCount;
                }
            }
            if (levelId > 3) {
                // Finds the section that holds position, scanning forward from curTrk. The last
                // column is a sentinel, so a position beyond it stops the scan.
                for (int sec = curTrk; sec < propCount; sec++) {
                    if (gameState.position >= trkProp[0][sec] && gameState.position <= trkProp[0][propCount - 1]) {
                        if (gameState.position >= trkProp[0][sec] && gameState.position <= trkProp[0][sec + 1]) {
                            // Level 4 is one endless ramp. Every 640 of sectionPos, position goes
                            // back to 50 and the object and step cursors restart, while sectionX
                            // and sectionY move by 640 and 160 so the view carries on, matching
                            // the fold in tileAtLoop.
                            if (levelId == 4) {
                                if (sectionPos > 640) {
                                    sectionPos -= 640;
                                    gameState.position = 50;
                                    gameState.railCounter = 0;
                                    curObject = 0;
                                    curTrkSeg = 0;
                                    sectionX += 640;
                                    sectionY += 160;
                                }
                            } else if (curTrk != sec) {
                                curTrk = (byte) sec;
                                if (sectionX == 0) {
                                    sectionX = 416;
                                    sectionY = 0;
                                } else if (sectionX == 1184) {
                                    sectionX = 2848;
                                    sectionY = 192;
                                } else if (sectionX == 3616) {
                                    sectionX = 5280;
                                    sectionY = 384;
                                } else if (sectionX == 416) {
                                    sectionX = 1184;
                                    sectionY = 192;
                                } else if (sectionX == 2848) {
                                    sectionX = 3616;
                                    sectionY = 384;
                                } else if (sectionX == 5280) {
                                    sectionX = 6048;
                                    sectionY = 576;
                                }
                                sectionPos = gameState.position - sectionX - 50;
                            }
                            sec = propCount - 1;
                        }
                    } else {
                        sec = propCount - 1;
                    }
                }
            }
            groundY = (short) -gameState.groundHeight;
            if (levelId > 3) {
                if (trkProp[1][curTrk] == 1) {
                    // groundY is 16 more on ramp sections, and past sectionPos 638 it drops back
                    // by a quarter of the overshoot, for example by 10 at sectionPos 678.
                    groundY += 16;
                    if (sectionPos > 638) {
                        groundY -= (sectionPos - 688 + 50) / 4;
                    }
                    onRail = true;
                } else {
                    onRail = false;
                }
            }
            short obj = curObject;
            int endScreen = gameState.position - 50 + 176;
            // Scans objects from curObject up to the right screen edge (the skater is at x 50 on a
            // screen 176 wide), but not on ramp sections except in levelId 4.
            for (; obj < itemCount && items[obj][0] <= endScreen && (!onRail || levelId == 4); obj++) {
                short[] item = items[obj];
                if (endScreen >= item[0]) {
                    // Types 0, 1, 2 and 23 are slopes. While position is within objectLengths of
                    // the type, the ground rises from the object's height by half the distance
                    // covered, for example by 10 at 20 past a height-0 object.
                    switch (item[1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 23:
                            if (gameState.position >= item[0]) {
                                if (gameState.position <= item[0] + GameState.objectLengths[item[1]]) {
                                    gameState.groundHeight = item[2] + (gameState.position - item[0]) / 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // curObject moves on by one for each object whose far edge is more than 50
                    // behind position, which means it is off the left of the screen.
                    if (gameState.position - 50 > item[0] + OBJECT_RECTS[item[1]][2]) {
                        curObject++;
                    }
                }
            }
            // Object slots are cleared here on each frame and filled again in paint before
            // drawing.
            for (int k = 0; k <= 23; k++) {
                objVisible[k] = false;
            }
            // Physics run only while riding. Before that runStartTime follows now, so the 53 s
            // limit counts from the moment riding starts.
            if (state != 5 && msgPhase == -2) {
                gameState.move();
            } else {
                runStartTime = now;
            }
        }
    }

    static void drawAboutPage(Graphics g, int page) {
        // Each page starts at y 18 with one line per font height; a page number above 4 draws only
        // the background.
        drawMenuBackground(g, false, false, false);
        int x = 18;
        int y = 18;
        int start = 0;
        int count = 0;
        switch (page) {
            case 0:
                start = 0;
                count = 7;
                break;
            case 1:
                start = 7;
                count = 8;
                break;
            case 2:
                start = 15;
                count = 8;
                break;
            case 3:
                start = 23;
                count = 7;
                break;
            case 4:
                start = 30;
                count = 5;
                break;
            default:
                break;
        }
        for (int k = 0; k < count; k++) {
            drawOutlinedText(g, CREDITS[start + k], x, y + bigFontHeight * k, 16777215);
        }
    }

    static void drawControls(Graphics g) {
        drawMenuBackground(g, false, false, false);
        int x = 18;
        int y = 18;
        for (int k = 0; k < CONTROLS.length; k++) {
            drawOutlinedText(g, CONTROLS[k], x, y + bigFontHeight * k, 16777215);
        }
        drawSoftKeys(g, "BACK", null);
    }

    static void drawMenuLogo(Graphics g) {
        // Reloads the menu sheet when it has been freed.
        if (images[2] == null) {
            loadImageFile(2, "/menu.png");
        }
        int w = 79;
        g.setClip((176 - w) / 2, 184, w, 9);
        int height = images[2].getHeight();
        g.drawImage(images[2], (176 - w) / 2, 184 - height, Graphics.TOP | Graphics.LEFT);
    }

    static void drawMenuBackground(Graphics g, boolean title, boolean picture, boolean logo) {
        // The right 91 pixels get a flat dark fill. The left 85 pixels get the sand colour down to
        // row 100, then a gradient in which red and green are scaled by 70 / (row - 30): full
        // strength at row 100, and red at 78 of 194 by row 203.
        g.setClip(0, 0, 176, 204);
        g.setColor(5324048);
        g.fillRect(85, 0, 91, 204);
        int red = 194;
        int green = 162;
        int blue = 101;
        int top = 100;
        int shift = 30;
        g.setColor(red, green, blue);
        g.fillRect(0, 0, 85, top);
        // Darkening gradient below the plain part
        int base = top - shift;
        for (int row = top; row < 204; row++) {
            g.setColor(red * base / (row - shift), green * base / (row - shift), blue);
            g.drawLine(0, row, 84, row);
        }
        // A 5-pixel strip taken from x 10 of the menu sheet is drawn twice, 104 pixels apart, as
        // the border between the two halves.
        for (int k = 0; k < 2; k++) {
            g.setClip(80, 104 * k, 5, 104);
            g.drawImage(images[2], -10, 104 * k, Graphics.TOP | Graphics.LEFT);
        }
        if (title) {
            g.setClip(5, 20, 65, 108);
            g.drawImage(images[2], 5, 20, Graphics.TOP | Graphics.LEFT);
        }
        if (picture) {
            g.setClip(80, 70, 96, 82);
            g.drawImage(images[2], 80, -39, Graphics.TOP | Graphics.LEFT);
        }
        if (logo) {
            drawMenuLogo(g);
        }
    }

    static void drawSplash(Graphics g, boolean title, boolean picture, boolean logo) {
        // Frees the object sheets before reloading the splash the first time it is needed after
        // being dropped.
        if (images[9] == null) {
            images[7] = null;
            images[8] = null;
            System.gc();
            loadImageFile(9, "/splash.png");
        }
        g.setClip(0, 0, 176, 204);
        g.drawImage(images[9], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static void drawIcon(Graphics g, int icon, int x, int y) {
        // Icons come from the menu sheet: by default they sit at x 67, 25 pixels apart vertically,
        // and are 19 by 18, while 0 and 3 are larger and 4 and 5 sit at fixed spots. Here 1 and 2
        // flank menu labels, 3 fills rating boxes, 0 is shown on the tour screen for a level with
        // no rating, and 4 and 5 blink in corners.
        int srcX = 67;
        int srcY = icon * 25;
        int w = 19;
        int h = 18;
        switch (icon) {
            case 0:
                w = 20;
                h = 22;
                break;
            case 3:
                w = 23;
                break;
            case 4:
                srcX = 82;
                srcY = 95;
                w = 7;
                h = 6;
                break;
            case 5:
                srcX = 66;
                srcY = 101;
                w = 24;
                h = 8;
                break;
            default:
                break;
        }
        g.setClip(x, y, w, h);
        g.drawImage(images[2], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static void drawProgressBar(Graphics g, int value, int max) {
        // The filled part is value * 144 / max pixels wide; for example, 11 of 22 gives 72.
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        g.drawRect(16, 169, 144, 5);
        if (value > 0) {
            g.fillRect(16, 169, value * 144 / max, 5);
        }
    }

    static void drawSoftKeys(Graphics g, String left, String right) {
        // The left label goes at x 4 and the right label ends 4 pixels from the right edge, both
        // on the bottom font row; null leaves that side empty.
        if (left != null) {
            drawOutlinedText(g, left, 4, 204 - bigFontHeight, 16777215);
        }
        if (right != null) {
            drawOutlinedText(g, right, 176 - bigFont.stringWidth(right) - 4, 204 - bigFontHeight, 16777215);
        }
    }

    /**
     * trkProp[0] holds section start positions and trkProp[1] marks ramp sections with 1; the last
     * entry is an end sentinel far beyond the level. Level 4 is one long ramp section. trkX and
     * trkHeight give ground steps at half scale.
     */
    static void setupTrack() {
        // Section tables exist only for levelIds 4 to 6; ground steps follow for every level.
        if (levelId > 3) {
            switch (levelId) {
                case 4:
                    propCount = 2;
                    trkProp[0][0] = 0;
                    trkProp[1][0] = 1;
                    trkProp[0][1] = 16000;
                    trkProp[1][1] = 1;
                    break;
                case 5:
                case 6:
                    propCount = 8;
                    trkProp[0][0] = 0;
                    trkProp[0][1] = 416;
                    trkProp[0][2] = 1184;
                    trkProp[0][3] = 2848;
                    trkProp[0][4] = 3616;
                    trkProp[0][5] = 5280;
                    trkProp[0][6] = 6048;
                    trkProp[0][7] = 14000;
                    trkProp[1][0] = 0;
                    trkProp[1][1] = 1;
                    trkProp[1][2] = 0;
                    trkProp[1][3] = 1;
                    trkProp[1][4] = 0;
                    trkProp[1][5] = 1;
                    trkProp[1][6] = 0;
                    trkProp[1][7] = 0;
                    break;
                default:
                    break;
            }
        }
        curObject = 0;
        curTrkSeg = 0;
        levelLength = LEVEL_LENGTHS[levelId - 1];
        curTrk = 0;
        switch (levelId) {
            case 1:
            case 4:
            case 5:
            case 6:
                // Flat track: steps at height 0, with trkX[2] as the end sentinel.
                trkCount = 2;
                trkX[0] = 0;
                trkHeight[0] = 0;
                trkX[1] = 250;
                trkHeight[1] = 0;
                trkX[2] = 5400;
                trkHeight[2] = 0;
                break;
            case 2:
                // levelId 2: a raised start, then two bumps built from rising steps 2, 4, 6 and 8,
                // then flat ground to the sentinel at 5700.
                trkCount = 14;
                trkX[0] = 0;
                trkHeight[0] = 8;
                trkX[1] = 456;
                trkHeight[1] = 0;
                trkX[2] = 563;
                trkHeight[2] = 0;
                trkX[3] = 572;
                trkHeight[3] = 2;
                trkX[4] = 576;
                trkHeight[4] = 4;
                trkX[5] = 580;
                trkHeight[5] = 6;
                trkX[6] = 584;
                trkHeight[6] = 8;
                trkX[7] = 1104;
                trkHeight[7] = 0;
                trkX[8] = 1199;
                trkHeight[8] = 0;
                trkX[9] = 1212;
                trkHeight[9] = 2;
                trkX[10] = 1216;
                trkHeight[10] = 4;
                trkX[11] = 1220;
                trkHeight[11] = 6;
                trkX[12] = 1224;
                trkHeight[12] = 8;
                trkX[13] = 1672;
                trkHeight[13] = 0;
                trkX[14] = 5700;
                trkHeight[14] = 0;
                break;
            case 3:
                // levelId 3: stairs rising to height 32 (64 at full scale), then back down to 0
                // before the sentinel.
                trkCount = 23;
                trkX[0] = 0;
                trkHeight[0] = 8;
                trkX[1] = 560;
                trkHeight[1] = 0;
                trkX[2] = 1148;
                trkHeight[2] = 2;
                trkX[3] = 1152;
                trkHeight[3] = 4;
                trkX[4] = 1156;
                trkHeight[4] = 6;
                trkX[5] = 1160;
                trkHeight[5] = 8;
                trkX[6] = 1404;
                trkHeight[6] = 10;
                trkX[7] = 1408;
                trkHeight[7] = 12;
                trkX[8] = 1412;
                trkHeight[8] = 14;
                trkX[9] = 1416;
                trkHeight[9] = 16;
                trkX[10] = 1476;
                trkHeight[10] = 18;
                trkX[11] = 1480;
                trkHeight[11] = 20;
                trkX[12] = 1484;
                trkHeight[12] = 22;
                trkX[13] = 1488;
                trkHeight[13] = 24;
                trkX[14] = 1494;
                trkHeight[14] = 24;
                trkX[15] = 1540;
                trkHeight[15] = 26;
                trkX[16] = 1544;
                trkHeight[16] = 28;
                trkX[17] = 1548;
                trkHeight[17] = 30;
                trkX[18] = 1552;
                trkHeight[18] = 32;
                trkX[19] = 2240;
                trkHeight[19] = 24;
                trkX[20] = 2320;
                trkHeight[20] = 16;
                trkX[21] = 2720;
                trkHeight[21] = 8;
                trkX[22] = 2800;
                trkHeight[22] = 0;
                trkX[23] = 5700;
                trkHeight[23] = 0;
                break;
            default:
                break;
        }
    }

    static boolean isOnRailSection() {
        // True on ramp sections of levelIds 4 to 6, or while onRail is still set.
        return levelId > 3 && (trkProp[1][curTrk] == 1 || onRail);
    }

    static void loadRecords() {
        // Opens the store, creating it if needed. An empty store gets a zeroed record written as
        // record 1; otherwise the fields are unpacked following the recordBuf layout. Errors are
        // ignored and leave the current values in place.
        try {
            RecordStore store = RecordStore.openRecordStore("SKATERECORD", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, recordBuf, 0);
                progress[0] = recordBuf[0];
                progress[1] = recordBuf[1];
                for (int k = 0; k < 6; k++) {
                    ratings[k][0] = recordBuf[2 * k + 2];
                    ratings[k][1] = recordBuf[2 * k + 2 + 1];
                    // Four 7-bit groups, lowest first. Each byte is below 128, so no sign bits
                    // leak into the result. Example: bytes 104, 7, 0, 0 give 7 << 7 | 104 = 1000.
                    bestScores[k][0] = recordBuf[k * 8 + 17] << 21 | recordBuf[k * 8 + 16] << 14
                            | recordBuf[k * 8 + 15] << 7 | recordBuf[k * 8 + 14];
                    bestScores[k][1] = recordBuf[k * 8 + 21] << 21 | recordBuf[k * 8 + 20] << 14
                            | recordBuf[k * 8 + 19] << 7 | recordBuf[k * 8 + 18];
                }
                // The music state comes straight from the record, 8 or 9 as written by
                // packRecords.
                musicState = recordBuf[62];
            } else {
                progress[0] = 0;
                progress[1] = 0;
                for (int k = 0; k < 6; k++) {
                    bestScores[k][0] = 0;
                    bestScores[k][1] = 0;
                    ratings[k][0] = 0;
                    ratings[k][1] = 0;
                }
                packRecords();
                store.addRecord(recordBuf, 0, 64);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Scores are stored as four 7-bit groups each
    static void packRecords() {
        // Fills bytes 2 to 62 of recordBuf; saveRecords writes the progress bytes 0 and 1. Each
        // score keeps only its low 28 bits.
        for (int k = 0; k < 6; k++) {
            recordBuf[2 * k + 2] = ratings[k][0];
            recordBuf[2 * k + 1 + 2] = ratings[k][1];
            recordBuf[k * 8 + 14] = (byte) (bestScores[k][0] & 0x7f);
            recordBuf[k * 8 + 1 + 14] = (byte) (bestScores[k][0] >> 7 & 0x7f);
            recordBuf[k * 8 + 2 + 14] = (byte) (bestScores[k][0] >> 14 & 0x7f);
            recordBuf[k * 8 + 3 + 14] = (byte) (bestScores[k][0] >> 21 & 0x7f);
            recordBuf[k * 8 + 4 + 14] = (byte) (bestScores[k][1] & 0x7f);
            recordBuf[k * 8 + 5 + 14] = (byte) (bestScores[k][1] >> 7 & 0x7f);
            recordBuf[k * 8 + 6 + 14] = (byte) (bestScores[k][1] >> 14 & 0x7f);
            recordBuf[k * 8 + 7 + 14] = (byte) (bestScores[k][1] >> 21 & 0x7f);
        }
        recordBuf[62] = musicState;
    }

    static void saveRecords() {
        // Opens the store without creating it and overwrites record 1 only if loadRecords made it.
        // Any error, such as a missing store, is ignored.
        try {
            RecordStore store = RecordStore.openRecordStore("SKATERECORD", false);
            if (store.getNumRecords() > 0) {
                recordBuf[0] = progress[0];
                recordBuf[1] = progress[1];
                packRecords();
                store.setRecord(1, recordBuf, 0, 64);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void loadSprite(int id, int palette) {
        // Reads entry id of the currently open file and builds the sheet with the given palette;
        // on failure sprites[id] keeps its old value.
        try {
            byte[] data = cMIDlet.loadData(id, null, 0);
            sprites[id] = new SpriteSheet(id, palette, data);
            System.gc();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    static void resetSprites() {
        // Shows all rider sheets, hides all object slots, puts the kid, bonus and effect sprites
        // in their fixed places, and returns the section offset to the world start.
        for (short s = 0; s <= 9; s++) {
            spriteVisible[s] = true;
        }
        for (short s = 0; s <= 23; s++) {
            objVisible[s] = false;
        }
        sprites[10].setPosition(122, 135);
        sprites[11].setPosition(111, 101);
        sprites[12].setPosition(91, 38);
        sprites[16].setAnim(-1);
        sprites[17].setPosition(32, 186);
        sprites[17].setAnim(-1);
        sectionX = 0;
        sectionY = 0;
    }

    static void drawKidTalking(Graphics g) {
        // kidFrame / 2 gives animations 0, 0, 1, 1, 2, 2, so each kid frame lasts two paints;
        // sprite 11 is drawn under sprite 10.
        kidFrame = (kidFrame + 1) % 6;
        sprites[10].setAnim(kidFrame / 2);
        sprites[11].draw(g);
        sprites[10].draw(g);
    }

    static void drawKidStatus(Graphics g) {
        kidFrame = (kidFrame + 1) % 6;
        sprites[11].draw(g);
    }

    static void drawKid(Graphics g) {
        kidFrame = (kidFrame + 1) % 6;
        sprites[10].setAnim(kidFrame / 2);
        sprites[10].draw(g);
    }

    static int tileAt(int x, int y) {
        // Maps world pixels to a 16-pixel tile of activeLayer's map at offset 0. Example: x 40, y
        // 20 with width 100 reads index 1 * 100 + 2 = 102.
        int index = y / 16 * layerWidth[activeLayer] + x / 16;
        return mapData[index] & 0xff;
    }

    // Tile lookup for levels made of alternating flat and ramp sections
    static int tileAtSplit(int x, int y) {
        // Works in half-scale x (tx) and y (ty): flat parts read layer 0 and ramp parts read layer
        // 1 at offset 7000. Each part is shifted so its first column lines up with its map, and ty
        // drops by 96 for each flat and ramp pair, matching the section steps in updateState.
        // Example: x 500 gives tx 250, a ramp part, shifted to 42, which is column 5.
        int layer = 1;
        int offset = 0;
        int tx = x / 2;
        int ty = y / 2;
        if (tx < 208) {
            layer = 0;
        } else if (tx < 592) {
            offset = 7000;
            tx -= 208;
        } else if (tx < 1424) {
            layer = 0;
            tx -= 384;
            ty -= 96;
        } else if (tx < 1808) {
            offset = 7000;
            tx -= 1424;
            ty -= 96;
        } else if (tx < 2640) {
            layer = 0;
            tx -= 1600;
            ty -= 192;
        } else if (tx < 3024) {
            offset = 7000;
            tx -= 2640;
            ty -= 192;
        } else {
            layer = 0;
            tx -= 1984;
            ty -= 288;
        }
        int col = tx * 2 / 16;
        int row = ty * 2 / 16;
        // On ramp tiles inside a diagonal band (diag from -1 to 4, or only to 2 on even columns),
        // markerPending asks drawTiles to draw the overlay, offset by markerX and markerY.
        if (offset == 7000) {
            int diag = (row - 8) * 2 - (col + 3) / 2;
            int odd = (col + 1) % 2;
            if (diag >= -1 && diag <= 4 - odd * 2) {
                markerPending = true;
                markerX = -odd * 16 - 110;
                markerY = -diag * 16 / 2 - 45;
            }
        }
        int index = offset + (row * layerWidth[layer] + col);
        return mapData[index] & 0xff;
    }

    static int tileAtLoop(int x, int y) {
        // Folds x into the first 640 pixels of the repeating ramp, moving y up by 160 per fold,
        // then reads from offset 7000. Example: x 1300, y 400 becomes x 20, y 80.
        while (x >= 640) {
            x -= 640;
            y -= 160;
        }
        int index = y / 16 * layerWidth[activeLayer] + x / 16 + 7000;
        return mapData[index] & 0xff;
    }

    static void drawTiles(Graphics g, int left, int top, int right, int bottom, int width, int height) {
        // Draws world tiles from left to right and top to bottom into the ring buffer. dx and dy
        // are the world position modulo the buffer size and wrap to 0 at its edge; the tile reader
        // is chosen by levelId, as for the maps.
        int dy = top % height;
        for (int y = top; y <= bottom; y += 16) {
            int dx = left % width;
            for (int x = left; x <= right; x += 16) {
                int tile;
                if (levelId < 4) {
                    tile = tileAt(x, y);
                } else if (levelId > 4) {
                    tile = tileAtSplit(x, y);
                } else {
                    tile = tileAtLoop(x, y);
                }
                g.setClip(dx, dy, 16, 16);
                // Tile t sits at column t % 16 and row t / 16 of the sheet, which is 16 tiles
                // wide.
                g.drawImage(tileImage, dx - tile % 16 * 16, dy - tile / 16 * 16, Graphics.LEFT | Graphics.TOP);
                if (markerPending) {
                    markerPending = false;
                    g.drawImage(images[7], dx + markerX, dy + markerY, Graphics.TOP | Graphics.LEFT);
                }
                dx += 16;
                if (dx >= width) {
                    dx = 0;
                }
            }
            dy += 16;
            if (dy >= height) {
                dy = 0;
            }
        }
    }

    static void blitBuffer(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        // Screen y is shifted down by 28 to leave room for the HUD bar above the world.
        destY += 28;
        g.setClip(destX, destY, w, h);
        g.drawImage(bgBuffer, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
    }

    // Keeps the wrap-around background buffer up to date and copies the visible part to the screen
    static void drawScrolled(Graphics g, int x, int y, int w, int h) {
        Graphics bg = bgBuffer.getGraphics();
        int width = bgBuffer.getWidth();
        int height = bgBuffer.getHeight();
        // Tile-aligned edges of the area the buffer should hold, one buffer size wide and tall.
        int left = x & ~0xf;
        int top = y & ~0xf;
        int right = x + width - 16 & ~0xf;
        int bottom = y + height - 16 & ~0xf;
        if (cachedLeft < 0) {
            drawTiles(bg, left, top, right, bottom, width, height);
            cachedLeft = left;
            cachedTop = top;
            cachedRight = right;
            cachedBottom = bottom;
        }
        // On a horizontal scroll only the newly exposed tile columns are drawn; rows are handled
        // the same way below.
        if (cachedLeft != left) {
            int from;
            int to;
            if (cachedLeft < left) {
                from = cachedRight + 16;
                to = right;
            } else {
                from = left;
                to = cachedLeft - 16;
            }
            drawTiles(bg, from, top, to, bottom, width, height);
            cachedLeft = left;
            cachedRight = right;
        }
        if (cachedTop != top) {
            int from;
            int to;
            if (cachedTop < top) {
                from = cachedBottom + 16;
                to = bottom;
            } else {
                from = top;
                to = cachedTop - 16;
            }
            drawTiles(bg, left, from, right, to, width, height);
            cachedTop = top;
            cachedBottom = bottom;
        }
        // Copies the w by h view out of the ring buffer, split where it wraps. Example with a 192
        // buffer: x 200 gives start 8 and end 184, so one copy. x 100 gives start 100 and end 84,
        // so 92 columns come from 100 onward and 84 from 0.
        int sx = x % width;
        int sy = y % height;
        int ex = (x + w) % width;
        int ey = (y + h) % height;
        if (ex > sx) {
            if (ey > sy) {
                blitBuffer(g, sx, sy, w, h, 0, 0);
            } else {
                blitBuffer(g, sx, sy, w, h - ey, 0, 0);
                blitBuffer(g, sx, 0, w, ey, 0, h - ey);
            }
        } else if (ey > sy) {
            blitBuffer(g, sx, sy, w - ex, h, 0, 0);
            blitBuffer(g, 0, sy, ex, h, w - ex, 0);
        } else {
            blitBuffer(g, sx, sy, w - ex, h - ey, 0, 0);
            blitBuffer(g, sx, 0, w - ex, ey, 0, h - ey);
            blitBuffer(g, 0, sy, ex, h - ey, w - ex, 0);
            blitBuffer(g, 0, 0, ex, ey, w - ex, h - ey);
        }
    }

    static void drawWorld(Graphics g) {
        // Only one layer is drawn, layer 0 when it is visible. For levels 5 and 6, layer 0's
        // scroll is corrected by the section offset, and layer 1 always adds that offset; the
        // world y is also shifted by 32.
        if (layerVisible[0] || layerVisible[1]) {
            int x;
            int y;
            if (layerVisible[0]) {
                x = layerX[0];
                y = layerY[0];
                activeLayer = 0;
                if (levelId == 5 || levelId == 6) {
                    x += sectionX - trkProp[0][curTrk];
                    y += sectionY;
                }
            } else {
                activeLayer = 1;
                x = layerX[1] + sectionX;
                y = layerY[1] + sectionY;
            }
            drawScrolled(g, x, y + 28 + 4, 176, 176);
        }
        // Each visible object is cut to its source rectangle, clipped on the left when it is
        // partly off screen and at the bottom at y 204.
        for (int k = 0; k <= 23; k++) {
            if (objVisible[k]) {
                short[] rect = OBJECT_RECTS[k];
                int x = objX[k];
                if (x < 176) {
                    int y = objY[k];
                    int cut;
                    if (x < 0) {
                        cut = -x;
                    } else {
                        cut = 0;
                    }
                    int room = 204 - y;
                    int h = rect[3];
                    if (h > room) {
                        h = room;
                    }
                    g.setClip(x + cut, y, rect[2] - cut, h);
                    g.drawImage(images[rect[4]], x - rect[0], y - rect[1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 28, 176, 176);
        // The rider is clipped to the area below the HUD.
        if (spriteVisible[gameState.skater]) {
            sprites[gameState.skater].setPosition(spriteX[gameState.skater], spriteY[gameState.skater]);
            sprites[gameState.skater].draw(g);
        }
        if (sprites[16].anim >= 0) {
            sprites[16].draw(g);
        }
        // Sprite 17 is placed lower on flat ground than on ramps, advanced one frame per paint,
        // and hidden when its anim field reads 0 after advancing.
        if (sprites[17].anim >= 0) {
            int x = 18;
            int y;
            if (levelId != 4 && !onRail) {
                y = 180;
            } else {
                y = 156;
            }
            sprites[17].setPosition(x, y);
            sprites[17].draw(g);
            sprites[17].nextFrame();
            if (sprites[17].anim == 0) {
                sprites[17].anim = -1;
            }
        }
        // In a challenge the finish sprite scrolls in at x 176 + levelLength + 20 - position,
        // which is 146 when position is 50 + levelLength; in levelId 4 it follows finishOffset
        // instead.
        if (finishing && !freeTour) {
            int x = 176 + levelLength + 20 - gameState.position;
            if (levelId != 4) {
                sprites[18].setPosition(x, 122);
            } else {
                sprites[18].setPosition(176 - finishOffset, 136 - finishOffset / 4);
            }
            sprites[18].draw(g);
        }
    }

    // Clears the HUD bar when trick labels or score changed; returns whether it needs redrawing
    static boolean drawHudBackground(Graphics g) {
        // Trick and combo labels expire 1.5 s after trickTime. The bar is redrawn only when a
        // label or the score has changed or hudDirty is set, which keeps the full-width fill out
        // of most frames.
        if (gameState.trickLabel >= 0) {
            if (now - gameState.trickTime > 1500L) {
                sprites[14].setAnim(-1);
                sprites[15].setAnim(-1);
                gameState.trickLabel = -1;
                gameState.comboLabel = -1;
            }
        }
        if (lastTrickLabel == gameState.trickLabel && lastComboLabel == gameState.comboLabel
                && lastScore == gameState.score) {
            if (!hudDirty) {
                return false;
            }
        } else {
            lastTrickLabel = gameState.trickLabel;
            lastComboLabel = gameState.comboLabel;
            lastScore = gameState.score;
            hudDirty = true;
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(85);
        g.fillRect(0, 0, 176, 28);
        hudDirty = false;
        return true;
    }

    protected void paint(Graphics g) {
        switch (state) {
            case 1:
                // At phase 0 or below this places everything for a world frame, then draws the
                // ride, or the result picture, or a growing message bubble.
                if (msgPhase <= 0) {
                    int halfWidth = sprites[gameState.skater].width / 2;
                    int yOffset = sprites[gameState.skater].baseline;
                    if (gameState.skater != 0) {
                        // Trick state 8 shifts the rider's baseline by amounts that depend on the
                        // rider and frame, and moves sprite 16 with the rider; other trick states
                        // hide sprite 16. Rider 0 gets none of this.
                        if (gameState.trickState == 8) {
                            if (onRail) {
                                if (gameState.skater == 4) {
                                    yOffset += 2;
                                } else if (gameState.anim < 2) {
                                    yOffset += 3;
                                } else if (gameState.anim > 3) {
                                    yOffset += 5;
                                } else {
                                    yOffset += 0;
                                }
                            } else if (gameState.skater == 4) {
                                yOffset += 0;
                            } else if (gameState.anim < 2) {
                                yOffset -= 2;
                            } else if (gameState.anim > 3) {
                                yOffset -= 2;
                            } else {
                                yOffset -= 6;
                            }
                            sprites[16].nextFrame();
                            if (gameState.skater == 4) {
                                sprites[16].setPosition(4, -groundY + 192 - gameState.height - 36);
                            } else {
                                sprites[16].setPosition(0, -groundY + 192 - gameState.height - 34);
                            }
                        } else {
                            sprites[16].setAnim(-1);
                        }
                    }
                    // The rider is always centred at x 50; its y follows the ground and the jump
                    // height.
                    spriteX[gameState.skater] = 50 - halfWidth;
                    spriteY[gameState.skater] = -groundY + 192 + 2 - gameState.height - yOffset;
                    sprites[gameState.skater].setAnim(gameState.anim);
                    // A blinking rider is hidden for two of every four paints while blinkTimer is
                    // counting.
                    if (gameState.blinkTimer == 0) {
                        if (!spriteVisible[gameState.skater]) {
                            spriteVisible[gameState.skater] = true;
                        }
                    } else {
                        gameState.blinkTimer++;
                        if (gameState.blinkTimer % 4 < 2) {
                            spriteVisible[gameState.skater] = false;
                        } else {
                            spriteVisible[gameState.skater] = true;
                        }
                    }
                    // Flat levels scroll layer 0 with position plus a per-level vertical offset.
                    // On levels above 3, the visible layer swaps on the first frame of a flat or
                    // ramp section: flat sections scroll layer 0 by position, and ramp sections
                    // scroll layer 1 by sectionPos, with a quarter of it added vertically.
                    if (levelId <= 3) {
                        layerX[0] = gameState.position - 50;
                        if (levelId == 1) {
                            layerY[0] = groundY - 32;
                        } else if (levelId == 2) {
                            layerY[0] = groundY - 16;
                        } else if (levelId == 3) {
                            layerY[0] = groundY + 32;
                        }
                    } else if (trkProp[1][curTrk] == 0) {
                        if (layerVisible[1]) {
                            layerVisible[0] = true;
                            layerVisible[1] = false;
                        }
                        layerX[0] = gameState.position - 50;
                        layerY[0] = -groundY - 16;
                    } else {
                        if (layerVisible[0]) {
                            layerVisible[1] = true;
                            layerVisible[0] = false;
                        }
                        layerX[1] = sectionPos;
                        layerY[1] = groundY + sectionPos / 4;
                    }
                    // Place the objects that are on screen; balance bars use slots from 20 upward
                    int slot = 20;
                    int obj = curObject;
                    int endScreen = gameState.position - 50 + 176;
                    for (; obj < itemCount; obj++) {
                        short[] item = items[obj];
                        if (endScreen < item[0]) {
                            break;
                        }
                        short type = item[1];
                        // Screen x puts position at x 50. Screen y rests an object of its type's
                        // height on the ground line at 192, raised by the object's own height
                        // value.
                        int sx = item[0] - gameState.position + 50;
                        int sy = 192 - OBJECT_HEIGHTS[type] - groundY - item[2];
                        // Each type 20 object takes a fresh slot from 20 upward, and type 15 is
                        // two pieces in slots 14 and 15, 28 apart. Other types from 16 stack slots
                        // 16 up to the type, 10 pixels apart; for example, type 18 fills slots 16,
                        // 17 and 18 at sy, sy - 10 and sy - 20.
                        if (type >= 15 && type != 23) {
                            if (type == 20) {
                                objX[slot] = sx;
                                objY[slot] = sy;
                                objVisible[slot] = true;
                                slot++;
                            } else if (type == 15) {
                                objX[14] = sx;
                                objY[14] = sy + 28;
                                objVisible[14] = true;
                                objX[15] = sx;
                                objY[15] = sy;
                                objVisible[15] = true;
                            } else {
                                for (int k = 16; k <= type; k++) {
                                    objX[k] = sx;
                                    objY[k] = sy - (k - 16) * 10;
                                    objVisible[k] = true;
                                }
                            }
                        } else {
                            objX[type] = sx;
                            // On ramp sections objects are lowered by a quarter of their screen x
                            // so they follow the slope.
                            if (onRail) {
                                sy += sx / 4;
                            }
                            objY[type] = sy;
                            objVisible[type] = true;
                        }
                    }
                    if (boxWidth == 0) {
                        drawWorld(g);
                    }
                    // HUD: the trick label with its combo label, and the score right-aligned at x
                    // 170 in digit row 1.
                    if (drawHudBackground(g)) {
                        if (gameState.trickLabel >= 0 && now - gameState.trickTime < 1500L) {
                            sprites[14].setAnim(gameState.trickLabel);
                            sprites[14].setPosition(8, 7);
                            sprites[14].draw(g);
                            if (gameState.comboLabel >= 0) {
                                sprites[15].setAnim(gameState.comboLabel);
                                sprites[15].setPosition(58, 9);
                                sprites[15].draw(g);
                            }
                            lastTrickTime = now;
                        }
                        drawNumber(g, gameState.score, 170, 9, 1);
                    }
                    g.setClip(0, 0, 176, 204);
                    // Points still being earned show below the HUD. Pending bonus points count
                    // bonusTimer down by 3 per paint and are then added to the score in one go,
                    // with the score floored at 0, after which sprite 12 shows for 2 s.
                    if (gameState.comboPoints > 0) {
                        drawNumber(g, gameState.comboPoints, 170, 38, 0);
                        bonusTime = 0L;
                    } else if (gameState.bonusPending) {
                        if (gameState.bonusTimer > 9 && gameState.pendingPoints != 0) {
                            gameState.bonusTimer -= 3;
                            drawNumber(g, gameState.pendingPoints, 170, 38, 0);
                            bonusTime = 0L;
                        } else {
                            gameState.score = gameState.score + gameState.pendingPoints;
                            gameState.pendingPoints = 0;
                            gameState.bonusTimer = 38;
                            gameState.bonusPending = false;
                            bonusTime = now;
                            if (gameState.score < 0) {
                                gameState.score = 0;
                            }
                        }
                    } else if (now - bonusTime < 2000L) {
                        sprites[12].draw(g);
                    }
                    // While riding, only the blinking corner icon is added, once every 2 s.
                    if (msgPhase == -2) {
                        if (now % 2000L > 1000L) {
                            drawIcon(g, 5, 151, 195);
                        }
                        break;
                    }
                    g.setClip(0, 0, 176, 204);
                    // Failed run: the picture falls in, waits and falls out
                    if (dropPos < 244 && msgPhase == -1 && resultType == 2) {
                        if (dropPos < 64) {
                            dropSpeed += 2;
                            dropPos += dropSpeed;
                            msgTime = now;
                            hudDirty = true;
                        } else if (now - msgTime < 2000L) {
                            dropSpeed = 20;
                        } else {
                            dropSpeed += 2;
                            dropPos += dropSpeed;
                        }
                        sprites[13].setPosition(40, dropPos);
                        sprites[13].setAnim(1);
                        sprites[13].draw(g);
                        if (now % 2000L > 1000L) {
                            drawIcon(g, 5, 151, 195);
                        }
                        break;
                    }
                    // Won run: the picture slides in, shakes and slides out
                    if (dropPos < 248 && msgPhase == -1 && resultType == 1) {
                        if (dropPos < 34) {
                            dropSpeed += 2;
                            dropPos += dropSpeed;
                            msgTime = now;
                        } else if (now - msgTime < 2000L) {
                            dropSpeed = 20;
                            if (now - msgTime < 1500L) {
                                dropPos = 40 + randomInRange(-6, 6);
                            }
                        } else {
                            dropSpeed += 2;
                            dropPos += dropSpeed;
                        }
                        sprites[13].setPosition(dropPos, 64);
                        sprites[13].setAnim(0);
                        sprites[13].draw(g);
                        if (now % 2000L > 1000L) {
                            drawIcon(g, 5, 151, 195);
                        }
                        break;
                    }
                    // Message bubble grows until it reaches full width
                    boxWidth += 8;
                    // The bubble's height grows with its width while its bottom stays at y 101
                    // (204 - 83 - 20); at the full width of 168 it is 6 lines tall less 20.
                    int boxY = 204 - 6 * smallFontHeight * boxWidth / 168 - 83;
                    drawCard(g, 172 - boxWidth, boxY, boxWidth, 6 * smallFontHeight * boxWidth / 168 - 20);
                    System.out.println("nanaBoxWidth:" + boxWidth);
                    // Sprite 11 is drawn only on the first growth step.
                    if (boxWidth == 8) {
                        drawKidStatus(g);
                    }
                    drawKid(g);
                    // At full width boxWidth is reset for the next bubble; phase 0 moves to 1 (the
                    // start card) and the result bubble moves to 6.
                    if (boxWidth >= 168) {
                        boxWidth = 0;
                        drawIcon(g, 4, 168, 196);
                        if (msgPhase == 0) {
                            msgPhase = 1;
                            break;
                        }
                        msgPhase = 6;
                    }
                    break;
                }
                // Phases 1 and 2 become 3, and 6 and 7 become 8, starting the 1 s wait before a
                // key may leave the card. The world, rider, kid and full card are then drawn on
                // each paint.
                if (msgPhase > 0) {
                    if (msgPhase != 2 && msgPhase != 1) {
                        if (msgPhase == 7 || msgPhase == 6) {
                            msgTime = now;
                            msgPhase = 8;
                        }
                    } else {
                        msgTime = now;
                        msgPhase = 3;
                    }
                    drawWorld(g);
                    sprites[gameState.skater].draw(g);
                    boxWidth = 168;
                    int boxY = 204 - 6 * smallFontHeight - 83;
                    drawKidTalking(g);
                    drawCard(g, 172 - boxWidth, boxY, boxWidth, 6 * smallFontHeight - 20);
                    boxWidth = 0;
                    drawMessage(g, 8, boxY + 2, message);
                    drawIcon(g, 4, 168, 196);
                }
                break;
            case 2:
                // The goal text gives the points needed and, for round 1, the trick; free tour
                // shows a plain goal plus the best score when there is one.
                if (repaintNeeded) {
                    drawMenuBackground(g, true, false, false);
                    drawOutlinedText(g, "PAUSE", 68, 25, 16777215);
                    g.setClip(0, 0, 176, 204);
                    if (!freeTour) {
                        drawDialog(g, 2, 123 - bigFontHeight * 3 - 8, 172, bigFontHeight * 3 + 8);
                        String text = "Earn "
                                + GameState.pointTable[levelNumber - 1][3 * goal[3] + ratings[goal[2]][goal[3]]]
                                + " points";
                        if (goal[3] == 1) {
                            drawMessage(g, 8, 128 - bigFontHeight * 3 - 8,
                                    text + "#with " + TRICK_NAMES[goal[2]] + ".");
                        } else {
                            drawMessage(g, 8, 128 - bigFontHeight * 3 - 8, text + ".");
                        }
                    } else {
                        drawDialog(g, 2, 123 - bigFontHeight * 3 - 8, 174, bigFontHeight * 3 + 8);
                        if (goal[3] == 1) {
                            drawMessage(g, 8, 128 - bigFontHeight * 3 - 8,
                                    "Do your best on this run#with " + TRICK_NAMES[goal[2]] + ".");
                        } else {
                            drawMessage(g, 8, 128 - bigFontHeight * 3 - 8, "Do your best on this run.");
                        }
                        if (bestScores[goal[2]][goal[3]] > 0) {
                            drawMessage(g, 8, 128 + bigFontHeight * 2 - bigFontHeight * 3 - 8,
                                    "Best score is " + bestScores[goal[2]][goal[3]] + " pts.");
                        }
                    }
                    label = PAUSE_MENU[pauseIndex];
                    if (pauseIndex == 3) {
                        // musicState 8 or 9 minus 3 picks OFF or ON at PAUSE_MENU index 5 or 6.
                        label = PAUSE_MENU[pauseIndex] + PAUSE_MENU[musicState - 3];
                    }
                    int stringWidth = bigFont.stringWidth(label);
                    drawOutlinedText(g, label, (176 - stringWidth) / 2, 204 - bigFontHeight - 13, 16777215);
                    drawIcon(g, 1, (176 - stringWidth) / 2 - 27, 204 - bigFontHeight / 2 - 23);
                    drawIcon(g, 2, (176 + stringWidth) / 2 + 8, 204 - bigFontHeight / 2 - 23);
                    if (now % 1000L > 500L) {
                        drawIcon(g, 4, 168, 196);
                    }
                }
                break;
            case 4:
                drawSplash(g, true, true, true);
                // 22 is the last start-up step, so the bar fills as loadStep runs up from 0.
                drawProgressBar(g, loadStep, 22);
                break;
            case 5:
                if (repaintNeeded) {
                    drawMenuBackground(g, true, false, false);
                    label = "Run finished!";
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 80 - bigFontHeight * 3,
                            16777215);
                    label = "Score hit:";
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 80 - bigFontHeight, 16777215);
                    label = gameState.score + " pts";
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 80, 16777215);
                    drawSoftKeys(g, null, "OK");
                    repaintNeeded = false;
                }
                break;
            case 7:
                if (repaintNeeded) {
                    drawMenuBackground(g, true, false, false);
                    label = "FREE TOUR";
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 123 - bigFontHeight * 3,
                            16777215);
                    label = "LEVEL " + levelNumber;
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 123 - bigFontHeight * 2,
                            16777215);
                    if (levelNumber > 1) {
                        drawIcon(g, 1, 33, 123 - bigFontHeight * 3 / 2 - 11);
                    }
                    if (levelNumber < 6) {
                        drawIcon(g, 2, 124, 123 - bigFontHeight * 3 / 2 - 11);
                    }
                    drawOutlinedText(g, TOUR_MODES[0], 25, 125, 16777215);
                    drawOutlinedText(g, TOUR_MODES[1], 25, 145, 16777215);
                    int boxX = 25 + bigFont.stringWidth(TOUR_MODES[0]) + 10;
                    if (ratings[levelNumber - 1][0] > 0) {
                        drawOutlinedText(g, ">", 8, tourCursorY + 1, 16777215);
                        g.setClip(0, 0, 176, 204);
                        g.setColor(16777215);
                        for (int k = 0; k < 3; k++) {
                            g.drawRect(boxX + k * 20, 123, 20, 20);
                            g.drawRect(boxX + k * 20, 143, 20, 20);
                        }
                        g.setColor(0);
                        for (int k = 0; k < ratings[levelNumber - 1][0]; k++) {
                            drawIcon(g, 3, boxX + k * 20, 124);
                        }
                        for (int k = 0; k < ratings[levelNumber - 1][1]; k++) {
                            drawIcon(g, 3, boxX + k * 20, 144);
                        }
                    } else {
                        drawIcon(g, 0, boxX + 20, 133);
                    }
                    drawSoftKeys(g, "BACK", "GO");
                    repaintNeeded = false;
                }
                break;
            case 8:
                if (repaintNeeded) {
                    drawMenuBackground(g, true, false, false);
                    drawOutlinedText(g, "Do you want", (176 - bigFont.stringWidth("Do you want")) / 2,
                            80 - bigFontHeight * 2, 16777215);
                    drawOutlinedText(g, "to quit", (176 - bigFont.stringWidth("to quit")) / 2, 80 - bigFontHeight,
                            16777215);
                    drawOutlinedText(g, "the game?", (176 - bigFont.stringWidth("the game?")) / 2, 80, 16777215);
                    drawSoftKeys(g, "NO", "YES");
                    repaintNeeded = false;
                }
                break;
            case 9:
                drawProgressBar(g, levelLoadStep, 7);
                drawOutlinedText(g, "Loading...", 72, 96, 16777215);
                break;
            case 12:
                if (repaintNeeded) {
                    drawSplash(g, true, false, false);
                    label = "FREE TOUR";
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 123 - bigFontHeight * 3,
                            16777215);
                    label = "LEVEL " + levelNumber;
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 123 - bigFontHeight * 2,
                            16777215);
                    drawDialog(g, 2, 103, 172, smallFontHeight * 3 + 8);
                    if (goal[3] == 1) {
                        drawMessage(g, 8, 111, "Do your best on this run#with " + TRICK_NAMES[goal[2]] + ".");
                    } else {
                        drawMessage(g, 8, 111, "Do your best on this run.");
                    }
                    if (bestScores[goal[2]][goal[3]] > 0) {
                        drawMessage(g, 8, 111 + smallFontHeight * 2,
                                "Best score is " + bestScores[goal[2]][goal[3]] + " pts.");
                    }
                    drawSoftKeys(g, "BACK", "GO");
                    repaintNeeded = false;
                }
                break;
            case 13:
                if (repaintNeeded) {
                    drawControls(g);
                    repaintNeeded = false;
                }
                break;
            case 14:
                // Queues the menu tune on every paint; playPendingSound starts it only when
                // nothing is playing.
                playSound(0, 1);
                if (repaintNeeded) {
                    drawSplash(g, true, true, true);
                    label = MAIN_MENU[menuIndex];
                    if (menuIndex == 4) {
                        // musicState minus 1 picks index 7 (OFF) or 8 (ON).
                        label = MAIN_MENU[menuIndex] + MAIN_MENU[musicState - 1];
                    }
                    int stringWidth = bigFont.stringWidth(label);
                    drawOutlinedText(g, label, (176 - stringWidth) / 2 + 1, 204 - bigFontHeight - 21, 16777215);
                    drawIcon(g, 1, (176 - stringWidth) / 2 - 27, 204 - bigFontHeight / 2 - 31);
                    drawIcon(g, 2, (176 + stringWidth) / 2 + 8, 204 - bigFontHeight / 2 - 31);
                    if (now % 1000L > 500L) {
                        drawIcon(g, 4, 168, 196);
                    }
                }
                break;
            case 15:
                drawSplash(g, true, false, true);
                drawProgressBar(g, 0, 7);
                // The first entry after initGame goes to start-up loading; later entries go to
                // level loading with input locked.
                if (loadStep == 0) {
                    state = 4;
                    break;
                }
                state = 9;
                inputLocked = true;
                drawOutlinedText(g, "Loading...", 72, 96, 16777215);
                break;
            case 16:
                // Draws the first splash once and drops it straight away to free memory.
                loadImageFile(0, "/gameloft.png");
                if (images[0] != null) {
                    g.setClip(0, 0, 176, 204);
                    g.drawImage(images[0], 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    images[0] = null;
                }
                break;
            case 17:
                // Shows the loading screen for one paint, then hands over to level loading.
                drawMenuBackground(g, true, false, true);
                drawProgressBar(g, 0, 10);
                drawOutlinedText(g, "Loading...", 72, 96, 16777215);
                state = 9;
                inputLocked = true;
                break;
            case 18:
                // Intro card: the message, the rider sprite 15 pixels above its set place, the
                // trick label, and the combo label under the same condition as in level loading.
                if (repaintNeeded) {
                    g.setColor(85);
                    g.fillRect(0, 0, 176, 204);
                    g.setColor(16777215);
                    g.fillRoundRect(2, 2, 172, 204 - bigFontHeight - 6, 4, 4);
                    drawSoftKeys(g, "BACK", "GO");
                    drawMessage(g, 12, 40, message);
                    g.setClip(0, 0, 176, 204);
                    sprites[gameState.skater].setPosition(spriteX[gameState.skater], spriteY[gameState.skater] - 15);
                    sprites[gameState.skater].draw(g);
                    sprites[14].draw(g);
                    if (challenge[2] == 6 && challenge[3] != 0) {
                        sprites[15].draw(g);
                    }
                    repaintNeeded = false;
                }
                break;
            case 19:
                if (repaintNeeded) {
                    repaintNeeded = false;
                    drawMenuBackground(g, true, false, false);
                    // Reset question, with the cursor at x 63 beside no or yes.
                    if (resetPrompt) {
                        drawOutlinedText(g, ">", 63, choiceY, 16777215);
                        drawOutlinedText(g, "Do you want to", (176 - bigFont.stringWidth("Do you want to")) / 2,
                                80 - bigFontHeight * 2, 16777215);
                        drawOutlinedText(g, "reset data ?", (176 - bigFont.stringWidth("reset data ?")) / 2,
                                80 - bigFontHeight, 16777215);
                        drawOutlinedText(g, "no", (176 - bigFont.stringWidth("no")) / 2, 80, 16777215);
                        drawOutlinedText(g, "yes", (176 - bigFont.stringWidth("yes")) / 2, 80 + bigFontHeight,
                                16777215);
                        drawSoftKeys(g, null, "SELECT");
                        break;
                    }
                    if (isGameComplete()) {
                        // Cycle the colour of the final message
                        msgPhase++;
                        int color = 16777215;
                        // The text stays white for the first 10 paints, then takes four colours
                        // for 10 paints each, then stays white from 50 on.
                        switch (msgPhase / 10) {
                            case 1:
                                color = 15759480;
                                break;
                            case 2:
                                color = 7925880;
                                break;
                            case 3:
                                color = 15790080;
                                break;
                            case 4:
                                color = 15790320;
                                break;
                            default:
                                break;
                        }
                        label = "Congratulations!";
                        drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 70, color);
                        repaintNeeded = true;
                        drawSoftKeys(g, null, "MENU");
                        break;
                    }
                    // When progress still equals the goal, the goal was missed and the choice is
                    // retry; otherwise it is continue to the next saved level.
                    if (goal[2] == progress[1] && goal[3] == progress[0]) {
                        drawOutlinedText(g, ">", 48, choiceY, 16777215);
                        label = "level " + levelNumber;
                        drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 80 - bigFontHeight * 2,
                                16777215);
                        drawOutlinedText(g, "retry", (176 - bigFont.stringWidth("retry")) / 2, 80, 16777215);
                        drawOutlinedText(g, "menu", (176 - bigFont.stringWidth("menu")) / 2, 80 + bigFontHeight,
                                16777215);
                        drawSoftKeys(g, null, "SELECT");
                        break;
                    }
                    drawOutlinedText(g, ">", 48, choiceY, 16777215);
                    label = "level " + (progress[1] + 1);
                    drawOutlinedText(g, label, (176 - bigFont.stringWidth(label)) / 2, 80 - bigFontHeight * 2,
                            16777215);
                    drawOutlinedText(g, "continue", (176 - bigFont.stringWidth("continue")) / 2, 80, 16777215);
                    drawOutlinedText(g, "menu", (176 - bigFont.stringWidth("menu")) / 2, 80 + bigFontHeight,
                            16777215);
                    drawSoftKeys(g, null, "SELECT");
                }
                break;
            case 23:
                if (repaintNeeded) {
                    // A new page is drawn every 40 paints, and the menu returns after the fifth.
                    // repaintNeeded is never cleared here, so paint keeps counting.
                    if (aboutTimer == 0) {
                        if (aboutPage < 5) {
                            drawAboutPage(g, aboutPage);
                            drawSoftKeys(g, "BACK", null);
                            aboutPage++;
                        } else {
                            state = 14;
                        }
                    }
                    aboutTimer++;
                    if (aboutTimer % 40 == 0) {
                        aboutTimer = 0;
                    }
                }
                break;
            case 25:
                if (repaintNeeded) {
                    // levelId up to 3 shows help picture 4; the other levels show picture 3.
                    if (levelId <= 3) {
                        g.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            default:
                break;
        }
        // Any queued tune is started after each paint.
        playPendingSound();
        painted = true;
    }

    static void clearKeys() {
        // Clears both the live and the parked state of all seven slots.
        for (int k = 0; k < 7; k++) {
            keys[k] = 0;
            pendingKeys[k] = 0;
        }
    }

    /**
     * Codes 1, 2, 5 and 6 go to the same slots as the number keys 2, 4, 6 and 8. -11 ends the main
     * loop at once.
     */
    protected void keyPressed(int k) {
        if (inputLocked) {
            return;
        }
        // Fire (20 or KEY_NUM5) maps to the jump slot 1 while riding and to select elsewhere; 21
        // is back and 22 is select.
        int n = -1;
        switch (k) {
            case -11:
                state = 3;
                break;
            case 1:
            case KEY_NUM2:
                n = 0;
                break;
            case 2:
            case KEY_NUM4:
                n = 2;
                break;
            case 5:
            case KEY_NUM6:
                n = 3;
                break;
            case 6:
            case KEY_NUM8:
                n = 1;
                break;
            case 20:
            case KEY_NUM5:
                if (state == 1) {
                    n = 1;
                    break;
                }
                n = 6;
                break;
            case 21:
                n = 4;
                break;
            case 22:
                n = 6;
                break;
            default:
                break;
        }
        if (n > -1) {
            // A press that lands on a slot still at -1 is parked, so run's aging does not clear
            // it.
            if (keys[n] == -1) {
                pendingKeys[n] = 1;
            } else {
                keys[n] = 1;
                pendingKeys[n] = 0;
            }
        }
        // Card handling during a ride. After 1 s, a key leaves the start card (3) and starts
        // riding, or leaves the result card (8) for state 19 after scoring the run. A key on a
        // growing start bubble jumps to the full card (2), and a key on the result bubble or on
        // phase 6 jumps to 7.
        if (state == 1 && msgPhase != -2) {
            if (msgPhase == 3 && now - msgTime > 1000L) {
                msgPhase = -2;
                hudDirty = true;
                clearKeys();
            } else if (msgPhase == 8 && now - msgTime > 1000L) {
                resultPending = true;
                msgPhase = 10;
                state = 19;
                tileImage = null;
                System.gc();
                repaintNeeded = true;
                clearKeys();
                // A met goal rates the current level. Round 0 adds to the first rating and moves
                // to round 1; round 1 adds to the second rating and moves to the next level,
                // wrapping from level 6 to level 1 until isGameComplete holds. Progress is saved at
                // once.
                if (recordScore()) {
                    if (progress[0] == 0) {
                        progress[0] = 1;
                        ratings[progress[1]][0]++;
                    } else {
                        progress[0] = 0;
                        ratings[progress[1]][1]++;
                        if (progress[1] < 5) {
                            progress[1]++;
                        } else if (!isGameComplete()) {
                            progress[1] = 0;
                        }
                    }
                    saveRecords();
                }
            } else if (msgPhase != 1 && (msgPhase != 0 || boxWidth <= 0)) {
                if (msgPhase == 6 || msgPhase == -1 && boxWidth > 0) {
                    msgPhase = 7;
                }
            } else {
                msgPhase = 2;
            }
        }
    }

    protected void keyReleased(int k) {
        // Releases use the same slots as presses, except that fire always releases slot 1. Back
        // and select have no release mapping, so run's aging ends those presses.
        int n = -1;
        switch (k) {
            case 1:
            case KEY_NUM2:
                n = 0;
                break;
            case 2:
            case KEY_NUM4:
                n = 2;
                break;
            case 5:
            case KEY_NUM6:
                n = 3;
                break;
            case 6:
            case KEY_NUM8:
                n = 1;
                break;
            case 20:
            case KEY_NUM5:
                n = 1;
                break;
            default:
                break;
        }
        if (n > -1) {
            // A release that lands on a slot still at 1 is parked, so the press is seen for one
            // frame first.
            if (keys[n] == 1) {
                pendingKeys[n] = -1;
            } else {
                keys[n] = -1;
                pendingKeys[n] = 0;
            }
        }
    }

    protected void hideNotify() {
        // Losing the screen stops the tune and pauses a ride; showNotify only lets the loop run
        // again.
        hidden = true;
        flushSound();
        pauseGame();
    }

    /**
     * The host pausing the game stops the tune and pauses a ride, as hideNotify does.
     */
    void pauseForHost() {
        runState = -1;
        flushSound();
        pauseGame();
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * Receive notification of changes in the state of the associate player.
     */
    public synchronized void playerUpdate(Player p, String what, Object data) {
        if (what == PlayerListener.STARTED) {
            playerStarted = true;
        } else if (what == PlayerListener.END_OF_MEDIA) {
            // At the end of a tune its player is stopped and freed and the stop time noted, so the
            // next tune waits 200 ms.
            playerStarted = false;
            try {
                player[playingSound].stop();
                player[playingSound].deallocate();
                soundStopTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        } else if (what == PlayerListener.STOPPED) {
            playerStarted = false;
            try {
                player[playingSound].deallocate();
            } catch (Exception e) {
            }
        }
    }

    // Only tunes 0, 6 and 7 are used; each is a slice of sound.bin
    void loadSounds() {
        // Stops and closes any old players, reads sound.bin into soundData, and makes a MIDI
        // player for tunes 0, 6 and 7 from their slices.
        flushSound();
        closeSounds();
        try {
            InputStream is = getClass().getResourceAsStream("/sound.bin");
            soundLength = cMIDlet.readFully(is, soundData, 0, soundData.length);
            for (int k = 0; k < 11; k++) {
                if (k == 7 || k == 6 || k == 0) {
                    byte[] clip = new byte[soundOffsets[k + 1] - soundOffsets[k]];
                    System.arraycopy(soundData, soundOffsets[k], clip, 0, soundOffsets[k + 1] - soundOffsets[k]);
                    ByteArrayInputStream bais = new ByteArrayInputStream(clip);
                    player[k] = Manager.createPlayer(bais, "audio/midi");
                    player[k].addPlayerListener(this);
                }
            }
            is.close();
        } catch (Exception e) {
        }
    }

    synchronized void playPendingSound() {
        // Starts the queued tune once no tune is running and 200 ms have passed since the last
        // stop; until then it stays queued. If realizing or starting fails, all players are
        // rebuilt.
        if (playerStarted) {
            return;
        }
        if (-1 != queuedSound && null != player[queuedSound]) {
            if (-1 != playingSound && null != player[playingSound] && playerStarted) {
                return;
            }
            if (System.currentTimeMillis() - soundStopTime > 200L) {
                try {
                    player[queuedSound].realize();
                } catch (Exception e) {
                    loadSounds();
                }
                try {
                    player[queuedSound].start();
                    playingSound = queuedSound;
                    queuedSound = -1;
                } catch (Exception e) {
                    loadSounds();
                }
            }
        }
    }

    static void playSound(int soundIndex, int loop) {
        // Only tunes 0, 6 and 7 are queued, and only while music is on; a newer call replaces a
        // tune already queued.
        if (musicState == 9 && (soundIndex == 7 || soundIndex == 6 || soundIndex == 0)) {
            queuedSound = soundIndex;
        }
    }

    public synchronized void flushSound() {
        // Stops and frees the playing tune and also drops any queued one; with nothing playing, it
        // leaves the queue alone.
        try {
            if (-1 != playingSound) {
                player[playingSound].stop();
                player[playingSound].deallocate();
                System.gc();
                Thread.yield();
                soundStopTime = System.currentTimeMillis();
                playingSound = -1;
                queuedSound = -1;
            }
        } catch (Exception e) {
        }
    }

    public synchronized void closeSounds() {
        // Closes and clears every player slot; loadSounds calls it before building new players.
        for (int k = 0; k < 11; k++) {
            if (null != player[k]) {
                player[k].close();
                player[k] = null;
            }
        }
    }
}
