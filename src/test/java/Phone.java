import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MainMIDlet in MicroEmulator's headless runtime, once a JVM (all game state is
 * static), and presses its keys the way the phone does.
 */
public abstract class Phone {

    /**
     * Key codes as MicroEmulator delivers them; FIRE is the '5' key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = '5';

    /** Starts the MIDlet with the properties of the JAD and waits for its title screen. */
    public static void startPhone(final String jad) {
        // Headless.main blocks, so it gets its own thread. --rms memory starts each JVM with empty
        // record stores.
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "MainMIDlet"});
            }
        }.start();
        waitFor("the title screen", () -> GameScreen.state == GameScreen.S_TITLE);
    }

    /** One key press, then three frames for the game loop to take it. */
    public static void press(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        // 300 ms covers three frames of the game loop.
        sleep(300);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // A condition that stays false fails after 20 seconds instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void shown(Displayable d) {
        waitFor("the screen to show", () -> MainMIDlet.display.getCurrent() == d);
    }

    /** From the title screen or any screen whose right soft key leads back, to the main menu. */
    public static void toMainMenu() {
        if (GameScreen.state == GameScreen.S_TITLE) {
            press('1');
        }
        // Three presses of the back key are enough from any screen reached here.
        for (int i = 0; i < 3 && GameScreen.state != GameScreen.S_MENU; i++) {
            press(RIGHT_SOFT);
        }
        waitFor("the main menu", () -> GameScreen.state == GameScreen.S_MENU);
    }

    /** Moves the main menu's cursor down to the entry and selects it. */
    public static void choose(int entry) {
        while (GameScreen.cursor != entry) {
            press(GameScreen.cursor < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Stops the game's own thread after its current frame; from then on the test runs the frames
     * itself, with the calls GameScreen.run makes, without waiting 100 ms between them.
     */
    public static void takeOverLoop() {
        GameScreen.running = false;
        // 400 ms lets the loop finish its current frame before the test starts running frames.
        sleep(400);
    }

    public static void frame() {
        GameScreen.instance.handleInput();
        GameScreen.instance.update();
        GameScreen.instance.repaint();
        // Paints the frame at once, before the next one runs.
        GameScreen.instance.serviceRepaints();
    }

    /** A key press taken in the next frame, once the test runs the loop. */
    public static void key(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        frame();
    }

    public static void until(String what, BooleanSupplier condition) {
        // Fails after 3000 frames instead of looping forever.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            frame();
        }
        assertTrue("no frame reached " + what, condition.getAsBoolean());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
