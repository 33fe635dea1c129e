/*
 * Drives the bowling screen through the Phone helpers, one frame per key press, after taking its
 * frame loop over from the game's own thread. The tests run in name order and share the static
 * game state. The first test plays a whole single-player game from the level select, and the
 * second pauses and hides that screen mid-throw. The later tests write the score grid and state
 * fields directly, then check scoring, pin marks, frame advance and the two-player result. In the
 * grid, -3 is a strike, -2 a spare, -1 an empty slot and 0 to 9 a pin count.
 */
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Jobs 2 and 3 by keys, and the scoring rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Phone {

    /**
     * Captured once after setup; later tests read and overwrite its grid, sprites and aim through
     * it.
     */
    static GameScreen game;

    @BeforeClass
    public static void toMenu() {
        startPhone("bowling.jad");
        toMainMenu();
        // From here on, state changes only when this test runs a frame through key, frame or
        // until.
        takeOverLoop();
        game = GameScreen.instance;
    }

    /**
     * True when both the top state and its sub-state match, which is how until waits for one phase
     * of a throw.
     */
    static boolean in(int state, int subState) {
        return GameScreen.state == state && GameScreen.subState == subState;
    }

    /** Bowls one ball by keys, up to the scoreboard; returns the mark it left in the grid. */
    static int bowl() {
        until("the bowler", () -> in(GameScreen.S_GAME_PLAY, GameScreen.GP_PLACE));
        key(FIRE);
        key(FIRE);
        until("the aim", () -> in(GameScreen.S_GAME_PLAY, GameScreen.GP_AIM));
        key(FIRE);
        until("the power", () -> in(GameScreen.S_GAME_PLAY, GameScreen.GP_POWER));
        key(FIRE);
        until("the scoreboard", () -> in(GameScreen.S_SHOOT, GameScreen.GP_SCOREBOARD));
        // Row 0 is the first player's marks, three slots per frame, so the slot is
        // rowIndex*3+subIndex; the second ball of frame 5 (rowIndex 4, subIndex 1) is slot 13.
        return game.grid[0][GameScreen.rowIndex * 3 + GameScreen.subIndex];
    }

    static void dismissScoreboard() {
        // Frames run until more than 10 have passed since frameAtAction, the point at which the
        // helper treats the scoreboard as taking keys, so the '1' below is not sent too early.
        until("the scoreboard taking keys", () -> GameScreen.frameCount - GameScreen.frameAtAction > 10);
        key('1');
        until("the next throw", () -> GameScreen.state != GameScreen.S_SHOOT);
    }

    @Test
    public void a_wholeGameOnLevelOneIsScoredAndSaved() {
        key(FIRE);
        assertEquals(GameScreen.S_LEVEL_SELECT, GameScreen.state);
        // On the fresh in-memory store no level beyond the first is unlocked, so selecting the
        // second is refused.
        key(RIGHT);
        key(FIRE);
        assertEquals("a locked level is refused", GameScreen.S_LEVEL_SELECT, GameScreen.state);
        key(LEFT);
        key(FIRE);
        assertEquals("level 1 shows its intro", GameScreen.S_INTRO, GameScreen.state);
        key(LEFT_SOFT);
        int balls = 0;
        while (GameScreen.state != GameScreen.S_GAME_OVER) {
            // Read before bowling, since dismissing the scoreboard moves rowIndex and subIndex on.
            int row = GameScreen.rowIndex, ball = GameScreen.subIndex;
            int mark = bowl();
            balls++;
            // A thrown ball never leaves -1, and a full rack is written as a strike or spare, so
            // 10 never appears.
            assertTrue("mark " + mark, mark >= -3 && mark != -1 && mark <= 9);
            // Frames 1 to 9 end on their second ball or a strike. The tenth ends after its third
            // ball, or after its second when slot 27 is a count and this mark is no spare: 7 then
            // 2 ends it, 7 then a spare or a strike first gives a third ball.
            boolean frameEnds = row < 9 ? ball == 1 || mark == -3 : ball == 2 || ball == 1 && game.grid[0][27] >= 0 && mark != -2;
            dismissScoreboard();
            if (frameEnds) {
                assertEquals(0, GameScreen.subIndex);
                assertEquals(row + 1, GameScreen.rowIndex);
            } else {
                assertEquals(ball + 1, GameScreen.subIndex);
                assertEquals(row, GameScreen.rowIndex);
            }
        }
        // Nine strikes and an open tenth frame take 11 balls; nine two-ball frames and a
        // three-ball tenth take 21.
        assertTrue(balls >= 11 && balls <= 21);
        // Summed through frame 10 for player 0, it must match the total the screen stored for that
        // frame.
        int score = game.computeScore(0, 9);
        assertEquals(game.scoreGrid[0][9], score);
        // computeScore gives -1 for an unfinished total, which the stored high score clamps to 0.
        assertEquals(Math.max(score, 0), GameScreen.highScores[0]);
        RecordStoreMap saved = RecordStoreMap.open("Bowling");
        // A high score is saved under HSC0 only when above zero.
        assertEquals(score > 0 ? "" + score : null, saved.get("HSC0"));
        // 110 or more unlocks the second level, both in memory and under LVL.
        assertEquals(score >= 110 ? 1 : 0, GameScreen.maxLevel);
        assertEquals(score >= 110 ? "1" : null, saved.get("LVL"));
        key(DOWN);
        key(DOWN);
        // Two DOWN presses leave the final scoreboard on its page index 2.
        assertEquals("the last page of the final scoreboard", 2, GameScreen.cursor);
        key(RIGHT_SOFT);
        assertEquals(GameScreen.S_LEVEL_SELECT, GameScreen.state);
    }

    @Test
    public void b_pauseMenuMenuAndHidingKeepTheGame() throws Exception {
        key(FIRE);
        key(LEFT_SOFT);
        until("the bowler", () -> in(GameScreen.S_GAME_PLAY, GameScreen.GP_PLACE));
        // The release is delivered directly so RIGHT is not still held while the later frames run.
        key(RIGHT);
        game.keyReleased(RIGHT);
        key(FIRE);
        key(FIRE);
        until("the aim", () -> in(GameScreen.S_GAME_PLAY, GameScreen.GP_AIM));
        // Taken at aim time, then compared after each kind of interruption.
        int x = game.bowlerSprites[0].x, aim = game.aim;
        GameSprite ball = game.ballSprite;
        assertEquals(16, x);

        key(RIGHT_SOFT);
        assertTrue(paused());
        // The frames run anyway to show that a paused screen leaves aim unchanged.
        for (int i = 0; i < 5; i++) {
            frame();
        }
        assertEquals("no frame runs while paused", aim, game.aim);
        key(FIRE);
        assertFalse(paused());
        assertTrue(in(GameScreen.S_GAME_PLAY, GameScreen.GP_AIM));
        // Resuming keeps the same ball sprite object, not a rebuilt one.
        assertSame(ball, game.ballSprite);
        assertEquals(x, game.bowlerSprites[0].x);
        aim = game.aim;

        key(LEFT_SOFT);
        assertEquals(GameScreen.S_MENU, GameScreen.state);
        // With a game under way the menu opens on entry 0, which FIRE then takes.
        assertEquals("the menu starts on its resume entry", 0, GameScreen.cursor);
        key(FIRE);
        until("the game again", () -> GameScreen.state == GameScreen.S_GAME_PLAY);
        assertEquals(GameScreen.GP_AIM, GameScreen.subState);
        assertEquals(aim, game.aim);
        assertEquals(x, game.bowlerSprites[0].x);
        assertEquals(0, GameScreen.rowIndex);

        // Showing another screen hides the game canvas, which must set suspended.
        showAndWait(Session.instance);
        assertTrue("hiding the screen pauses the game", paused());
        showAndWait(game);
        assertFalse("showing it again resumes the game", paused());
        assertTrue(in(GameScreen.S_GAME_PLAY, GameScreen.GP_AIM));
        assertEquals(aim, game.aim);
    }

    /**
     * suspended is private, so it is read by reflection.
     */
    static boolean paused() throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("suspended");
        field.setAccessible(true);
        return field.getBoolean(game);
    }

    static void showAndWait(Displayable d) {
        MainMIDlet.display.setCurrent(d);
        shown(d);
        // The extra wait gives the emulator time to deliver the hide or show to the canvas.
        sleep(300);
    }

    /**
     * Fills the first player's 30 slots, padding every slot past the given marks with -1; grid()
     * empties them all.
     */
    static void grid(int... marks) {
        for (int i = 0; i < 30; i++) {
            game.grid[0][i] = i < marks.length ? marks[i] : -1;
        }
    }

    static final int X = -3, SPARE = -2, NONE = -1;

    @Test
    public void c_computeScoreAddsBonusesAndWaitsForThem() {
        // computeScore(0, 1) sums frames 1 and 2: 3+4 plus 0+9 gives 16.
        grid(3, 4, NONE, 0, 9, NONE);
        assertEquals("open frames", 16, game.computeScore(0, 1));
        // 10+3+4 for the strike, then 7, gives 24.
        grid(X, NONE, NONE, 3, 4, NONE);
        assertEquals("a strike adds the next two balls", 24, game.computeScore(0, 1));
        // Frame 1 is 10+10+10 = 30 and frame 2 is 10+10+2 = 22.
        grid(X, NONE, NONE, X, NONE, NONE, X, NONE, NONE, 2);
        assertEquals("strikes in a row", 30 + 22, game.computeScore(0, 1));
        // 10+4 for the spare, then 4+0, gives 18.
        grid(5, SPARE, NONE, 4, 0, NONE);
        assertEquals("a spare adds the next ball", 18, game.computeScore(0, 1));
        int[] tenth = new int[30];
        java.util.Arrays.fill(tenth, NONE);
        for (int i = 0; i < 9; i++) {
            tenth[i * 3] = 0;
            tenth[i * 3 + 1] = 0;
        }
        // With nine zero frames the total is the tenth alone: three strikes give 30, 7-spare-5
        // gives 15, strike-5-spare gives 20, and 3-4 gives 7.
        tenth[27] = X; tenth[28] = X; tenth[29] = X;
        grid(tenth);
        assertEquals("tenth frame strikes", 30, game.computeScore(0, 9));
        tenth[27] = 7; tenth[28] = SPARE; tenth[29] = 5;
        grid(tenth);
        assertEquals("tenth frame spare", 15, game.computeScore(0, 9));
        tenth[27] = X; tenth[28] = 5; tenth[29] = SPARE;
        grid(tenth);
        assertEquals("tenth frame strike then spare", 20, game.computeScore(0, 9));
        tenth[27] = 3; tenth[28] = 4; tenth[29] = NONE;
        grid(tenth);
        assertEquals("tenth frame open", 7, game.computeScore(0, 9));

        grid();
        assertEquals("nothing thrown", -1, game.computeScore(0, 0));
        // Only one ball follows the strike, so the first frame has no total yet.
        grid(X, NONE, NONE, 3);
        assertEquals("a strike waits for two balls", -1, game.computeScore(0, 0));
        grid(6, SPARE);
        assertEquals("a spare waits for one ball", -1, game.computeScore(0, 0));
        grid(6);
        assertEquals("a frame waits for its second ball", -1, game.computeScore(0, 0));
    }

    /** Sets the pins the ball left down for the throw at frame row, ball, and marks them. */
    static int mark(int row, int ball, int knocked, int... marks) {
        grid(marks);
        GameScreen.state = GameScreen.S_SHOOT;
        GameScreen.rowIndex = row;
        GameScreen.subIndex = ball;
        // Fresh pins, the first knocked of them set to state 50, which the helper treats as left
        // down.
        game.pinSprites = new GameSprite[10];
        for (int i = 0; i < 10; i++) {
            game.pinSprites[i] = new GameSprite(3);
            game.pinSprites[i].setState(i < knocked ? 50 : 0);
        }
        // Entering GP_COUNT counts the pins down and writes the mark into the current slot, which
        // the helper returns.
        game.setSubState(GameScreen.GP_COUNT);
        return game.grid[0][row * 3 + ball];
    }

    @Test
    public void d_knockedPinsBecomeStrikeAndSpareMarks() {
        assertEquals(X, mark(0, 0, 10));
        assertTrue("a strike sets finished", GameScreen.finished);
        assertEquals("a miss", 0, mark(0, 0, 0));
        assertFalse(GameScreen.finished);
        assertEquals(SPARE, mark(0, 1, 10, 4));
        // The count covers both balls, so 7 down after a first ball of 4 marks 3.
        assertEquals("the second ball counts its own pins", 3, mark(0, 1, 7, 4));
        // Only 29 values, so grid pads slot 29 with -1.
        int[] tenth = new int[29];
        java.util.Arrays.fill(tenth, NONE);
        tenth[27] = X;
        // After a tenth-frame strike the second ball faces a new rack, so 10 down is a strike and
        // 6 down marks 6.
        assertEquals("a fresh rack after a tenth frame strike", X, mark(9, 1, 10, tenth));
        assertEquals(6, mark(9, 1, 6, tenth));
        tenth[28] = 5;
        // After strike-5 the third ball shares a rack with the second: 10 down completes a spare,
        // 8 down marks 3.
        assertEquals(SPARE, mark(9, 2, 10, tenth));
        assertEquals(3, mark(9, 2, 8, tenth));
        tenth[27] = 5;
        tenth[28] = SPARE;
        assertEquals("a fresh rack after a tenth frame spare", X, mark(9, 2, 10, tenth));
    }

    /** Dismisses the scoreboard after the throw at frame row, ball; returns where play goes on. */
    static String next(int row, int ball, int... marks) {
        grid(marks);
        GameScreen.rowIndex = row;
        GameScreen.subIndex = ball;
        GameScreen.state = GameScreen.S_SHOOT;
        GameScreen.subState = GameScreen.GP_SCOREBOARD;
        // Marks the scoreboard as already dismissed, so one update moves play on without a key.
        GameScreen.scoreboardDismissed = true;
        game.update();
        return GameScreen.state == GameScreen.S_GAME_OVER ? "over" : GameScreen.rowIndex + "," + GameScreen.subIndex;
    }

    @Test
    public void e_framesEndAfterStrikesSecondBallsAndTheTenthFrame() {
        // A strike on frame 4's first ball moves play to frame 5, ball 1.
        assertEquals("a strike ends the frame", "4,0", next(3, 0, 0, 0, NONE, 0, 0, NONE, 0, 0, NONE, X));
        int[] tenth = new int[30];
        java.util.Arrays.fill(tenth, 0);
        tenth[29] = NONE;
        tenth[27] = X;
        assertEquals("a tenth frame strike gives a second ball", "9,1", next(9, 0, tenth));
        tenth[28] = 4;
        assertEquals("and a third", "9,2", next(9, 1, tenth));
        tenth[27] = 7;
        tenth[28] = SPARE;
        assertEquals("a tenth frame spare gives a third ball", "9,2", next(9, 1, tenth));
        tenth[29] = 3;
        assertEquals("over", next(9, 2, tenth));
        tenth[28] = 2;
        tenth[29] = NONE;
        assertEquals("an open tenth frame ends the game", "over", next(9, 1, tenth));
    }

    static boolean won(int ownScore, int otherScore) throws Exception {
        int[] own = new int[30], other = new int[30];
        java.util.Arrays.fill(own, NONE);
        java.util.Arrays.fill(other, NONE);
        own[0] = ownScore;
        other[0] = otherScore;
        // A zero second ball leaves each side's one frame worth exactly its first ball.
        own[1] = other[1] = 0;
        // Row 1 is the current player's, and row 0 the other's.
        game.grid[1] = own;
        game.grid[0] = other;
        // Entering game over compares the two rows and sets the private won field.
        game.setState(GameScreen.S_GAME_OVER);
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("won");
        field.setAccessible(true);
        return field.getBoolean(game);
    }

    @Test
    public void f_twoPlayerGameOverShowsTheWinner() throws Exception {
        // These values make the screen a two-player game in which the second player is current;
        // finally restores the single-player values.
        GameScreen.playerCount = 1;
        GameScreen.currentPlayer = 1;
        try {
            assertTrue(won(7, 3));
            assertFalse(won(3, 7));
            assertTrue("a tie counts for both", won(5, 5));
        } finally {
            GameScreen.playerCount = 0;
            GameScreen.currentPlayer = 0;
        }
    }
}
