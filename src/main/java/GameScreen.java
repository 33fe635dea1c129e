/*
 * Runs a ten-pin bowling game on a fixed 96 by 65 pixel play area as a full-screen canvas driven
 * by its own thread. The run loop calls handleInput, update and repaint about every 100 ms, and
 * each paint advances frameCount, which most timers measure against. A state id (S_x) and, during
 * play, a substate id (GP_x) choose the behaviour: setState and setSubState clear input flags,
 * load or free images and record the entry frame and time, update advances logic, and drawFrame
 * renders. Each ball is stored as a coded cell in grid, which computeScore and sumCells turn into
 * totals. Online throws travel through Session requests as fixed-position digit strings, and most
 * fields are static so MainMIDlet, Session and Scene can share them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

	/**
	 * Drawn as a text box while state is S_MESSAGE; nothing in this class assigns it beyond the
	 * initial empty string.
	 */
	public static String message = "";

	// copied into promptOn when a network request times out
	public static boolean timeoutFlag = true;

	/**
	 * Set on the Graphics at the start of every paint; its height also sets the line spacing of
	 * drawTextBox and the help and about pages.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static GameScreen instance;

	/**
	 * The Graphics of the latest paint call; every drawing helper, including the static
	 * drawSprite, draws through it, and setState(S_INTRO) points it at an off-screen image for a
	 * moment.
	 */
	public static Graphics graphics;

	/**
	 * Rebuilt only when paint receives a different Graphics object; drawSprite uses it only for
	 * horizontally flipped frames.
	 */
	public static DirectGraphics directGraphics;

	/**
	 * Off-screen 96 by 65 copy of the intro page, built once on entering S_INTRO so each frame is
	 * a single image copy; every setState call clears it.
	 */
	public static Image introImage;

	/**
	 * playerName is read from the store key NAM on entering S_PLAY_ONLINE; the scoreboard prints
	 * both names, ordered by currentPlayer.
	 */
	public static String playerName, otherName;
	/**
	 * Kept under the store keys UID and TOK; an empty userId sends S_PLAY_ONLINE to registration,
	 * and the token is generated once and then reused from the store.
	 */
	public static String userId, token;
	/**
	 * Count of open games parsed from the reply to request 10; when it is zero, the lobby cursor
	 * starts past its first entry.
	 */
	public static int gamesCount;

	/**
	 * The values only need to be distinct. S_EXTERNAL marks that another displayable is on screen,
	 * and restoreState turns it into returnState.
	 */
	public static final int // game states
		S_EXTERNAL = 1,
		S_SPLASH = 5,
		S_TITLE = 10,
		S_MENU = 15,
		S_ONLINE = 20,
		S_LEVEL_SELECT = 25,
		S_MSG_INTER = 30,
		S_NEWGAME = 35,
		S_GAME_PLAY = 40,
		S_SHOOT = 45,
		S_GAME_OVER = 50,
		S_SETTINGS = 55,
		S_HELP = 60,
		S_ABOUT = 65,
		S_RESUME = 70,
		S_HIGH_SCORE = 75,
		S_INTRO = 80,
		S_MESSAGE = 100,
		S_PLAY_ONLINE = 110,
		S_FETCH_COUNT = 115,
		S_LOBBY = 120;

	/**
	 * A throw runs GP_INIT, GP_PLACE, GP_DIRECTION(_FIXED), GP_AIM(_FIXED), GP_POWER and GP_RESULT
	 * in S_GAME_PLAY, then GP_SHOOTING, GP_CURVE, GP_HIT, GP_COUNT and GP_SCOREBOARD in S_SHOOT.
	 */
	public static final int // gameplay substates
		GP_INIT = 0,
		GP_PLACE = 10,
		GP_DIRECTION = 20,
		GP_DIRECTION_FIXED = 25,
		GP_AIM = 30,
		GP_AIM_FIXED = 35,
		GP_POWER = 40,
		GP_RESULT = 45,
		GP_SHOOTING = 50,
		GP_CURVE = 60,
		GP_HIT = 70,
		GP_COUNT = 75,
		GP_SCOREBOARD = 80;

	
	// images and their frame tables
	public static Image[] images;
	/**
	 * Slot 0 holds a full backdrop, slot 1 the softkey and panel sheet that stays loaded, slot 2
	 * the level preview or gameplay sheet, slot 3 the second gameplay sheet and slot 4 the menu
	 * sheet. Each table holds four bytes per frame at index * 4: sheet x, sheet y, width and
	 * height, as drawSprite reads them.
	 */
	public static byte[][] imageData;
	
	// sprites
	public GameSprite[] bowlerSprites;		// one per player
	public GameSprite ballSprite;		// the ball
	public GameSprite[] pinSprites;		// the ten pins
	public GameSprite[] obstacleSprites;	// level obstacles

	// pin positions
	int pinX[] = { 15, 35, 55, 75, 25, 45, 65, 35, 55, 45 };
	/**
	 * Entry i of pinX and pinY places pin i, giving rows of four, three, two and one; GP_INIT uses
	 * them whenever it sets up a fresh rack.
	 */
	int pinY[] = { 25, 25, 25, 25, 30, 30, 30, 35, 35, 40 };

	// menu items
	public int[] mainMenuItems = { 9, 3, 28, 4, 57, 5, 6, 7 };
	/**
	 * Each array maps a cursor position to a string id that drawMenuItems shows, so its order must
	 * match the cursor cases in handleInput: three entries for cases 0 to 2 here, and eight in
	 * mainMenuItems for cases 0 to 7.
	 */
	public int[] onlineItems = { 29, 4, 1 };
	public int[] pauseItems = { 9, 4, 10 };
	public int[] lobbyItems = { 69, 68, 1 };
	
	// score needed on a level to unlock the next one
	public static int[] levelThresholds = { 110, 110, 130 };
	/**
	 * One best score per level, four entries for levels 0 to 3; a new best is saved under "HSC"
	 * plus the level index.
	 */
	public static int[] highScores = new int[levelThresholds.length + 1];
	
	// animation and timing
	
	public static boolean running;				// main loop running
	/**
	 * Set only when the local player's online turn starts in GP_INIT, and cleared by every
	 * setState and setSubState call.
	 */
	public static boolean blocked;
	public static boolean scoreboardDismissed;				// scoreboard dismissed
	public static boolean pendingAction;
	public static boolean promptOn;				// timeout prompt shown
	public static boolean finished;				// strike or spare thrown

	public static int frameCount;				// elapsed frames
	public static long stateStartTime;			// when state started
	public static long inputTime;				// when substate started
	public static long lastKeyTime;				// when a key was last pressed
	public static int frameAtState;				// frame when state started
	/**
	 * Substate delays count painted frames from here; for example, frameCount - frameAtAction > 10
	 * waits eleven frames, about 1.1 s at the default 100 ms tick.
	 */
	public static int frameAtAction;			// frame when substate started


	// game states
	public static int state;					// S_x
	public static int subState;					// GP_x
	public static int returnState;				// state to return to from an external screen
	
	// game-specific state variables

	public static int keys;					// current key flags
	public static int levelIndex;			// current level
	public static int maxLevel;				// highest unlocked level
	public static int cursor;				// currently selected option
	public static int cursorMin, cursorMax;	// min, max values for current menu 
	public static int currentPlayer;		// index of the local player
	/**
	 * Arrays indexed by player are sized playerCount + 1, and grid and scoreGrid hold two rows, so
	 * values above 1 would index past them.
	 */
	public static int playerCount;			// number of opponents, 0 in single player
	public static int columnIndex;			// player currently throwing
	public static int rowIndex;				// current frame
	public static int subIndex;				// current ball within the frame
	/**
	 * All -1 until the first throw of a game is counted; request 6 carries them so the server
	 * learns which throw this side last completed.
	 */
	public static int selRow, selCol, selSub;	// last completed throw

	// game variables
	public int[][] grid;
	/**
	 * Frame totals stored when each frame ends; the scoreboard and the final score pages call
	 * computeScore instead of reading this.
	 */
	public int[][] scoreGrid;
	/**
	 * Parameters of the current throw: startX is the bowler column, direction bounces 0 to 6, aim
	 * bounces 0 to 29 and power bounces 0 to 9. result is one digit when it comes from the server,
	 * because the accepted reply is exactly one character.
	 */
	public int startX, direction, aim, power, result;
	/**
	 * Signed per-frame increments; update flips the sign at either end so the meters bounce back
	 * and forth.
	 */
	public int directionStep, aimStep, powerStep;

	// whether the pause menu was open when the canvas was hidden
	private boolean paused;
	
	// canvas hidden?
	private boolean hidden;

	/**
	 * True while a snapshot from saveState is held: the pause menu during play, the main menu
	 * after leaving a game, or the canvas being hidden. update skips all game logic while it is
	 * set.
	 */
	private boolean suspended;
	private boolean keepState;
	/**
	 * True while the pause menu shows its sound and vibration page instead of its three main
	 * items.
	 */
	private boolean inSubMenu;

	/**
	 * Snapshot written by saveState and put back by restoreState, including frameCount, so
	 * frame-based timers resume without a jump.
	 */
	private int savedFrame, savedState, savedSubState;
	private int savedCursorMin, savedCursorMax, savedCursor;
	/**
	 * Chosen in setState(S_GAME_OVER); when showResult is set, drawFinalScores blinks a win or
	 * lose message picked by won.
	 */
	private boolean won, showResult;

	/**
	 * Set when an opponent reply matched the throw being waited for, and cleared when the local
	 * player's turn starts.
	 */
	public static boolean matched;

	
	/**
	 * Counts update calls spent in GP_SHOOTING and then in GP_CURVE; setSubState resets it for
	 * each.
	 */
	public static int counter;
	/**
	 * Time at the end of the previous loop pass, used to stretch each pass to the full tick.
	 */
	private static long lastFrameTime;

	// setup
	public GameScreen() {
		init();
	}

	// rendering
	protected void paint(Graphics g) {
		// center the play area on taller screens
		if (getHeight() > 65) {
			// Shifts drawing down so the 65-pixel area sits centred; for a height of 80 the offset
			// is (80 - 65) / 2 = 7.
			g.translate(0, (getHeight() - 65) / 2);
		}
		// Caches the Graphics and rebuilds the DirectGraphics wrapper only when the platform
		// passes a new object.
		if (graphics != g) {
			graphics = g;
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		graphics.setFont(font);
		// update animation frame counter
		frameCount++;
		// draw current frame
		try {
			// Exceptions are only printed, so a drawing failure still lets the border bands below
			// be painted.
			drawFrame();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// clear the borders above and below the play area
		if (getHeight() > 65) {
			// Undoes the centring translation by moving back the current Y offset, so the bands
			// are drawn in screen coordinates.
			graphics.translate(0, -graphics.getTranslateY());
			// With a height of 80, the top band covers y 0 to 6 and the bottom band starts at (80
			// + 65) / 2 = 72 and is 8 pixels tall, leaving rows 7 to 71 for play.
			graphics.setClip(0, 0, 96, getHeight());
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 96, (getHeight() - 65) / 2);
			graphics.fillRect(0, (getHeight() + 65) / 2, 96, getHeight() - (getHeight() + 65) / 2);
		}
	}

	// key input handling

	public synchronized void keyPressed(int keyCode) {
		// record key flags
		keys = 0;
		// keys is replaced rather than added to, so only the latest key counts. Bits: 1 up, 2
		// down, 4 left, 8 right, 16 fire, 32 right softkey, 64 left softkey, 128 any other key.
		switch (keyCode) {
			case -7:            keys |= 32; break;	// right softkey
			case -6:            keys |= 64; break;	// left softkey
			case -4: case '6':  keys |= 8;  break;	// right
			case -3: case '4':  keys |= 4;  break;	// left
			case -2: case '8':  keys |= 2;  break;	// down
			case -1: case '2':  keys |= 1;  break;	// up
			case '5':           keys |= 16; break;	// fire
		}
		// any other key
		if (keys == 0) {
			// Any unmapped key still leaves keys nonzero, which is enough for the title screen and
			// the scoreboard, as both accept any key.
			keys |= 128;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	// releasing left or right stops the movement
	public void keyReleased(int keyCode) {
		// Only left and right are treated as held. In GP_PLACE they are polled without clearing, so
		// the bowler keeps moving until release.
		switch (keyCode) {
			case -4: case -3:
			case '4': case '6':
				keys = 0;
				break;
		}
	}

	// framework
	public void run() {
		// Input, logic and painting all run on this thread, while key events arrive on the
		// platform thread; pollKey and keyPressed are synchronized on keys for that reason.
		while (running) {
			// While hidden nothing is painted, so frameCount stops and every frame-based timer
			// freezes until showNotify.
			if (!hidden) {
				// get user input
				handleInput();
				// advance game logic
				try {
					update();
				} catch (Exception ex) {
				}
				// serviceRepaints blocks until paint has run, so frameCount rises by one on each
				// pass and the next update sees the frame just drawn.
				repaint();
				serviceRepaints();
			}
			// Bit 4 of frameCount is set for 16 of every 32 frames, so the backlight call repeats
			// in bursts rather than on every pass.
			if ((frameCount & 16) != 0) {
				MainMIDlet.setBacklight(100);
			}
			// wait until next update time
			long timeTaken = System.currentTimeMillis() - lastFrameTime;
			// 100 ms per frame by default
			long ticks = 100L;
			// slow down while choosing the direction
			if (state == S_GAME_PLAY && subState == GP_DIRECTION) {
				// Doubles the tick to 200 ms while the direction needle swings, so it moves at
				// half speed and is easier to stop.
				ticks <<= 1;
			}
			// Sleeps only for the rest of the tick; a pass that already took longer than the tick
			// runs the next one at once.
			if (timeTaken < ticks) {
				try {
					Thread.sleep(ticks - timeTaken);
				} catch (Exception ex) {
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * paused tells whether the pause menu was open at hide time; if it was, the menu stays up,
	 * otherwise the saved state is restored directly.
	 */
	protected void showNotify() {
		hidden = false;
		if (!paused) {
			restoreState();
		}
	}

	/**
	 * paused must be read before saveState, because saveState sets suspended; when the pause menu
	 * is already open, the call below keeps the existing snapshot.
	 */
	protected void hideNotify() {
		hidden = true;
		paused = suspended;
		saveState(true);
	}

	/**
	 * Returns without doing anything if a snapshot is already held, so a second call cannot
	 * overwrite the state the player paused from. After saving, the cursor switches to the 0 to 2
	 * range shared by the pause menu and its settings page.
	 */
	public void saveState(boolean keep) {
		if (!suspended) {
			savedFrame = frameCount;
			savedState = state;
			savedSubState = subState;
			keepState = keep;
			savedCursorMin = cursorMin;
			savedCursorMax = cursorMax;
			savedCursor = cursor;
			inSubMenu = false;
			cursor = 0;
			cursorMin = 0;
			cursorMax = 2;
			suspended = true;
		}
	}

	/**
	 * Does nothing unless a snapshot is held. A saved S_EXTERNAL state means another screen was
	 * showing, so control moves to returnState through setState instead of staying in the
	 * placeholder state.
	 */
	public void restoreState() {
		if (suspended) {
			frameCount = savedFrame;
			state = savedState;
			subState = savedSubState;
			cursor = savedCursor;
			cursorMin = savedCursorMin;
			cursorMax = savedCursorMax;
			if (state == S_EXTERNAL) {
				setState(returnState);
			}
			suspended = false;
		}
	}

	/**
	 * Every state change clears the input flags and pending-response flag and sets a one-position
	 * cursor before the state-specific setup below widens it.
	 */
	public void setState(int newState) {

		// The intro image is dropped on every change, since only S_INTRO draws it.
		introImage = null;

		blocked = false;
		Session.responsePending = false;

		// unlock inputs
		scoreboardDismissed = false;
		pendingAction = false;
		promptOn = false;
		keys = 0;

		// reset cursor
		cursorMin = 0;
		// States that set no range keep 0 to 0, so up and down leave the cursor in place.
		cursorMax = 0;

		// free up some memory
		System.gc();

		// set up state
		switch (newState) {

			case S_SPLASH:
				images[0] = MainMIDlet.loadImage("c");
				MainMIDlet.playSound(-1);
				break;

			// Clearing the slot before loading lets the old image be collected first, lowering
			// peak memory.
			case S_TITLE:
				images[0] = null;
				images[0] = MainMIDlet.loadImage("l");
				MainMIDlet.resumeMusic();
				break;

			case S_MENU:
			case S_GAME_OVER: {
				// cursorMin is 0 only while a game is suspended, so the first main menu item,
				// which leads to S_RESUME, can be reached only when there is a game to resume.
				cursorMin = suspended ? 0 : 1;
				cursorMax = mainMenuItems.length - 1;
				// Game over reuses the cursor as the page of the final score card, pages 0 to 2.
				if (newState == S_GAME_OVER) {
					cursorMin = 0;
					cursorMax = 2;
				}

				// release current image data
				images[2] = null;
				imageData[2] = null;
				images[3] = null;
				imageData[3] = null;
				images[4] = null;
				imageData[4] = null;
				
				// load menu graphics
				images[4] = MainMIDlet.loadImage("i1");
				imageData[4] = loadBinary("i1.b");

				if (newState == S_GAME_OVER) {
					showResult = false;
					if (playerCount > 0) {
						// the local player wins with the highest score
						showResult = true;
						// The local player wins if their total equals the highest, so a tie counts
						// as a win; for example, totals of 120 and 120 set won.
						int highScore = 0;
						for (int i = 0; i <= playerCount; i++) {
							int thisScore = computeScore(i, 9);
							if (thisScore >= highScore) {
								highScore = thisScore;
							}
						}
						if (highScore == computeScore(currentPlayer, 9)) {
							MainMIDlet.playSound(2);
							won = true;
						} else {
							MainMIDlet.playSound(3);
							won = false;
						}
					} else {
						// Single player: a score above the stored best for this level replaces it
						// and is saved straight away.
						int score = computeScore(0, 9);
						if (score > highScores[levelIndex]) {
							highScores[levelIndex] = score;
							MainMIDlet.store.put("HSC" + levelIndex, "" + score);
							MainMIDlet.store.save();
						}
						// automatic level unlocking
						if (levelIndex < 3 && levelIndex + 1 > maxLevel) {
							showResult = true;
							if (score >= levelThresholds[levelIndex]) {
								maxLevel = levelIndex + 1;
								MainMIDlet.store.put("LVL", "" + maxLevel);
								MainMIDlet.store.save();
								MainMIDlet.playSound(2);
								won = true;
							} else {
								MainMIDlet.playSound(3);
								won = false;
							}
						}
					}
				}
				}
				break;

			case S_ONLINE:
				cursorMin = 0;
				cursorMax = onlineItems.length - 1;
				break;

			// Four levels, cursor 0 to 3. The menu sheet in slot 4 is reloaded only when it is
			// missing, as happens after loadGameResources has freed it.
			case S_LEVEL_SELECT:
				cursorMin = 0;
				cursorMax = 3;

				images[0] = null;

				// release and reload level select image resources
				images[2] = null;
				imageData[2] = null;
				if (images[4] == null) {
					images[4] = MainMIDlet.loadImage("i1");
					imageData[4] = loadBinary("i1.b");
				}
				images[2] = MainMIDlet.loadImage("i2");
				imageData[2] = loadBinary("i2.b");
				break;

			case S_NEWGAME:
				// clear the grid
				for (int i = 0; i < grid.length; i++) {
					for (int j = 0; j < grid[0].length; j++) {
						// Marks every ball as not thrown; computeScore and the scoreboard stop at
						// -1 cells.
						grid[i][j] = -1;
					}
					for (int j = 0; j < scoreGrid[0].length; j++) {
						scoreGrid[i][j] = -1;
					}
				}
				// no throw completed yet
				selCol = -1;
				selRow = -1;
				selSub = -1;

				// start from the first frame
				rowIndex = 0;
				columnIndex = 0;
				subIndex = 0;

				// one bowler per player
				bowlerSprites = new GameSprite[playerCount + 1];
				// One bowler per player, indexed by columnIndex, the player whose turn it is.
				for (int i = 0; i < playerCount + 1; i++) {
					bowlerSprites[i] = new GameSprite(1);
				}
				break;

			case S_GAME_PLAY:
				// place the current bowler
				bowlerSprites[columnIndex].setPosition(15, 0);
				bowlerSprites[columnIndex].setState(0);
				
				ballSprite = new GameSprite(2);
				ballSprite.setPosition(columnToX(15), 100);
				ballSprite.setState(0);
				
				setSubState(GP_INIT);
				break;

			case S_SHOOT:
				// launch the ball
				bowlerSprites[columnIndex].setState(20);
				// Both a local throw (from GP_RESULT) and a replayed opponent throw (from GP_INIT)
				// arrive here with the throw parameters already set.
				setSubState(GP_SHOOTING);
				// vibrate if it's not our turn
				if (playerCount > 0 && columnIndex != currentPlayer) {
					MainMIDlet.vibrate(10, 100L);
				}
				break;

			case S_SETTINGS:
				cursorMin = 0;
				cursorMax = 2;
				break;

			case S_HELP:
				cursorMax = 1;
				break;

			case S_INTRO: {
				// render the wrapped text once into an off-screen image
				MainMIDlet.wrapText(MainMIDlet.getString(65), 0, 86);
				// wrapText above has just filled MainMIDlet.wrappedLines, which drawIntro reads,
				// so the two calls must stay in this order.
				introImage = Image.createImage(96, 65);
				// drawIntro draws through the shared graphics field. It is pointed at the
				// off-screen image for the call and then put back.
				Graphics g = graphics;
				graphics = introImage.getGraphics();
				drawIntro();
				graphics = g;
				}
				break;
			
			case S_PLAY_ONLINE: {
				// read saved identity
				String storedId = MainMIDlet.store.get("UID");
				userId = (storedId != null && !storedId.equals("") ? storedId : "");
				String storedToken = MainMIDlet.store.get("TOK");
				if (storedToken != null && !storedToken.equals("")) {
					token = storedToken;
				} else {
					// A new random token is created only when none is stored, and it is saved at
					// once so later sessions send the same one.
					token = MainMIDlet.padLeft("" + MainMIDlet.randomRange(10000), 4, "0");
					MainMIDlet.store.put("TOK", token);
					MainMIDlet.store.save();
				}
				String storedName = MainMIDlet.store.get("NAM");
				playerName = (storedName != null && !storedName.equals("") ? storedName : "");
				}
				break;

			case S_LOBBY:
				// Without an open game the first entry, which shows the count, is skipped.
				cursorMin = (gamesCount > 0 ? 0 : 1);
				// The lobby always has three entries, 0 to 2, matching lobbyItems.
				cursorMax = 2;
				break;
		}

		// Every state starts with the cursor on its first allowed item.
		cursor = cursorMin;
		state = newState;

		// record time and frame of entry into this state
		stateStartTime = System.currentTimeMillis();
		// stateStartTime times the splash and the count fetch, and frameAtState times loading
		// steps and the game-over blink.
		frameAtState = frameCount;
	}

	/**
	 * Each substate starts with the same cleared flags as a state change, so a key pressed during
	 * an animation is not carried into the next step.
	 */
	public void setSubState(int newSubState) {
		subState = newSubState;

		// reset flags and counters
		blocked = false;
		// Dropping the pending flag means the next poll sends a fresh request instead of waiting
		// on an earlier one.
		Session.responsePending = false;
		scoreboardDismissed = false;
		pendingAction = false;
		promptOn = false;
		keys = 0;

		switch (state) {
			case S_GAME_PLAY:
			case S_SHOOT:
				switch (subState) {

					case GP_PLACE:
						// Bowler state 10 is the movable pose used while the start position is
						// chosen.
						bowlerSprites[columnIndex].setState(10);
						// vibrate if it's not the local player's turn
						if (playerCount > 0 && columnIndex != currentPlayer) {
							MainMIDlet.vibrate(10, 100L);
						}
						break;

					case GP_DIRECTION:
						directionStep = 1;
						direction = MainMIDlet.randomRange(10);
						break;

					case GP_AIM:
						aimStep = 2;
						aim = MainMIDlet.randomRange(30);
						break;
						
					case GP_POWER:
						powerStep = 1;
						power = MainMIDlet.randomRange(10);
						break;

					case GP_SHOOTING:
						// launch ball
						ballSprite.variant = direction;
						// The ball sprite receives the throw through its variant, phase and level
						// fields: direction, power and result.
						ballSprite.phase = power;
						ballSprite.level = result;
						ballSprite.setState(20);
						counter = 0;
						break;

					case GP_CURVE:
						ballSprite.setState(30);
						counter = 0;
						break;

					case GP_HIT:
						// the ball hits the pins
						ballSprite.alertNeighbors(pinSprites);
						// alertNeighbors is given the pin rack before the ball switches to state
						// 40.
						ballSprite.setState(40);
						bowlerSprites[columnIndex].setState(0);
						// user feedback
						MainMIDlet.vibrate(20, 300L);
						// Sleeping 300 ms, the length of the vibration just started, holds the
						// game thread before the sound plays.
						try {
							Thread.sleep(300L);
						} catch (Exception ex) {}
						MainMIDlet.playSound(0);
						break;

					case GP_COUNT: {
						// count the pins knocked over
						int score = 0;
						// Counts every pin in state 50 in the current rack, which still holds pins
						// downed by earlier balls whenever GP_INIT did not reset it.
						for (int i = 0; i < pinSprites.length; i++) {
							if (pinSprites[i].state == 50) {
								score++;
							}
						}
						// -3 marks a strike, -2 a spare
						if (subIndex == 0) {
							// The first ball stores its count as is, or -3 for all ten. A later
							// ball subtracts the previous cell: 7 pins on the first ball and 9
							// down after the second store 2, and 10 down after the second stores
							// -2.
							if (score == 10) {
								score = -3;
							}
						} else {
							if (rowIndex < 9) {
								if (score == 10) {
									score = -2;
								} else {
									// pins from this ball only
									score -= grid[columnIndex][rowIndex * 3 + subIndex - 1];
								}
							} else {
								// last frame: a fresh rack after a strike or spare
								if (grid[columnIndex][rowIndex * 3 + subIndex - 1] < 0) {
									// In the tenth frame a negative previous cell means the rack
									// was reset after a strike or spare, so ten pins count as a
									// strike again rather than a spare.
									if (score == 10) {
										score = -3;
									}
								} else {
									if (score == 10) {
										score = -2;
									} else {
										score -= grid[columnIndex][rowIndex * 3 + subIndex - 1];
									}
								}
							}
						}
						// finished reports whether this ball was a strike or spare; those also
						// play sound 4.
						grid[columnIndex][rowIndex * 3 + subIndex] = score;
						if (score != -2 && score != -3) {
							finished = false;
						} else {
							MainMIDlet.playSound(4);
							finished = true;
						}
						}
						break;

					case GP_SCOREBOARD:
						// remember the completed throw
						selCol = columnIndex;
						// Recorded before the turn moves on, so the next request 6 reports this
						// throw as the last one completed.
						selRow = rowIndex;
						selSub = subIndex;
						break;

					}
				break;
			}
		// Every substate restarts both clocks, so online timeouts and input delays count from the
		// start of the current step.
		frameAtAction = frameCount;
		inputTime = System.currentTimeMillis();
	}

	/**
	 * setState(0) matches no case, so only the shared reset runs; that matters because images does
	 * not exist until allocateArrays runs next.
	 */
	public void init() {
		suspended = false;
		paused = false;

		setState(0);
		running = false;

		frameCount = 0;
		savedFrame = 0;
		
		// create resource holders
		allocateArrays();

		// softkey graphics are used on every screen
		images[1] = MainMIDlet.loadImage("a");
		// The softkey sheet stays loaded for the whole run, since every screen draws softkeys from
		// slot 1.
		imageData[1] = loadBinary("a.b");

		MainMIDlet.glyphSets = new String[2];
		MainMIDlet.glyphBase = new int[2];
		for (int i = 0; i < 2; i++) {
			MainMIDlet.glyphSets[i] = MainMIDlet.getString(66 + i);
			// Each base is the sum of the lengths of all earlier sets; if set 0 had 40 characters,
			// set 1 would start at 40.
			MainMIDlet.glyphBase[i] = (i == 0 ? 0 : MainMIDlet.glyphSets[i - 1].length() + MainMIDlet.glyphBase[i - 1]);
		}

		currentPlayer = 0;
	}

	public void allocateArrays() {
		// Five image slots with matching frame tables; grid and scoreGrid are sized for two
		// players.
		images = new Image[5];
		imageData = new byte[5][];
		grid = new int[2][30];
		scoreGrid = new int[2][10];
	}

	// start the main thread
	public void start() {
		// The splash is set up before the thread starts so the first update already times it.
		setState(S_SPLASH);
		MainMIDlet.display.setCurrent(this);
		// running must be true before the thread starts or run would leave its loop at once.
		running = true;
		new Thread(this).start();
	}

	// handle key input depending on current states
	public void handleInput() {
		// timeout prompt
		if (promptOn) {
			// While the timeout prompt shows, only the two softkeys work. The right softkey
			// returns to the menu and drops online mode; the left one retries by clearing the
			// prompt and restarting the wait measured from inputTime.
			if (pollKey(32, true)) {
				// back to menu
				if (state != S_MSG_INTER) {
					playerCount = 0;
				}
				setState(S_MENU);
			} else if (pollKey(64, true) && state != S_MSG_INTER) {
				// retry
				promptOn = false;
				inputTime = System.currentTimeMillis();
			}
		} else {
			switch (state) {
				case S_TITLE:
					// Any flag, including 128 for an unmapped key, leaves the title screen.
					if (keys != 0) {
						keys = 0;
						setState(S_MENU);
					}
					break;

				case S_MENU:
				case S_ONLINE:
				case S_SETTINGS:
					// Up and down wrap past either end of the cursorMin to cursorMax range.
					if (pollKey(1, true)) {
						cursor--;
						if (cursor < cursorMin) {
							cursor = cursorMax;
						}
					} else if (pollKey(2, true)) {
						cursor++;
						if (cursor > cursorMax) {
							cursor = cursorMin;
						}
					} else if (pollKey(32, true)) {
						// The right softkey quits from the main menu and goes back to it from the
						// other two menus.
						if (state == S_MENU) {
							MainMIDlet.instance.quit();
						} else {
							setState(S_MENU);
						}
					} else if (pollKey(80, true)) {
						// select
						MainMIDlet.playSound(1);
						// Mask 80 is 64 | 16, so either the left softkey or fire selects.
						switch (state) {
							case S_MENU:
								MainMIDlet.stopMusic();
								switch (cursor) {
									case 0:
										// Resume, reachable only while suspended; update then
										// reloads the gameplay sheets before restoring the saved
										// game.
										setState(S_RESUME);
										break;
									case 1:
										// new single player game
										currentPlayer = 0;
										if (playerCount > 0) {
											playerCount = 0;
										}
										// restoreState clears suspended, which drops any paused
										// game; setState then replaces the restored state with
										// level select.
										restoreState();
										setState(S_LEVEL_SELECT);
										break;
									case 2:
										setState(S_ONLINE);
										break;
									case 3:
										setState(S_SETTINGS);
										break;
									case 4:
										setState(S_HIGH_SCORE);
										break;
									case 5:
										setState(S_HELP);
										break;
									case 6:
										setState(S_ABOUT);
										break;
									case 7:
										MainMIDlet.instance.quit();
										break;
								}
								break;

							case S_ONLINE:
								switch (cursor) {
									case 0:
										restoreState();
										playerCount = 0;
										setState(S_PLAY_ONLINE);
										break;
									case 1:
										// Hands the display to the Session screen; this canvas
										// keeps its state and gets hideNotify.
										MainMIDlet.display.setCurrent(Session.instance);
										break;
									case 2:
										setState(S_MENU);
										break;
								}
								break;

							case S_SETTINGS:
								switch (cursor) {
									case 0:
										// sound toggle
										MainMIDlet.soundOn = !MainMIDlet.soundOn;
										MainMIDlet.store.put("SND", "" + MainMIDlet.soundOn);
										MainMIDlet.store.save();
										break;
									case 1:
										// vibration toggle
										MainMIDlet.vibrationOn = !MainMIDlet.vibrationOn;
										MainMIDlet.store.put("VIB", "" + MainMIDlet.vibrationOn);
										MainMIDlet.store.save();
										break;
									case 2:
										setState(S_MENU);
										break;
								}
								break;
							}
						}
					break;

				case S_LEVEL_SELECT:
					// Levels are browsed with left and right and wrap from 3 back to 0.
					if (pollKey(4, true)) {
						cursor--;
						if (cursor < cursorMin) {
							cursor = cursorMax;
						}
					} else if (pollKey(8, true)) {
						cursor++;
						if (cursor > cursorMax) {
							cursor = cursorMin;
						}
					} else if (pollKey(32, true)) {
						if (state == S_MENU) {
							MainMIDlet.instance.quit();
						} else {
							setState(S_MENU);
						}
					} else if (pollKey(80, true) && cursor <= maxLevel) {
						// only unlocked levels can be chosen
						MainMIDlet.playSound(1);
						// Selection needs cursor <= maxLevel, so a locked preview can be viewed
						// but not started.
						levelIndex = cursor;
						// Level 0 shows the intro screen first. Its left softkey then starts the
						// game.
						if (cursor == 0) {
							setState(S_INTRO);
						} else {
							setState(S_NEWGAME);
						}
					}
					break;

				case S_GAME_PLAY:
				case S_SHOOT:
					// With the pause menu open, only menu keys are handled and the throw logic
					// below does not run.
					if (suspended) {
						// pause menu
						if (pollKey(1, true)) {
							cursor--;
							if (cursor < cursorMin) {
								cursor = cursorMax;
							}
						} else if (pollKey(2, true)) {
							cursor++;
							if (cursor > cursorMax) {
								cursor = cursorMin;
							}
						} else if (pollKey(32, true)) {
							// The right softkey leaves the pause menu from either page and resumes
							// the game.
							restoreState();
						} else if (pollKey(80, true)) {
							MainMIDlet.playSound(1);
							if (inSubMenu) {
								switch (cursor) {
									case 0:
										// sound toggle
										MainMIDlet.soundOn = !MainMIDlet.soundOn;
										MainMIDlet.store.put("SND", "" + MainMIDlet.soundOn);
										MainMIDlet.store.save();
										break;
									case 1:
										// vibration toggle
										MainMIDlet.vibrationOn = !MainMIDlet.vibrationOn;
										MainMIDlet.store.put("VIB", "" + MainMIDlet.vibrationOn);
										MainMIDlet.store.save();
										break;
									case 2:
										restoreState();
										break;
									}
							} else {
								switch (cursor) {
									case 0:
										// continue
										restoreState();
										break;
									case 1:
										// settings
										cursor = 0;
										// The settings page reuses the pause menu cursor range 0
										// to 2, so only the cursor is reset.
										inSubMenu = true;
										break;
									case 2:
										// back to the menu
										setState(S_MENU);
										break;
									}
								}
							}
						}
					else if (pollKey(64, true)) {
						// The left softkey leaves for the main menu; the snapshot stays, so Resume
						// appears there.
						saveState(false);
						setState(S_MENU);
					}
					else if (pollKey(32, true)) {
						// The right softkey opens the pause menu; drawFrame shows it because
						// suspended is now set during play.
						saveState(false);
					}
					else {
						switch (subState) {

						case GP_PLACE:
							// Fire is cleared when polled, but left and right below are polled
							// without clearing, so a held key moves the bowler one column per
							// frame until keyReleased clears keys.
							if (pollKey(16, true)) {
								// fix the start position
								MainMIDlet.playSound(1);
								// startX is fixed here and later sent as a two-digit field, so
								// it must stay between 0 and 99.
								startX = bowlerSprites[columnIndex].x;
								setSubState(GP_DIRECTION);
							} else if (pollKey(4, false)) {
								// left
								bowlerSprites[columnIndex].setPosition(bowlerSprites[columnIndex].x - 1, bowlerSprites[columnIndex].y);
							} else if (pollKey(8, false)) {
								// right
								bowlerSprites[columnIndex].setPosition(bowlerSprites[columnIndex].x + 1, bowlerSprites[columnIndex].y);
							}
							// keep the ball in front of the bowler
							ballSprite.setPosition(columnToX(bowlerSprites[columnIndex].x), ballSprite.y);
							break;

						case GP_DIRECTION:
							if (pollKey(16, true)) {
								MainMIDlet.playSound(1);
								setSubState(GP_DIRECTION_FIXED);
							}
							break;

						case GP_AIM:
							if (pollKey(16, true)) {
								MainMIDlet.playSound(1);
								setSubState(GP_AIM_FIXED);
							}
							break;

						case GP_POWER:
							if (pollKey(16, true)) {
								MainMIDlet.playSound(1);
								setSubState(GP_RESULT);
							}
							break;

						case GP_SCOREBOARD:
							// any key dismisses the scoreboard
							if (frameCount - frameAtAction > 10 && keys != 0) {
								keys = 0;
								scoreboardDismissed = true;
								inputTime = System.currentTimeMillis();
							}
							break;
						}
					}
					break;

				case S_GAME_OVER:
					// Up and down change the page of the final card; the right softkey leaves, to
					// the menu after an online game or to level select after a single game.
					if (pollKey(1, true)) {
						cursor--;
						if (cursor < cursorMin) {
							cursor = cursorMax;
						}
					} else if (pollKey(2, true)) {
						cursor++;
						if (cursor > cursorMax) {
							cursor = cursorMin;
						}
					} else if (pollKey(32, true)) {
						if (playerCount > 0) {
							playerCount = 0;
							setState(S_MENU);
						} else {
							setState(S_LEVEL_SELECT);
						}
					}
					break;

				case S_HELP:
				case S_ABOUT:
				case S_HIGH_SCORE:
					if (pollKey(1, true)) {
						cursor--;
						if (cursor < cursorMin) {
							cursor = cursorMax;
						}
					} else if (pollKey(2, true)) {
						cursor++;
						if (cursor > cursorMax) {
							cursor = cursorMin;
						}
					} else if (pollKey(32, true)) {
						setState(S_MENU);
					}
					break;

				case S_INTRO:
					// The left softkey, the only one drawn on the intro page, starts level 0.
					if (pollKey(64, true)) {
						setState(S_NEWGAME);
					}
					break;

				case S_LOBBY:
					// The lobby starts its range at 1 when there are no open games, so wrapping
					// skips the count entry.
					if (pollKey(1, true)) {
						cursor--;
						if (cursor < cursorMin) {
							cursor = cursorMax;
						}
					} else if (pollKey(2, true)) {
						cursor++;
						if (cursor > cursorMax) {
							cursor = cursorMin;
						}
					} else if (pollKey(32, true)) {
						if (state == S_MENU) {
							MainMIDlet.instance.quit();
						} else {
							setState(S_MENU);
						}
					} else if (pollKey(16, true)) {
						// fetch the count again
						MainMIDlet.playSound(1);
						// Fire fetches the count again by re-entering S_FETCH_COUNT.
						setState(S_FETCH_COUNT);
					} else if (pollKey(64, true)) {
						MainMIDlet.playSound(1);
						switch (cursor) {
							case 0:
								// S_EXTERNAL marks that Scene is on screen. When Scene hides this
								// canvas, hideNotify saves that state, and when the canvas
								// returns, restoreState turns it into returnState.
								setState(S_EXTERNAL);
								MainMIDlet.display.setCurrent(Scene.instance);
								Scene.pageIndex = 0;
								Scene.nextState = 70;
								Scene.instance.showState(10);
								Scene.instance.waitStart = System.currentTimeMillis();
								break;
							case 1:
								setState(S_EXTERNAL);
								MainMIDlet.display.setCurrent(Scene.instance);
								Scene.pageIndex = 0;
								Scene.nextState = 50;
								Scene.instance.showState(10);
								Scene.instance.waitStart = System.currentTimeMillis();
								break;
							case 2:
								setState(S_ONLINE);
								break;
						}
					}
					break;
				}
			}
		}

	/**
	 * Tests and optionally clears bits of keys under the same lock as keyPressed. With a multi-bit
	 * mask such as 80, any matching bit returns true, and clearing removes all bits in the mask.
	 */
	public synchronized boolean pollKey(int key, boolean clear) {
		if ((keys & key) != 0) {
			if (clear) {
				keys &= ~key;
			}
			return true;
		}
		return false;
	}

	// pad a number below 10 to two digits
	private String twoDigits(int x) {
		// Used for the two-digit startX and aim fields of request 5; for example, 7 gives "07" and
		// 45 gives "45".
		return (x < 10 ? "0" + x : "" + x);
	}

	public void update() {
		// Game logic runs only when no snapshot is held. While suspended, the only work is
		// S_RESUME, which reloads the gameplay sheets step by step and then calls restoreState to
		// return to the saved throw.
		if (!suspended) {
			// advance in current state
			switch (state) {

			case S_SPLASH:
				// The splash stays at least two seconds, measured by clock rather than by frames.
				if (System.currentTimeMillis() - stateStartTime > 2000L) {
					setState(S_TITLE);
					}
				break;

			// loadGameResources does one loading step per frame at offsets 4, 5 and 6 and returns
			// true on the last, so the loading message is painted for several frames before the
			// first heavy load.
			case S_NEWGAME:
				// load the level resources over a few frames
				if (frameCount - frameAtState > 2 && loadGameResources()) {
					setState(S_GAME_PLAY);
				}
				break;

			case S_GAME_PLAY: {
				switch (subState) {

				case GP_INIT:
					// A fresh rack is made for the first ball of a frame or after a strike or
					// spare (a negative previous cell); otherwise the standing pins carry over to
					// the next ball.
					if (subIndex == 0 || grid[columnIndex][rowIndex * 3 + subIndex - 1] < 0) {
						// set up a fresh rack of pins
						pinSprites = new GameSprite[10];
						for (int i = 0; i < pinSprites.length; i++) {
							pinSprites[i] = new GameSprite(3);
							pinSprites[i].setPosition(pinX[i], pinY[i]);
							pinSprites[i].setState(0);
						}
					}
					// level obstacles
					switch (levelIndex) {
						// Obstacles are rebuilt for every ball. The bytes passed to init are frame
						// widths from the second gameplay sheet: byte 6 is the width of frame 1
						// and byte 2 the width of frame 0.
						case 0:
							obstacleSprites = null;
							break;
						case 1:
							obstacleSprites = new GameSprite[2];
							for (int i = 0; i < obstacleSprites.length; i++) {
								obstacleSprites[i] = new GameSprite(4);
								obstacleSprites[i].setPosition(MainMIDlet.randomRange(90), 75);
								obstacleSprites[i].init(1, 0, imageData[3][6]);
							}
							break;
						case 2:
							obstacleSprites = new GameSprite[1];
							obstacleSprites[0] = new GameSprite(5);
							obstacleSprites[0].setPosition(0, 75);
							obstacleSprites[0].init(0, 1, imageData[3][2]);
							break;
						case 3:
							// one from each side
							obstacleSprites = new GameSprite[2];
							obstacleSprites[0] = new GameSprite(5);
							obstacleSprites[1] = new GameSprite(5);
							obstacleSprites[0].setPosition(0, 75);
							obstacleSprites[1].setPosition(89, 75);
							obstacleSprites[0].init(0, 1, imageData[3][2]);
							obstacleSprites[1].init(0, -1, imageData[3][2]);
							break;
					}
					// In single player the first ball of the first frame waits 20 frames, but only
					// on the newest unlocked level below 3, matching the goal text drawFrame
					// shows.
					if (playerCount == 0) {
						// hold the first throw while the level goal is shown
						if (rowIndex != 0 || subIndex != 0 || frameCount - frameAtAction >= 20 || levelIndex != maxLevel || levelIndex >= 3) {
							setSubState(GP_PLACE);
						}
					} else {
						// The timeout is in seconds, and the wait counts from when the
						// substate began. The prompt stays up until the player retries, which
						// resets inputTime, or goes back to the menu.
						if (System.currentTimeMillis() - inputTime > Session.timeoutSeconds * 1000) {
							promptOn = timeoutFlag;
						} else if (columnIndex == currentPlayer) {
							// this player's turn
							blocked = true;
							Session.responsePending = false;
							matched = false;
							// On the local turn there is nothing to fetch, so play goes straight
							// to placing the bowler.
							setSubState(GP_PLACE);
						} else {
							// wait for the opponent's throw
							String response;
							// A request already in flight is polled with getResponse, and an "E"
							// reply clears the flag so the next frame sends again.
							if (Session.responsePending) {
								if ((response = Session.getResponse()).equals("E")) {
									Session.responsePending = false;
								}
							} else {
								// The request is five digits, plus three for the last completed
								// throw once there is one. For example, player 0 waiting on bowler
								// 1 in frame 3, ball 1, sends "03112", or "03112300" after
								// completing frame 3, ball 0.
								if (selRow == -1) {
									response = Session.instance.sendRequest(6, "" + currentPlayer + "" + rowIndex + "" + subIndex + "" + columnIndex + "2", false);
								} else {
									response = Session.instance.sendRequest(6, "" + currentPlayer + "" + rowIndex + "" + subIndex + "" + columnIndex + "2" + selRow + "" + selCol + "" + selSub, false);
								}
							}
							// An accepted reply is exactly 12 digits. Index 1 is the bowler, 2 the
							// frame, 3 the ball, 4 must be "1", 5-6 the start x, 7 the direction,
							// 8-9 the aim, 10 the power and 11 the result. Single-digit
							// fields only hold because frame, ball and player indexes stay below
							// ten.
							if (!response.equals("") && !response.equals("E") && response.length() == 12) {
								// For example, "013111231574" matches bowler 1, frame 3, ball 1
								// and replays startX 12, direction 3, aim 15, power 7 and result
								// 4. A reply for any other throw is ignored.
								if (Integer.parseInt(response.substring(2, 3)) == rowIndex && Integer.parseInt(response.substring(3, 4)) == subIndex && Integer.parseInt(response.substring(1, 2)) == columnIndex && response.substring(4, 5).equals("1")) {
									// replay the opponent's throw
									matched = true;
									startX = Integer.parseInt(response.substring(5, 7));
									bowlerSprites[columnIndex].x = startX;
									ballSprite.setPosition(columnToX(bowlerSprites[columnIndex].x), ballSprite.y);
									direction = Integer.parseInt(response.substring(7, 8));
									aim = Integer.parseInt(response.substring(8, 10));
									power = Integer.parseInt(response.substring(10, 11));
									result = Integer.parseInt(response.substring(11, 12));
									setState(S_SHOOT);
								}
								// Any complete 12-character reply clears the pending flag, matched
								// or not, so an unmatched reply leads to a new request on the next
								// frame.
								Session.responsePending = false;
							}
						}
					}
					break;

				case GP_PLACE:
					stepSprites(false);
					break;

				case GP_DIRECTION:
					stepSprites(false);
					// The needle bounces within 0 to 6: from 6 with step +1 it would reach 7, so
					// it is set to 5 and the step turns to -1.
					direction += directionStep;
					if (direction < 0) {
						direction = 1;
						directionStep = -directionStep;
					}
					else if (direction > 6) {
						direction = 5;
						directionStep = -directionStep;
					}
					break;

				case GP_DIRECTION_FIXED:
					stepSprites(false);
					if (frameCount - frameAtAction > 10) {
						setSubState(GP_AIM);
					}
					break;

				case GP_AIM:
					stepSprites(false);
					aim += aimStep;
					// The aim moves two per frame between 0 and 29. Drawn at 3 + aim * 3, it
					// stays across the 96-pixel lane.
					if (aim < 0) {
						aim = 1;
						aimStep = -aimStep;
					}
					else if (aim >= 30) {
						aim = 28;
						aimStep = -aimStep;
					}
					break;

				case GP_AIM_FIXED:
					stepSprites(false);
					if (frameCount - frameAtAction > 10) {
						setSubState(GP_POWER);
					}
					break;

				case GP_POWER:
					stepSprites(false);
					power += powerStep;
					// Power bounces within 0 to 9 the same way; in S_SHOOT it sets how long the
					// ball rolls.
					if (power < 0) {
						power = 1;
						powerStep = -powerStep;
					}
					else if (power > 9) {
						power = 8;
						powerStep = -powerStep;
					}
					break;

				case GP_RESULT:
					stepSprites(false);
					if (frameCount - frameAtAction > 10) {
						// -1 means no result yet; the state changes only once a result of 0 or
						// more has been set.
						result = -1;
						if (playerCount > 0) {
							if (System.currentTimeMillis() - inputTime > Session.timeoutSeconds * 1000) {
								promptOn = timeoutFlag;
							} else {
								// send the throw and receive its result
								String output = "" + currentPlayer +
									"" + rowIndex + "" + subIndex + "" +
									twoDigits(startX) + "" +
									direction + "" + twoDigits(aim) + "" + power;
								// For example, player 0 in frame 2, ball 0, with startX 7,
								// direction 4, aim 21 and power 6 sends "020074216".
								String response;
								if (Session.responsePending) {
									if ((response = Session.getResponse()).equals("E")) {
										Session.responsePending = false;
									}
								} else {
									// While a request is pending, each frame polls it again
									// instead of sending a new one, until the reply arrives or the
									// timeout prompt appears.
									response = Session.instance.sendRequest(5, output, true);
								}
								// Only a single-character reply is taken as the result.
								if (response != null && !response.equals("E") && response.length() == 1) {
									result = Integer.parseInt(response);
								}
							}
						}
						else {
							// one player mode
							result = MainMIDlet.randomRange(10);
						}
						// Single player always reaches this point with a result; online play stays
						// in GP_RESULT until a result arrives.
						if (result >= 0) {
							setState(S_SHOOT);
						}
					}
					break;
				}
				}
				break;

			case S_SHOOT: {
				switch (subState) {

					case GP_SHOOTING:
						stepSprites(true);
						// The ball rolls for 5 + power frames, so more power travels further
						// before the pin phase.
						if (counter > 4 + power) {
							// With power 0 the counter runs 0 to 5 before the switch, six updates;
							// each point of power adds one more.
							setSubState(GP_CURVE);
						} else {
							counter++;
						}
						break;

					case GP_CURVE:
						stepSprites(true);
						// The curve lasts seven updates while counter climbs from 0 to 6.
						if (counter > 5) {
							setSubState(GP_HIT);
						} else {
							counter++;
						}
						break;

					case GP_HIT:
						// Leaves the ball in state 40 with the pins reacting for 21 frames before
						// they are counted.
						if (frameCount - frameAtAction > 20) {
							setSubState(GP_COUNT);
						}
						break;

					case GP_COUNT:
						// Ordinary counts above zero go straight to the scoreboard. Strikes,
						// spares and zero-pin balls wait about 20 frames so their blinking message
						// can be read.
						if (grid[columnIndex][rowIndex * 3 + subIndex] <= 0 && frameCount - frameAtAction <= 20) {
							break;
						}
						setSubState(GP_SCOREBOARD);
						break;

					case GP_SCOREBOARD:
						if (scoreboardDismissed) {
							int value = grid[columnIndex][rowIndex * 3 + subIndex];
							// Ends the turn after a strike or the second ball in frames 1 to 9,
							// after the third ball in the tenth, or after a tenth-frame second
							// ball when the first was not a strike and the second is not a spare.
							// For example, 3 then 4 in the tenth ends it, while a strike then 5
							// gives a third ball.
							if ((value < 0 && rowIndex < 9) || subIndex == 2 || (subIndex == 1 && (rowIndex < 9 || grid[columnIndex][rowIndex * 3 + subIndex - 1] >= 0 && value != -2))) {
								// frame complete: next player
								scoreGrid[columnIndex][rowIndex] = computeScore(columnIndex, rowIndex);
								// Stores the frame total before the index moves on to the next
								// player.
								columnIndex++;
								// With one opponent, player 1 wraps to 0, which starts the next
								// frame for everyone.
								columnIndex %= playerCount + 1;
								if (columnIndex == 0) {
									// next frame
									rowIndex++;
									}
								subIndex = 0;
								}
							else {
								subIndex++;
								}
							// rowIndex reaches 10 only after the tenth frame of the last player,
							// which ends the game.
							if (rowIndex <= 9) {
								setState(S_GAME_PLAY);
								}
							else {
								setState(S_GAME_OVER);
								}
							}
						break;
					}
				}
				break;

			case S_PLAY_ONLINE:
				// Without a stored id the player registers on the online screen first. Otherwise
				// the games count is fetched.
				if (userId.equals("")) {
					// no identity yet: register first
					setState(S_EXTERNAL);
					Scene.nameTaken = false;
					Scene.instance.showState(20);
					MainMIDlet.display.setCurrent(Scene.instance);
				} else {
					setState(S_FETCH_COUNT);
				}
				break;

			case S_FETCH_COUNT: {
				// fetch the count of open games
				if (System.currentTimeMillis() - stateStartTime > Session.timeoutSeconds * 1000) {
					// This timeout counts from entry into the state, not from inputTime.
					promptOn = timeoutFlag;
					break;
				}
				String response;
				if (Session.responsePending) {
					if ((response = Session.getResponse()).equals("E")) {
						Session.responsePending = false;
					}
				} else {
					// Request 10 sends the stored user id and expects the open games count.
					response = Session.instance.sendRequest(10, userId, true);
				}
				// Any reply other than empty or "E" moves to the lobby.
				if (!response.equals("") && !response.equals("E")) {
					Session.responsePending = false;
					try {
						// A reply that is not a number keeps the previous count but still shows
						// the result.
						gamesCount = Integer.parseInt(response);
					} catch (Exception ex) {
					}
					setState(S_LOBBY);
				}
				}
				break;
			}
		} else if (state == S_RESUME && frameCount - frameAtState > 2 && loadGameResources()) {
			// resources reloaded, go back to the paused game
			restoreState();
		}
	}

	// update sprites
	public void stepSprites(boolean all) {
		// Obstacles move in every gameplay substate; the ball and its collision test run only when
		// all is true, which only the S_SHOOT substates pass.
		if (obstacleSprites != null) {
			for (int i = 0; i < obstacleSprites.length; i++) {
				obstacleSprites[i].update();
			}
		}
		if (all) {
			ballSprite.update();
			// check for collisions
			ballSprite.checkHit(obstacleSprites);
		}
	}

	// rendering method
	public void drawFrame() {

		// clear background
		graphics.setColor(0);
		// Each frame starts from a black 96 by 65 area; the splash paints it white again.
		graphics.fillRect(0, 0, 96, 65);

		switch (state)
			{
			case S_SPLASH:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 96, 65);
				graphics.drawImage(images[0], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case S_TITLE:
				graphics.drawImage(images[0], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
				// blinking prompt
				if ((frameCount & 8) > 0) {
					// Bit 3 of frameCount shows the prompt for 8 frames and hides it for the next
					// 8.
					MainMIDlet.drawOutlinedString(MainMIDlet.getString(52), 48, 2, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
					MainMIDlet.drawOutlinedString(MainMIDlet.getString(37), 48, font.getHeight() + 3 + 2, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
				}
				break;

			case S_MENU:
				drawMenu(mainMenuItems);
				MainMIDlet.drawOutlinedString(MainMIDlet.getString(40), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
				break;

			case S_ONLINE:
				drawMenu(onlineItems);
				MainMIDlet.drawOutlinedString(MainMIDlet.getString(41), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
				break;

			case S_LEVEL_SELECT:
				drawBackground();
				// The preview frame index is the cursor itself, so frames 0 to 3 of the
				// level-select sheet are the four level previews.
				drawSprite(images[4], 47, 2, imageData[4], 11, Graphics.TOP | Graphics.RIGHT, false);
				drawSprite(images[4], 49, 2, imageData[4], 4, Graphics.TOP | Graphics.LEFT, false);
				// arrows
				drawSprite(images[4], 2, 32, imageData[4], 12, Graphics.VCENTER | Graphics.LEFT, false);
				drawSprite(images[4], 94, 32, imageData[4], 13, Graphics.VCENTER | Graphics.RIGHT, false);
				// level preview
				drawSprite(images[2], 48, 32, imageData[2], cursor, Graphics.HCENTER | Graphics.VCENTER, false);
				// level name
				MainMIDlet.drawAlignedText(MainMIDlet.getString(32) + " " + (cursor + 1), 0, 48, 62, Graphics.HCENTER | Graphics.BOTTOM, true);
				// The lock notice covers any preview past maxLevel, the same limit handleInput
				// applies to selection.
				if (cursor > maxLevel) {
					// level not unlocked yet
					graphics.setColor(0xff0000);
					graphics.drawString(MainMIDlet.getString(34), 48, 32, Graphics.HCENTER | Graphics.TOP);
				}
				break;

			case S_NEWGAME:
			case S_RESUME:
				// The clock overlay toggles on every frame while loading.
				drawMessage(MainMIDlet.getString(27), ((frameCount & 1) > 0));
				break;

			case S_GAME_PLAY:
				graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xff0000);
				drawLaneSprites();
				switch (subState) {
					// GP_INIT shows either the level goal in single player, or an online notice: a
					// plain line on the local turn or a waiting box while the opponent's throw is
					// fetched.
					case GP_INIT:
						// level goal
						if (playerCount == 0 && rowIndex == 0 && subIndex == 0 && frameCount - frameAtAction < 20 && levelIndex == maxLevel && levelIndex < 3) {
							drawTextBox(MainMIDlet.getString(13) + levelThresholds[levelIndex] + MainMIDlet.getString(14));
						}
						if (playerCount > 0) {
							if (columnIndex == currentPlayer) {
								MainMIDlet.drawOutlinedString(MainMIDlet.getString(64), 48, 32, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
								break;
							}
							drawTextBox(MainMIDlet.getString(48));
						}
						break;

					case GP_PLACE: {
						// arrows around the bowler
						int x = bowlerSprites[columnIndex].x * 3 + 3;
						// Bowler columns map to pixels as x * 3 + 3, so column 15 is drawn at 48,
						// the centre of the lane.
						int y = bowlerSprites[columnIndex].y + 65 - 10;
						drawSprite(images[2], x - 20, y, imageData[2], 26, Graphics.HCENTER | Graphics.VCENTER, false);
						drawSprite(images[2], x + 20, y, imageData[2], 30, Graphics.HCENTER | Graphics.VCENTER, false);
						// tutorial hint on the very first throw
						if (frameCount - frameAtAction < 30 && levelIndex == 0 && maxLevel == 0 && rowIndex == 0 && subIndex == 0 && playerCount == 0) {
							drawTextBox(MainMIDlet.getString(53));
						}
						}
						break;

					case GP_DIRECTION:
					case GP_DIRECTION_FIXED: {
						// direction indicator
						int[] arrowX = { 36, 32, 38, 48, 58, 64, 60 };
						// arrowX and arrowY hold the seven needle positions, direction 0 to 6, for
						// frames 18 to 24, drawn from left across the top to right.
						int[] arrowY = { 23, 13, 7, 1, 7, 13, 23 };
						for (int i = 0; i < 7; i++) {
							drawSprite(images[2], arrowX[i], arrowY[i], imageData[2], 18 + i, Graphics.HCENTER | Graphics.TOP, false);
						}
						// Frame 25 + direction is the highlighted arrow over the plain one for the
						// same direction. This relies on direction staying between 0 and 6.
						drawSprite(images[2], arrowX[direction], arrowY[direction], imageData[2], 25 + direction, Graphics.HCENTER | Graphics.TOP, false);
						if (frameCount - frameAtAction < 30 && levelIndex == 0 && maxLevel == 0 && rowIndex == 0 && subIndex == 0 && playerCount == 0) {
							drawTextBox(MainMIDlet.getString(54));
						}
						}
						break;

					case GP_AIM:
						if (frameCount - frameAtAction < 30 && levelIndex == 0 && maxLevel == 0 && rowIndex == 0 && subIndex == 0 && playerCount == 0) {
							drawTextBox(MainMIDlet.getString(55));
						}
						// fall through
					case GP_AIM_FIXED: {
						// aiming line
						graphics.setColor(0xff0000);
						int top = 9;
						// The aiming line runs from the bowler at the bottom edge to 3 + aim * 3
						// at y 9; aim 29 reaches x 90.
						graphics.drawLine(3 + bowlerSprites[columnIndex].x * 3, 64, 3 + aim * 3, top);
						drawSprite(images[2], 3 + aim * 3, top, imageData[2], 8, Graphics.HCENTER | Graphics.TOP, false);
						}
						break;

					case GP_POWER:
						if (frameCount - frameAtAction < 30 && levelIndex == 0 && maxLevel == 0 && rowIndex == 0 && subIndex == 0 && playerCount == 0) {
							drawTextBox(MainMIDlet.getString(56));
						}
						// fall through
					case GP_RESULT: {
						// power meter
						drawSprite(images[2], 87, 32, imageData[2], 10, Graphics.HCENTER | Graphics.VCENTER, false);
						// The marker climbs with power: power 9 puts it at y 7, power 0 at 7 + 9 *
						// 55 / 10 = 56.
						int y = 7 + (9 - power) * 55 / 10;
						drawSprite(images[2], 87, y, imageData[2], 9, Graphics.HCENTER | Graphics.VCENTER, false);
						if (playerCount > 0 && subState == GP_RESULT) {
							drawTextBox(MainMIDlet.getString(47));
						}
						}
						break;
					}
				// The bowler is drawn last, over every other sprite and indicator.
				bowlerSprites[columnIndex].render(3, 65, 0);
				break;

			case S_SHOOT:
				graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				drawLaneSprites();
				bowlerSprites[columnIndex].render(3, 65, 0);
				graphics.setColor(0xff0000);
				switch (subState) {
					case GP_SHOOTING:
					case GP_CURVE:
					case GP_HIT:
						// Shown during an opponent's replayed throw so the player knows it is not
						// their own.
						if (playerCount > 0 && columnIndex != currentPlayer) {
							graphics.setColor(0);
							graphics.drawString(MainMIDlet.getString(62), 48, 32, Graphics.HCENTER | Graphics.BOTTOM);
						}
						break;

					case GP_COUNT:
						// blinking strike, spare or miss message
						if ((frameCount & 4) != 0) {
							// Only strike, spare and zero-pin cells blink a message; other counts
							// show nothing here.
							switch (grid[columnIndex][rowIndex * 3 + subIndex]) {
								case -3:
									MainMIDlet.drawOutlinedString(MainMIDlet.getString(61), 48, 32, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
									break;
								case -2:
									MainMIDlet.drawOutlinedString(MainMIDlet.getString(60), 48, 32, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
									break;
								case 0:
									MainMIDlet.drawOutlinedString(MainMIDlet.getString(59), 48, 32, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
									break;
							}
						}
						break;

					case GP_SCOREBOARD: {
						// scoreboard sliding in from the right
						byte cellWidth = imageData[2][46];
						// cellWidth is byte 46, the width of frame 11, the scoreboard cell. With a
						// width of 24, four columns fit, and at rowIndex 6 the first shown is
						// max(1, 6 + 2 - 4) = 4, so frames 4 to 7 appear with the current frame
						// last.
						int first = Math.max(1, rowIndex + 2 - 96 / cellWidth);
						for (int i = 0; i < 96 / cellWidth; i++) {
							// Columns slide in from x 96, 10 pixels per frame, and stay in place
							// after ten frames.
							int x = Math.max(0, 96 - 10 * (frameCount - frameAtAction)) + i * cellWidth;
							int top = 7;
							// Each player's row is 19 pixels below the previous one.
							for (int player = playerCount; player >= 0; player--) {
								// The tenth frame uses frame 36, a cell with room for three balls.
								if (first + i == 10) {
									drawSprite(images[2], x, top + player * 19, imageData[2], 36, Graphics.TOP | Graphics.LEFT, false);
								} else {
									drawSprite(images[2], x, top + player * 19, imageData[2], 11, Graphics.TOP | Graphics.LEFT, false);
								}
								// highlight the current frame
								int fontIndex = 0;
								if (first + i - 1 == rowIndex && player == columnIndex) {
									fontIndex = 1;
								}
								// Frames after the current one are left blank.
								if (first + i <= rowIndex + 1) {
									MainMIDlet.drawAlignedText("" + (first + i), fontIndex, x + 10, top + 9 + player * 19, Graphics.HCENTER | Graphics.BOTTOM, true);
									for (int k = 0; k < 3; k++) {
										int value = grid[player][(first + i - 1) * 3 + k];
										// Stops at the first unthrown ball of the frame.
										if (value == -1) {
											break;
										}
										String text = cellText(value);
										int ty = top + 19;
										int tx = x + 10;
										// Balls sit at offsets +10 and +25 in a normal cell, and
										// at +7, +19 and +28 in the tenth.
										switch (k) {
											case 0:
												if (first + i == 10) {
													tx -= 3;
												}
												break;
											case 1:
												if (first + i == 10) {
													tx += 9;
													break;
												}
												tx += 15;
												break;
											case 2:
												tx += 18;
												break;
										}
										MainMIDlet.drawAlignedText(text, fontIndex, tx, ty + player * 19, Graphics.HCENTER | Graphics.BOTTOM, true);
									}
									int total = computeScore(player, first + i - 1);
									// A total is shown only once computeScore can resolve it and
									// the frame has a first ball.
									if (total >= 0 && grid[player][(first + i - 1) * 3] != -1) {
										MainMIDlet.drawAlignedText("" + total, fontIndex, x + 15, top + 28 + player * 19, Graphics.HCENTER | Graphics.BOTTOM, true);
									}
								}
							}
						}
						if (playerCount > 0) {
							// player names
							graphics.setColor(0xffffff);
							int x = Math.max(0, 96 - 10 * (frameCount - frameAtAction));
							// The top line is player 0's name and the bottom line player 1's;
							// playerName belongs to the local player, so currentPlayer decides
							// which slot it takes.
							if (currentPlayer == 0) {
								graphics.drawString(playerName, x, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawString(otherName, x, 0, Graphics.TOP | Graphics.LEFT);
							}
							if (currentPlayer == 1) {
								graphics.drawString(playerName, x, 65, Graphics.BOTTOM | Graphics.LEFT);
							} else {
								graphics.drawString(otherName, x, 65, Graphics.BOTTOM | Graphics.LEFT);
							}
						}
						// Once dismissed, a waiting box replaces the prompt until update moves on
						// to the next throw.
						if (scoreboardDismissed) {
							drawTextBox(MainMIDlet.getString(48));
							break;
						}
						// The continue prompt appears only after the slide-in and blinks on bit 3
						// of frameCount.
						if (frameCount - frameAtAction > 10 && (frameCount & 8) > 0) {
							MainMIDlet.drawOutlinedString(MainMIDlet.getString(52), 48, 31, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
							MainMIDlet.drawOutlinedString(MainMIDlet.getString(87), 48, 33, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
						}
						}
						break;
				}
				break;

			case S_GAME_OVER:
				drawFinalScores();
				break;

			case S_SETTINGS:
				drawBackground();
				drawSettings();
				// The settings title uses the default font, and the shared font is restored
				// afterwards for everything drawn later.
				graphics.setFont(Font.getDefaultFont());
				MainMIDlet.drawOutlinedString(MainMIDlet.getString(4), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
				graphics.setFont(font);
				break;

			case S_HELP:
				drawHelp();
				break;

			case S_ABOUT:
				drawAbout();
				break;

			case S_HIGH_SCORE:
				drawHighScores();
				break;

			case S_INTRO:
				graphics.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;

			case S_MESSAGE:
				drawTextBox(message);
				break;

			case S_FETCH_COUNT:
				drawMessage(MainMIDlet.getString(27), ((frameCount & 16) != 0));
				break;

			case S_LOBBY:
				drawMenu(lobbyItems);
				MainMIDlet.drawOutlinedString(playerName, 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
				// open games count
				if (cursor == 0) {
					MainMIDlet.drawOutlinedString("" + gamesCount + MainMIDlet.getString(83), 48, 50, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			}

		// softkeys and overlays
		if (promptOn) {
			// The fetch-count prompt shows only the right-hand softkey graphic, while the others
			// also show the retry softkey on the left.
			if (state == S_FETCH_COUNT) {
				drawTextBox(MainMIDlet.getString(51));
			} else {
				drawTextBox(MainMIDlet.getString(50));
				drawSprite(images[1], 0, 65, imageData[1], 93, Graphics.BOTTOM | Graphics.LEFT, false);
			}
			drawSprite(images[1], 95, 65, imageData[1], 91, Graphics.BOTTOM | Graphics.RIGHT, false);
		} else {
			switch (state) {
				case S_MENU:
					drawSprite(images[1], 0, 65, imageData[1], 92, Graphics.BOTTOM | Graphics.LEFT, false);
					drawSprite(images[1], 95, 65, imageData[1], 95, Graphics.BOTTOM | Graphics.RIGHT, false);
					break;

				case S_LOBBY:
					// The fire key hint sits above the frame 96 graphic; byte 371 is the height of
					// frame 92, the left softkey graphic.
					MainMIDlet.drawOutlinedString("5", 56, 64 - imageData[1][371], 0x773700, 0xffffb2, Graphics.HCENTER | Graphics.BOTTOM);
					drawSprite(images[1], 52, 65, imageData[1], 96, Graphics.HCENTER | Graphics.BOTTOM, false);
					// fall through

				case S_ONLINE:
				case S_LEVEL_SELECT:
					drawSprite(images[1], 0, 65, imageData[1], 92, Graphics.BOTTOM | Graphics.LEFT, false);
					// fall through

				case S_GAME_OVER:
				case S_HELP:
				case S_ABOUT:
				case S_HIGH_SCORE:
					drawSprite(images[1], 95, 65, imageData[1], 91, Graphics.BOTTOM | Graphics.RIGHT, false);
					break;

				case S_INTRO:
					drawSprite(images[1], 0, 65, imageData[1], 93, Graphics.BOTTOM | Graphics.LEFT, false);
					break;
			}
			// The pause menu is drawn over the frozen play view because drawFrame still renders
			// the saved play state.
			if (suspended && (state == S_GAME_PLAY || state == S_SHOOT)) {
				// pause menu
				drawPauseMenu();
				}
			}
		}

	// tiled background
	public void drawBackground() {
		// Bytes 10 and 11 are the width and height of frame 2, the tile drawn below.
		byte width = imageData[4][10];
		byte height = imageData[4][11];
		// The extra column and row cover the edge when the size does not divide evenly; with a
		// 20-pixel tile, 96 / 20 + 1 = 5 columns cover 100 pixels.
		for (int i = 0; i < 96 / width + 1; i++) {
			for (int j = 0; j < 96 / height + 1; j++) {
				drawSprite(images[4], i * width, j * height, imageData[4], 2, Graphics.TOP | Graphics.LEFT, false);
			}
		}
	}

	// draw the background and the menu panel
	public void drawMenu(int[] items) {
		// Draws the tiled backdrop and then the menu panel with the selected item.
		drawBackground();
		drawMenuItems(items);
		}

	/**
	 * Shows only the item under the cursor on the panel; passing null leaves the text to the
	 * caller, as drawSettings does. The arrows are placed from byte 363, the height of panel frame
	 * 90; with a height of 20 they go at y 17 and y 42.
	 */
	public void drawMenuItems(int[] items) {

		// panel
		drawSprite(images[1], 48, 32, imageData[1], 90, Graphics.VCENTER | Graphics.HCENTER, false);

		// selected item
		if (items != null) {
			MainMIDlet.drawAlignedText(MainMIDlet.getString(items[cursor]), 1, 48, 32, Graphics.VCENTER | Graphics.HCENTER, true);
		}

		// up and down arrows
		drawArrows(48, 32 - imageData[1][363] / 2 - 5, 32 + imageData[1][363] / 2);
	}

	// up arrow at y1, down arrow at y2
	public void drawArrows(int x, int y1, int y2) {
		// Each arrow is a 4-row triangle: the up one widens downward from y1, and the down one
		// narrows toward y2 + 4.
		graphics.setColor(0x44b6);
		for (int k = 0; k < 4; k++) {
			graphics.drawLine(x - k, y1 + k, x + k, y1 + k);
			graphics.drawLine(x - k, y2 + 4 - k, x + k, y2 + 4 - k);
		}

		// Outline bases of both triangles, drawn before the lighter fill.
		graphics.drawLine(x - 3, y1 + 4, x + 3, y1 + 4);
		graphics.drawLine(x - 3, y2, x + 3, y2);
		// A 3-row lighter fill is drawn inside each outline.
		graphics.setColor(0xaffffa);

		for (int k = 0; k < 3; k++) {
			graphics.drawLine(x - k, y1 + 1 + k, x + k, y1 + 1 + k);
			graphics.drawLine(x - k, y2 + 3 - k, x + k, y2 + 3 - k);
		}
	}

	// draw the sprites in depth order
	public void drawLaneSprites() {
		// Nothing is drawn in GP_INIT, whose update is what builds the rack, so the first paint of
		// a game finds pinSprites still unset.
		if (subState != GP_INIT) {
			// The ball's y sets the layering: at y 40 or less it is drawn behind the pins, past 40
			// in front of them, and past 75, the obstacle row, in front of the obstacles as well.
			if (ballSprite.y > 40) {
				// ball in front of the pins
				for (int i = 0; i < pinSprites.length; i++) {
					pinSprites[i].render(0, 0, 0);
					}
				if (ballSprite.y > 75) {
					if (obstacleSprites != null) {
						for (int i = 0; i < obstacleSprites.length; i++) {
							obstacleSprites[i].render(0, 0, 0);
						}
					}
					ballSprite.render(0, 0, 0);
				}
				else {
					ballSprite.render(0, 0, 0);
					if (obstacleSprites != null) {
						for (int i = 0; i < obstacleSprites.length; i++) {
							obstacleSprites[i].render(0, 0, 0);
						}
					}
				}
			}
			else {
				// ball behind the pins
				ballSprite.render(0, 0, 0);
				// Pins are drawn after the ball, so they cover it while it is still beyond them.
				for (int i = 0; i < pinSprites.length; i++) {
					pinSprites[i].render(0, 0, 0);
				}
				if (obstacleSprites != null) {
					for (int i = 0; i < obstacleSprites.length; i++) {
						obstacleSprites[i].render(0, 0, 0);
					}
				}
			}
		}
	}

	public void drawMessage(String message, boolean clock) {
		drawBackground();

		// Frame 9 of the menu sheet is the message panel; frame 10 is drawn 5 pixels higher as a
		// blinking overlay when clock is true.
		drawSprite(images[4], 48, 31, imageData[4], 9, Graphics.BOTTOM | Graphics.HCENTER, false);

		// blinking overlay
		if (clock) {
			drawSprite(images[4], 48, 31 - 5, imageData[4], 10, Graphics.BOTTOM | Graphics.HCENTER, false);
		}
		MainMIDlet.drawAlignedText(message, 0, 48, 31 + 2, Graphics.TOP | Graphics.HCENTER, true);
	}

	// pause menu
	public void drawPauseMenu() {
		// The settings page replaces the three pause items and draws its own softkeys; the pause
		// title at y 16 goes above either page.
		if (!inSubMenu) {
			drawMenuItems(pauseItems);

			// softkey text
			drawSprite(images[1], 0, 65, imageData[1], 92, Graphics.BOTTOM | Graphics.LEFT, false);
			drawSprite(images[1], 95, 65, imageData[1], 91, Graphics.BOTTOM | Graphics.RIGHT, false);
		} else {
			drawSettings();
			}
		// pause title
		MainMIDlet.drawOutlinedString(MainMIDlet.getString(8), 48, 16, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);
		}

	public void drawTextBox(String input) {
		// Wraps to 76 pixels and sizes the box to the lines; with 3 lines and a font height of 10,
		// the box is 3 * 11 + 8 = 41 pixels tall from y 10.
		MainMIDlet.wrapText(input, -1, 76);
		int boxHeight = (MainMIDlet.wrappedLines.length) * (font.getHeight() + 1);
		graphics.setColor(0x624701);
		graphics.fillRoundRect(6, 10, 84, boxHeight + 8, 4, 4);
		graphics.setColor(0xfee698);
		graphics.fillRoundRect(7, 11, 82, boxHeight + 6, 3, 3);
		graphics.setColor(0);

		// text message
		for (int j = 0; j < MainMIDlet.wrappedLines.length; j++) {
			graphics.drawString(MainMIDlet.wrappedLines[j], 10, 13 + j * (font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
			}
		}

	// final scoreboard
	public void drawFinalScores() {
		int max;
		drawBackground();

		// The menu sheet frame drawn here is chosen by the local player's index.
		drawSprite(images[4], 95, 52, imageData[4], currentPlayer, Graphics.BOTTOM | Graphics.RIGHT, false);

		// title
		if (playerCount > 0) {
			drawSprite(images[4], 48, 2, imageData[4], 3, Graphics.TOP | Graphics.HCENTER, false);
		}
		else {
			drawSprite(images[4], 48, 2, imageData[4], 4, Graphics.TOP | Graphics.RIGHT, false);
			drawSprite(images[4], 49, 2, imageData[4], 5 + levelIndex, Graphics.TOP | Graphics.LEFT, false);
			}

		// first frame of the visible page
		max = 0;
		// Page 0 lists frames 1 to 4, page 1 frames 5 to 8, and page 2 frames 8 to 10 followed by
		// the final total.
		switch (cursor) {
			case 0:
				max = 0;
				break;
			case 1:
				max = 4;
				break;
			case 2:
				max = 7;
				break;
			}

		// four lines per page
		for (int j = 0; j < 4; j++) {
			// Labels are drawn only for real frames; on page 2 the fourth line is the total
			// instead.
			if (j + max < 10) {
				MainMIDlet.drawAlignedText(MainMIDlet.getString(30) + (j + 1 + max), 0, 5, 21 + 9 * j, Graphics.TOP | Graphics.LEFT, true);
				}

			// Frames 1 to 9 print two balls as "a|b", ending early at an unthrown ball.
			if (j + max < 9) {
				MainMIDlet.drawAlignedText("|", 0, 60, 20 + 9 * j, Graphics.TOP | Graphics.HCENTER, false);
				for (int k = 0; k < 2; k++) {
					int piece = grid[currentPlayer][(j + max) * 3 + k];
					if (piece == -1) {
						break;
						}
					MainMIDlet.drawAlignedText(cellText(piece), 0, (k == 0 ? 57 : 63), 21 + 9 * j, (k == 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP, false);
					}
				}
			else if (j + max == 9) {
				// the tenth frame has up to three balls
				String extra = cellText(grid[currentPlayer][27]) + "|" + cellText(grid[currentPlayer][28]) + "|";
				String line;
				// The tenth frame always prints three slots, with "-" for a third ball that was
				// never thrown.
				if (cellText(grid[currentPlayer][29]).equals(" ")) {
					line = extra + "-";
					}
				else {
					line = extra + cellText(grid[currentPlayer][29]);
					}
				MainMIDlet.drawAlignedText(line, 0, 60, 21 + 9 * j, Graphics.TOP | Graphics.HCENTER, true);
				}
			else {
				// final score
				MainMIDlet.drawAlignedText(MainMIDlet.getString(33), 0, 5, 21 + 9 * j, Graphics.TOP | Graphics.LEFT, true);
				// The total is computeScore through frame 10, index 9.
				MainMIDlet.drawAlignedText("" + computeScore(currentPlayer, 9), 0, 60, 21 + 9 * j, Graphics.TOP | Graphics.HCENTER, true);
				}
			}

		// The up arrow starts just under the title, at one past byte 15, the height of menu sheet
		// frame 3.
		drawArrows(48, imageData[4][15] + 1, 57);

		// blinking result message
		if (showResult && (frameCount - frameAtState & 8) != 0) {
			// The blink counts from entry into game over, since the subtraction binds tighter than
			// the mask.
			int message;
			if (won) {
				message = 38;
			} else {
				message = 39;
			}
			MainMIDlet.drawOutlinedString(MainMIDlet.getString(message), 48, 32, 0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	// sound and vibration settings
	public void drawSettings() {
		// Draws the empty panel, then puts the chosen line on it: the heading with its on or off
		// string, or only the back entry.
		drawMenuItems(null);
		int heading = 0, value = -1;
		switch (cursor) {
			case 0:
				heading = 11;
				value = MainMIDlet.soundOn ? 16 : 17;
				break;
			case 1:
				heading = 12;
				value = MainMIDlet.vibrationOn ? 16 : 17;
				break;
			case 2:
				heading = 1;
				break;
			}
		MainMIDlet.drawAlignedText(MainMIDlet.getString(heading) + (value == -1 ? "" : " " + MainMIDlet.getString(value)), 1, 48, 32, Graphics.VCENTER | Graphics.HCENTER, true);
		// softkey text
		drawSprite(images[1], 0, 65, imageData[1], 92, Graphics.BOTTOM | Graphics.LEFT, false);
		drawSprite(images[1], 95, 65, imageData[1], 94, Graphics.BOTTOM | Graphics.RIGHT, false);
		}

	public void drawHighScores() {
		drawBackground();
		MainMIDlet.drawOutlinedString(MainMIDlet.getString(57), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);

		// level names
		for (int i = 0; i < highScores.length; i++) {
			// One line per level, four in all, spaced two pixels more than the font height.
			MainMIDlet.drawAlignedText(MainMIDlet.getString(32) + " " + (i + 1) + ":", 0, 9, MainMIDlet.getFontHeight(0) + 20 + i * (MainMIDlet.getFontHeight(0) + 2), Graphics.TOP | Graphics.LEFT, true);
			}

		// scores
		for (int i = 0; i < highScores.length; i++) {
			MainMIDlet.drawAlignedText("" + highScores[i], 0, 48, MainMIDlet.getFontHeight(0) + 20 + i * (MainMIDlet.getFontHeight(0) + 2), Graphics.TOP | Graphics.LEFT, true);
			}
		}

	public void drawHelp() {
		drawBackground();

		MainMIDlet.drawOutlinedString(MainMIDlet.getString(5), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);

		// two pages
		switch (cursor) {
			case 0:
				// Page 0 wraps one long string, and page 1 prints five fixed strings, ids 42 to
				// 46.
				MainMIDlet.wrapText(MainMIDlet.getString(58), 0, 86);
				for (int i = 0; i < MainMIDlet.wrappedLines.length; i++) {
					MainMIDlet.drawAlignedText(MainMIDlet.wrappedLines[i], 0, 46, font.getHeight() + 10 + i * (MainMIDlet.getFontHeight(0) + 1), Graphics.TOP | Graphics.HCENTER, true);
					}
				break;
			case 1:
				for (int i = 0; i < 5; i++) {
					MainMIDlet.drawAlignedText(MainMIDlet.getString(42 + i), 0, 46, font.getHeight() + 10 + i * (MainMIDlet.getFontHeight(0) + 1), Graphics.TOP | Graphics.HCENTER, true);
			}
			break;
		}
		// The arrows bracket the text block; the down arrow sits below the fifth line.
		drawArrows(48, font.getHeight() + 3, font.getHeight() + 10 + 5 * (MainMIDlet.getFontHeight(0) + 1));
		}

	public void drawAbout() {
		drawBackground();

		MainMIDlet.drawOutlinedString(MainMIDlet.getString(6), 48, 3, 0x8b4600, 0xffc000, Graphics.HCENTER | Graphics.TOP);

		// text lines, the fourth is left out
		for (int i = 0; i < 5; i++) {
			// Prints strings 18 to 22, skipping 21, so the gap sits where that line would be.
			if (i != 3) {
				MainMIDlet.drawAlignedText(MainMIDlet.getString(18 + i), 0, 48, font.getHeight() + 5 + i * (MainMIDlet.getFontHeight(0) + 2), Graphics.TOP | Graphics.HCENTER, true);
			}
			}
		}

	public void drawIntro() {
		drawBackground();
		graphics.setFont(font);
		// Reads the lines wrapText left in MainMIDlet.wrappedLines and draws through graphics,
		// which setState has pointed at introImage.
		for (int i = 0; i < MainMIDlet.wrappedLines.length; i++) {
			MainMIDlet.drawAlignedText(MainMIDlet.wrappedLines[i], 0, 46, 2 + i * (MainMIDlet.getFontHeight(0) + 2), Graphics.TOP | Graphics.HCENTER, true);
		}
	}

	// bowling score of a player up to the given frame, -1 if not yet known
	public int computeScore(int col, int row) {
		// Adds the frames up to row and returns -1 when a frame or its bonus balls are not yet
		// known. An unthrown first ball after frame 1 ends that frame without error, so a call for
		// row 9 mid-game returns the running total of the frames so far.
		int result = 0;
		for (int i = 0; i <= row; i++) {
			// two balls per frame, one in the tenth after a strike
			for (int j = 0; j < (i == 9 && grid[col][9 * 3] == -3 ? 1 : 2); j++) {
				// For example, a strike then 3 and 4: frame 1 is 10 + 7 = 17, because sumCells
				// skips the empty cells 1 and 2; frame 2 adds 7 for 24.
				int value = grid[col][i * 3 + j];
				if (value == -1) {
					// -1 is returned only for an unthrown first ball in frame 1, or a missing
					// second ball after a non-strike; a strike frame's empty second cell just ends
					// that frame.
					if (j == 1 && grid[col][i * 3] != -3 || i == 0 && j == 0) {
						return -1;
					}
					break;
				}

				switch (value) {

					case -3:
						// strike: ten plus the next two balls
						value = 10;
						// Bonus balls are counted from the cell after the strike, wherever they
						// fall.
						int extra = sumCells(col, i * 3 + j + 1, 2);
						if (extra < 0) {
							return -1;
						}
						value += extra;
						break;

					case -2:
						// spare: the rest of ten plus the next ball
						value = 10 - grid[col][i * 3 + j - 1];
						// A spare's own value is the rest of ten, so 6 then a spare is worth 4 + 6
						// plus the next ball.
						extra = sumCells(col, i * 3 + j + 1, 1);
						if (extra < 0) {
							return -1;
						}
						value += extra;
						break;
					}

				result += value;
				}
			}
		return result;
	}

	// sum of the next count balls from start, -1 if not all thrown yet
	public int sumCells(int col, int start, int count) {
		// Walks forward from start, skipping -1 cells, so the empty slots after strikes and
		// unthrown third cells are passed over.
		int sum = 0;
		for (int k = start; k < grid[col].length && count > 0; k++) {
			int value = grid[col][k];
			if (value == -1) {
				continue;
			}
			count--;
			switch (value) {
				case -3:
					sum += 10;
					break;
				case -2:
					// A spare bonus ball is worth the rest of ten after the ball before it.
					sum += 10 - grid[col][k - 1];
					break;
				default:
					sum += value;
				}
			}
		// Too few thrown balls left means the bonus is not known yet.
		if (count > 0) {
			return -1;
		}
		return sum;
	}

	public String cellText(int value) {
		// Maps cell codes to scoreboard text: "x" strike, "/" spare, blank for not thrown, "-" for
		// zero pins.
		switch (value) {
			case -3:
				return "x";
			case -2:
				return "/";
			case -1:
				return " ";
			case 0:
				return "-";
			default:
				return "" + value;
		}
	}

	public static void drawSprite(Image sprite, int x, int y, byte[] data, int index, int anchor, boolean flipX) {
		// Each frame entry is four bytes at index * 4: unsigned sheet x and y, then width and
		// height as signed bytes.
		MainMIDlet.saveClip();

		// adjust anchor position
		if ((anchor & Graphics.BOTTOM) > 0) {
			// Moves the anchor to the top-left corner; for a 16 by 12 frame centred at 48, 32, the
			// corner becomes 40, 26.
			y -= data[(index << 2) + 3];
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= data[(index << 2) + 3] / 2;
			}

		if ((anchor & Graphics.RIGHT) > 0) {
			x -= data[(index << 2) + 2];
		}
		else if ((anchor & Graphics.HCENTER) > 0) {
			x -= data[(index << 2) + 2] / 2;
		}

		// only draw if on-screen
		if (x >= -data[(index << 2) + 2] + graphics.getClipX() &&
			x <= graphics.getClipX() + graphics.getClipWidth() &&
			y >= -data[(index << 2) + 3] + graphics.getClipY() &&
			y <= graphics.getClipY() + graphics.getClipHeight()) {

			// clip to the frame
			graphics.clipRect(x, y, data[(index << 2) + 2], data[(index << 2) + 3]);

			// offset the sheet so the frame lands at x, y
			x -= (flipX ? sprite.getWidth() - unsigned(data[(index << 2) + 0]) - data[(index << 2) + 2] : unsigned(data[(index << 2) + 0]));
			// The sheet is offset so the frame's own area lands at x, y. With flipX the sheet is
			// mirrored, so the source x is measured from its right edge: sheet width - sheet x -
			// width.
			y -= unsigned(data[(index << 2) + 1]);

			if (flipX) {
				directGraphics.drawImage(sprite, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			} else {
				graphics.drawImage(sprite, x, y, Graphics.TOP | Graphics.LEFT);
				}
			MainMIDlet.restoreClip();
		}
		}

	/**
	 * Reads a byte as 0 to 255; -56 gives (0xC8 & 127) + 128 = 200.
	 */
	public static int unsigned(byte in) {
		if ((in & 128) != 0) {
			return (in & 127) + 128;
			}
		return in;
	}

	public static byte[] loadBinary(String filename) {
		byte[] binData = null;
		// loadResourceFile reports a size and fills the shared MainMIDlet.buffer; the bytes are
		// copied into an exact-size array, and a size of 0 gives null.
		int size = MainMIDlet.loadResourceFile("/res1.bin", filename);
		if (size != 0) {
			binData = new byte[size];
			System.arraycopy(MainMIDlet.buffer, 0, binData, 0, size);
			}
		return binData;
	}

	// loads the game resources one step per frame, true when done
	public boolean loadGameResources() {
		// The step depends on the frames since entering the state: 4 loads the first gameplay
		// sheet, 5 its table, and 6 the second sheet and the level background. Other offsets do
		// nothing.
		switch (frameCount - frameAtState) {

			case 4:
				// Slots are cleared before loading so old images can be collected first; step 6
				// also frees the menu sheet, which S_MENU and S_LEVEL_SELECT reload.
				images[0] = null;
				imageData[0] = null;
				images[2] = null;
				imageData[2] = null;
				images[2] = MainMIDlet.loadImage("g1");
				break;

			case 5:
				imageData[2] = loadBinary("g1.b");
				break;

			case 6:
				images[3] = null;
				imageData[3] = null;
				images[4] = null;
				imageData[4] = null;
				images[3] = MainMIDlet.loadImage("g2");
				imageData[3] = loadBinary("g2.b");

				// level background
				images[0] = MainMIDlet.loadImage("b" + (levelIndex + 1));
				// Only this step returns true, after every resource is in place.
				return true;
			}
		return false;
	}

	public static int scaleX(int x, int y) {
		// y is not used; x is scaled by 96 / 90, so 45 becomes 48.
		return x * 96 / 90;
	}

	public static int columnToX(int column) {
		// Multiplies by 3; column 15 becomes 45 and column 29 becomes 87.
		return column * 90 / 30;
	}
}
