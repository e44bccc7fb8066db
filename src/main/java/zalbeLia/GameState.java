package zalbeLia;

/**
 * One ride: the skater's place, speed, jump, tricks and points. SkateCanvas moves position and
 * sets groundHeight each frame, then calls move() while riding and finish() once the run is over.
 */
public class GameState {

    /**
     * Points targets per level: three for the contest round (0 to 2) and three for the sponsor
     * round (3 to 5), picked by the rating already earned.
     */
    static final int[][] pointTable = {
        {300, 400, 500, 600, 700, 800},
        {400, 500, 600, 700, 800, 900},
        {500, 600, 700, 800, 900, 1000},
        {600, 700, 800, 900, 1000, 1100},
        {700, 800, 900, 1000, 1100, 1200},
        {800, 900, 1000, 1100, 1200, 1300}};

    /**
     * Per object type, the distance over which a slope (types 0, 1, 2 and 23) raises the ground;
     * its width in OBJECT_RECTS. 0 for the objects that must be jumped.
     */
    static final short[] objectLengths = {37, 59, 75, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 32};

    /**
     * One row a trick, with the pairs that CHALLENGE_TRICKS shows in the challenges: skater sheet,
     * trick label (frame of sprite 14) and the TRICK_NAMES index that a sponsor round asks for.
     */
    static final byte[][] TRICKS = {
        {8, 8, 0}, {9, 7, 1}, {2, 6, 3}, {7, 9, 5}, {7, 10, 5}, {6, 6, 3},
        {4, 0, 4}, {4, 1, 4}, {4, 5, 2}, {5, 4, 2}, {5, 2, 2}, {5, 3, 2}};
    /**
     * The trick each key (up, down, left, right) starts: in the air, in the air after another
     * trick, while wheeling and while sliding; -1 for none.
     */
    static final byte[][] KEY_TRICKS = {{0, 1, 2, 3}, {0, 1, 5, 4}, {7, -1, -1, -1}, {11, -1, 9, 10}};

    // A jump lasts AIR_TIME ms and peaks JUMP_HEIGHT above the ground; a trick lasts TRICK_TIME ms
    static final int AIR_TIME = 1400;
    static final int JUMP_HEIGHT = 56;
    static final int TRICK_TIME = 500;
    // Points a frame while a trick runs, times the tricks in the combo
    static final int TRICK_POINTS = 10;
    static final int OBJECT_POINTS = 50;
    static final int FALL_PENALTY = 100;
    static final int MAX_SPEED = 80;

    int phase;
    int position;
    int velocity;
    int groundHeight;
    int height;
    int skater;
    int anim;
    /**
     * -1 riding, 0 in the air, 1 an air trick, 3 braking, 5 wheeling, 6 pushing, 8 sliding.
     */
    int trickState;
    int trickLabel;
    int comboLabel;
    long trickTime;
    int comboPoints;
    int pendingPoints;
    boolean bonusPending;
    int bonusTimer;
    int score;
    int blinkTimer;
    long timeBase;
    int railCounter;

    // The TRICKS row running and when it started, in ms after timeBase (a pause shifts timeBase,
    // so it does not end a trick), the tricks since the skater left the ground, and the height a
    // jump started from above the ground it lands on.
    int trick;
    int trickStart;
    int comboCount;
    int lift;
    int lastGround;

    /**
     * Phase 0 starts a ride; every later call is one frame of riding, the first of them phase 1.
     */
    void move() {
        if (phase == 0) {
            SkateCanvas.state = 1;
            position = 50;
            velocity = 60;
            groundHeight = height = lastGround = 0;
            skater = anim = 0;
            trickState = trickLabel = comboLabel = -1;
            score = comboPoints = pendingPoints = comboCount = 0;
            bonusPending = false;
            bonusTimer = 38;
            blinkTimer = railCounter = 0;
            timeBase = SkateCanvas.now;
            // The canvas keeps these across rides, so a second ride starts like the first; a free
            // tour ride has no intro to set runStartTime or to redraw the HUD
            SkateCanvas.finishing = false;
            SkateCanvas.finishOffset = 0;
            SkateCanvas.dropPos = SkateCanvas.dropSpeed = 0;
            SkateCanvas.sectionPos = 0;
            SkateCanvas.onRail = false;
            SkateCanvas.cachedLeft = -1;
            SkateCanvas.runStartTime = timeBase;
            SkateCanvas.hudDirty = true;
            phase = 1;
            return;
        }
        byte[] keys = SkateCanvas.keys;
        long now = SkateCanvas.now;
        if (blinkTimer > 24) {
            blinkTimer = 0;
        }
        if (trickState == 0 || trickState == 1) {
            int t = (int) (now - timeBase);
            if (t >= AIR_TIME) {
                // Landing in the middle of a trick is a fall
                if (trickState == 1) {
                    fall();
                } else {
                    land();
                }
            } else {
                height = lift * (AIR_TIME - t) / AIR_TIME + 4 * JUMP_HEIGHT * t / AIR_TIME * (AIR_TIME - t) / AIR_TIME;
                if (trickState == 1 && t - trickStart > TRICK_TIME) {
                    trickState = 0;
                    skater = 1;
                } else if (trickState == 0) {
                    pressTrick(comboCount > 0 ? 1 : 0, 1);
                }
            }
        } else if (groundHeight < lastGround - 4 || keys[1] == 1) {
            // Off the top of a slope or a step the skater flies from there; DOWN jumps
            lift = Math.max(0, lastGround - groundHeight);
            timeBase = now;
            trickState = 0;
            skater = 1;
        } else if (trickState == 5 || trickState == 8) {
            if (now - timeBase - trickStart > TRICK_TIME) {
                land();
            } else {
                pressTrick(trickState == 5 ? 2 : 3, trickState);
            }
        } else if (keys[0] == 1) {
            // UP slides while braking or on a rail or ramp, and wheels elsewhere
            boolean slide = keys[2] >= 1 || SkateCanvas.onRail;
            timeBase = now;
            startTrick(slide ? 8 : 6, slide ? 8 : 5);
        } else if (keys[2] >= 1) {
            trickState = 3;
            skater = 3;
            velocity = Math.max(velocity - 6, 20);
        } else if (keys[3] >= 1) {
            trickState = 6;
            skater = 0;
            velocity = Math.min(velocity + 4, MAX_SPEED);
        } else {
            land();
        }
        if (trickState == 1 || trickState == 5 || trickState == 8) {
            if (SkateCanvas.goal[3] == 0 || TRICKS[trick][2] == SkateCanvas.goal[2]) {
                comboPoints += TRICK_POINTS * comboCount;
            }
        }
        anim = trickState == -1 ? 0 : (anim + 1) % SkateCanvas.sprites[skater].frameCount;
        judgeObjects();
        lastGround = groundHeight;
        phase = 2;
    }

    // Starts the trick of the first fresh key press in KEY_TRICKS row 'row'
    void pressTrick(int row, int state) {
        for (int k = 0; k < 4; k++) {
            if (SkateCanvas.keys[k] == 1 && KEY_TRICKS[row][k] >= 0) {
                startTrick(KEY_TRICKS[row][k], state);
                return;
            }
        }
    }

    void startTrick(int row, int state) {
        // A second trick before landing is a combo, shown by sprite 15 and worth more
        if (comboCount > 0) {
            comboLabel = Math.min(comboCount - 1, SkateCanvas.sprites[15].frameCount - 1);
        }
        comboCount++;
        trick = row;
        trickState = state;
        skater = TRICKS[row][0];
        anim = 0;
        trickLabel = TRICKS[row][1];
        trickTime = SkateCanvas.now;
        trickStart = (int) (trickTime - timeBase);
    }

    /**
     * Each object is judged once, as the skater passes its middle: slopes are ridden, anything
     * else must be cleared. Those passed while the intro message was up (the first frame of riding,
     * phase 1) are not judged, and neither is any once the run is over and the keys are locked.
     */
    void judgeObjects() {
        while (railCounter < SkateCanvas.itemCount && !SkateCanvas.finishing) {
            short[] item = SkateCanvas.items[railCounter];
            short width = SkateCanvas.OBJECT_RECTS[item[1]][2];
            if (position < item[0] + width / 2) {
                return;
            }
            railCounter++;
            if (objectLengths[item[1]] == 0 && phase > 1) {
                if (height < item[2] + SkateCanvas.OBJECT_HEIGHTS[item[1]]) {
                    fall();
                } else if (SkateCanvas.goal[3] == 0) {
                    comboPoints += OBJECT_POINTS;
                }
            }
        }
    }

    // Back on the ground: the combo's points go to the score through paint
    void land() {
        if (comboPoints != 0) {
            pendingPoints += comboPoints;
            bonusPending = true;
        }
        comboPoints = comboCount = lift = height = 0;
        trickState = -1;
        skater = 0;
    }

    /**
     * The trick and its points are lost, a penalty is due, the skater slows down and blinks, and
     * sprite 17 plays once.
     */
    void fall() {
        comboPoints = 0;
        land();
        pendingPoints -= FALL_PENALTY;
        bonusPending = true;
        velocity = Math.min(velocity, 30);
        blinkTimer = 1;
        SkateCanvas.sprites[17].setAnim(0);
    }

    /**
     * The run is over: a running trick ends as a landing would, so its points count.
     */
    void finish() {
        land();
        anim = 0;
    }
}
