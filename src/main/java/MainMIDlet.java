/*
 * Starts the application. The constructor loads packed strings and sounds from resources, creates
 * the GameScreen, and reads saved settings, the server address, timings and high scores from a
 * RecordStoreMap. It then creates the Session and Scene singletons, and startApp hands control to
 * GameScreen. Static helpers serve the rest of the program: a shared resource buffer, sound and
 * vibration calls that quietly skip when disabled or failing, bitmap-font text drawn from image
 * sheet 1, text wrapping into wrappedLines, and a clip save and restore pair.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The constructor must set instance before loadResources runs, because loadResourceFile reaches
 * getResourceAsStream through it.
 */
public class MainMIDlet extends MIDlet implements Runnable {

    public static MainMIDlet instance;
    public static Display display;
    /**
     * Seeded from the clock, so each run gets a different sequence.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static RecordStoreMap store;
    public static String[] glyphSets;
    public static int[] glyphBase;
    private static String[] strings;
    /**
     * Scratch area filled by loadResourceFile; each load overwrites it, so its content must be
     * consumed before the next load.
     */
    public static byte[] buffer = new byte[5000];
    public static boolean soundOn = false;
    public static boolean vibrationOn = true;
    public static boolean helpOn = true;
    public static Sound music;
    public static Sound[] sfx = new Sound[5];
    private static boolean musicPlaying;
    public static String[] wrappedLines;
    /**
     * Holds a single saved clip rectangle, so nested saveClip calls overwrite each other.
     */
    public static int clipX, clipY, clipWidth, clipHeight;

    public MainMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        System.out.println();

        loadResources();
        GameScreen.instance = new GameScreen();
        store = RecordStoreMap.open("Bowling");

        String buf = store.get("SND");
        // Sound defaults to off when nothing is stored, while vibration and help default to on;
        // any stored text other than "false" turns sound on, but only exactly "true" turns the
        // other two on.
        soundOn = buf != null && !buf.equals("false");
        buf = store.get("VIB");
        vibrationOn = buf == null || buf.equals("true");
        buf = store.get("HLP");
        helpOn = buf == null || buf.equals("true");
        buf = store.get("LVL");
        // A missing or empty LVL reads as 0; any other stored text goes straight to parseInt,
        // which throws out of the constructor if the text is not a number.
        GameScreen.maxLevel = (buf == null || buf.equals("")) ? 0 : Integer.parseInt(buf);

        // The server address is taken from the stored URL, then from the Bowling-Server
        // application property, then from the built-in default.
        buf = store.get("URL");
        if (buf == null || buf.equals("")) {
            buf = getAppProperty("Bowling-Server");
        }
        Session.serverUrl = (buf == null || buf.equals("")) ? "http://server.example/bowling/" : buf;

        buf = store.get("DLY");
        // The delay and timeout default to 2 and 180 seconds when nothing is stored.
        Session.delaySeconds = Integer.parseInt((buf == null || buf.equals("")) ? "2" : buf);

        buf = store.get("TMO");
        Session.timeoutSeconds = Integer.parseInt((buf == null || buf.equals("")) ? "180" : buf);

        // Session and Scene are created only after serverUrl, delaySeconds and timeoutSeconds have
        // been set.
        Session.instance = new Session();
        Scene.instance = new Scene();

        // Each high-score slot has its own stored key, HSC0, HSC1 and so on, and a missing slot
        // reads as 0.
        for (int i = 0; i < GameScreen.highScores.length; i++) {
            buf = store.get("HSC" + i);
            GameScreen.highScores[i] = (buf == null || buf.equals("")) ? 0 : Integer.parseInt(buf);
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        GameScreen.instance.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Session.instance.close();
    }

    /**
     * Clears GameScreen.running and closes the store before destroyApp closes the session, then
     * tells the platform the app is finished.
     */
    public void quit() {
        GameScreen.running = false;
        store.close();
        destroyApp(false);
        notifyDestroyed();
    }

    public void run() {
    }

    /**
     * If the index is out of range or the table is missing, the exception is printed and an empty
     * string is returned.
     */
    public static String getString(int index) {
        try {
            return strings[index];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void loadResources() {
        // The string table is stored as an int count followed by that many modified-UTF strings,
        // read from the buffer that was just filled.
        loadResourceFile("/res1.bin", "t.b");
        try {
            strings = null;
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            strings = new String[dis.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            loadResourceFile("/res1.bin", "m.b");
            int pos = 0;
            // five sound effects followed by the music track, each prefixed by a one-byte length
            for (int i = 0; i < sfx.length + 1; i++) {
                // The length is one byte; a negative byte is mapped to 128..255 through its low
                // seven bits, so 0x90 reads as -112 and becomes 16 + 128 = 144, and no clip
                // exceeds 255 bytes.
                int size = buffer[pos++];

                if ((size & 128) > 0) {
                    size = (size & 127) + 128;
                }
                final byte[] data = new byte[size];

                System.arraycopy(buffer, pos, data, 0, size);

                if (i < sfx.length) {
                    sfx[i] = new Sound(data, 1);
                } else {
                    music = new Sound(data, 1);
                }
                pos += size;
            }

            musicPlaying = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of bytes read into buffer, or 0 when the resource cannot be opened or
     * read; file is always looked up as an absolute resource path.
     */
    public static int loadResourceFile(String dir, String file) {
        try {
            if (!file.startsWith("/")) {
                file = "/" + file;
            }
            InputStream in = MainMIDlet.instance.getClass().getResourceAsStream(file);
            int bread = 0;
            int read = 0;
            // Reads until end of stream or until the buffer is full, so a resource larger than
            // 5000 bytes is cut off silently.
            while (bread < buffer.length && (read = in.read(buffer, bread, buffer.length - bread)) != -1) {
                bread += read;
            }
            in.close();
            return bread;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Logs the path and returns null when the image cannot be created.
     */
    public static Image loadImage(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.err.println("Cannot load:" + path);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the text at the eight surrounding one-pixel offsets in borderColor, then once on top
     * in color, leaving the graphics colour set to color.
     */
    public static void drawOutlinedString(String s, int x, int y, int borderColor, int color, int anchor) {
        GameScreen.graphics.setColor(borderColor);
        GameScreen.graphics.drawString(s, x - 1, y - 1, anchor);
        GameScreen.graphics.drawString(s, x, y - 1, anchor);
        GameScreen.graphics.drawString(s, x + 1, y - 1, anchor);
        GameScreen.graphics.drawString(s, x - 1, y, anchor);
        GameScreen.graphics.drawString(s, x + 1, y, anchor);
        GameScreen.graphics.drawString(s, x - 1, y + 1, anchor);
        GameScreen.graphics.drawString(s, x, y + 1, anchor);
        GameScreen.graphics.drawString(s, x + 1, y + 1, anchor);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.drawString(s, x, y, anchor);
    }

    public static void vibrate(int pause, long duration) {
        try {
            if (vibrationOn) {
                DeviceControl.startVibra(pause, duration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * With sound off nothing plays; id -1 starts the music with play(0), and any other id plays
     * that effect with play(1).
     */
    public static void playSound(int id) {
        try {
            if (soundOn) {
                if (id == -1) {
                    musicPlaying = true;
                    music.play(0);
                } else {
                    sfx[id].play(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMusic() {
        try {
            musicPlaying = false;
            music.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Resumes the music only while sound is on, so turning sound off keeps it silent.
     */
    public static void resumeMusic() {
        try {
            if (soundOn) {
                musicPlaying = true;
                music.resume();
            }
        } catch (Exception e) {
        }
    }

    public static void setBacklight(int level) {
        try {
            DeviceControl.setLights(0, level);
        } catch (Exception e) {
        }
    }

    /**
     * Lowercases the character before the lookup, so glyph sets must list lowercase forms and
     * matching ignores case.
     */
    private static int findGlyph(String c, int fset) {
        return glyphSets[fset].indexOf(c.toLowerCase());
    }

    /**
     * imageData[1] stores four values per image, with width at offset 2 and height at offset 3. A
     * known glyph adds its width plus one spacing pixel, and an unknown character adds the width
     * of image glyphBase + 1 without spacing; glyphs 5 and 6 wide total 13.
     */
    public static int textWidth(String text, int fset) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = findGlyph(text.substring(i, i + 1), fset);
            if (c < 0) {
                int imageIndex = glyphBase[fset] + 1;
                width += GameScreen.imageData[1][2 + (imageIndex << 2)];
            } else {
                int imageIndex = c + glyphBase[fset];
                width += GameScreen.imageData[1][2 + (imageIndex << 2)] + 1;
            }
        }
        return width;
    }

    public static int getFontHeight(int fset) {
        return GameScreen.imageData[1][3 + (glyphBase[fset] << 2)];
    }

    public static int drawFontText(String c, int fset, int x, int y, int anchor) {
        int imageIndex = findGlyph(c, fset);
        if (imageIndex < 0) {
            // Unknown characters draw nothing and advance by the width of the set's first image,
            // without the spacing pixel.
            return GameScreen.imageData[1][2 + (glyphBase[fset] << 2)];
        }
        imageIndex += glyphBase[fset];
        GameScreen.drawSprite(GameScreen.images[1], x, y, GameScreen.imageData[1], imageIndex, anchor, false);
        return GameScreen.imageData[1][2 + (imageIndex << 2)] + 1;
    }

    /**
     * A LEFT anchor draws left to right; RIGHT and HCENTER shift x by the full or half width and
     * recurse with a left anchor. In fixed-width mode each glyph overlaps by one pixel, which the
     * width correction accounts for.
     */
    public static void drawAlignedText(String text, int fset, int x, int y, int anchor, boolean variable) {
        if ((anchor & Graphics.LEFT) != 0) {
            for (int i = 0; i < text.length(); i++) {
                String c = text.substring(i, i + 1);
                // Each glyph keeps the vertical part of the anchor but is always anchored on its
                // left.
                int a = Graphics.LEFT | (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM));
                int w = drawFontText(c, fset, x, y, a);
                x += w - (variable ? 0 : 1);
            }
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawAlignedText(text, fset, x - (textWidth(text, fset) - (variable ? 0 : text.length() - 1)), y, Graphics.LEFT | (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)), variable);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawAlignedText(text, fset, x - (textWidth(text, fset) - (variable ? 0 : text.length() - 1)) / 2, y, Graphics.LEFT | (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)), variable);
        }
        // Sets the clip to a 96 by 65 area after every call, replacing any clip the caller had
        // set; a saveClip and restoreClip pair around the call keeps it.
        GameScreen.graphics.setClip(0, 0, 96, 65);
    }

    /**
     * Breaks text at spaces into lines narrower than width, using the system font when fontSet is
     * -1. A single word already at least width wide stays whole on a line of its own.
     */
    public static void wrapText(String text, int fontSet, int width) {
        Vector lines = new Vector();
        String c = null;
        int l = text.length();
        int start = 0;
        do {
            int pos = start;
            do {
                int lastPos = pos;
                String lastLine = c;
                // Extends the candidate line to the next space, or to the end of the text when no
                // space is left.
                pos = text.indexOf(' ', pos + 1);
                if (pos == -1) {
                    pos = l;
                }

                c = text.substring(start, pos);
                int w;
                if (fontSet == -1) {
                    w = GameScreen.font.stringWidth(c);
                } else {
                    w = textWidth(c, fontSet);
                }

                // the line got too wide: fall back to the previous word boundary on this line
                if (w >= width && lastPos > start) {
                    pos = lastPos;
                    c = lastLine;
                    break;
                }
            } while (pos < l);

            lines.addElement(c);
            // Resumes just after the space that ended the line. Empty text still adds one empty
            // line, because the loop body runs once before the test.
            start = pos + 1;
        } while (start < l);

        wrappedLines = new String[lines.size()];
        lines.copyInto(wrappedLines);
    }

    public static void saveClip() {
        clipX = GameScreen.graphics.getClipX();
        clipY = GameScreen.graphics.getClipY();
        clipWidth = GameScreen.graphics.getClipWidth();
        clipHeight = GameScreen.graphics.getClipHeight();
    }

    public static void restoreClip() {
        GameScreen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns 0..range - 1 by drawing from 0..range, rejecting 0 and subtracting one; range 3
     * gives 0, 1 or 2 with equal chance.
     */
    public static int randomRange(int range) {
        int r;
        do {
            r = (Math.abs(random.nextInt()) % (range + 1));
        } while (r == 0);
        return r - 1;
    }

    /**
     * Gives -1, 0 or 1 by dividing by the magnitude.
     */
    public static int sign(int x) {
        return x == 0 ? 0 : x / Math.abs(x);
    }

    /**
     * Prepends c until the length reaches l, so padLeft("7", 3, "0") gives "007"; a string that is
     * already long enough is returned unchanged.
     */
    public static String padLeft(String s, int l, String c) {
        if (s.length() < l) {
            StringBuffer sb = new StringBuffer(l + 1);
            for (int i = 0; i < l - s.length(); i++) {
                sb.append(c);
            }
            sb.append(s);
            s = sb.toString();
        }
        return s;
    }
}
