/*
 * Runs the MIDlet against a local GameServer and plays the other player from this test with plain
 * HTTP GETs to the server's pages. Setup copies the JAD with its Bowling-Server line pointed at
 * that server and starts the phone from the copy. The tests run in name order and build on one
 * another: connection settings, registration, the games count, a hosted game and a joined game,
 * paged lists, and finally Session's request handling against a separate HttpServer. otherId,
 * registered while hosting, is reused by the join and list tests.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

import static org.junit.Assert.*;

/**
 * Jobs 7 to 12 against the game server stand-in on a free port; the other player is this test,
 * over HTTP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest extends Phone {

    static GameServer server;
    static String otherId;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server take any free port, which port() then reports.
        server = new GameServer(0);
        server.start();
        // Replaces the whole rest of the Bowling-Server line with this server's base URL.
        String jad = new String(Files.readAllBytes(Paths.get("bowling.jad")), "UTF-8")
                .replaceAll("Bowling-Server: .*", "Bowling-Server: http://localhost:" + server.port() + "/bowling/");
        Files.write(Paths.get("target/online.jad"), jad.getBytes("UTF-8"));
        startPhone("target/online.jad");
        toMainMenu();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The other player's request: one page of the server with its data. */
    static String get(String page, String data) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/bowling/" + page + "?data=" + data + "&page=0").openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                return out.toString("US-ASCII");
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static String register(String token, String name) {
        // The data is the token followed by the name, for example 2000OTHER001; the reply's first
        // character is dropped and the rest is the new id.
        return get("register.jsp", token + name).substring(1);
    }

    static void command(Command c) {
        // Calls the form's listener directly, as if that command had been chosen.
        Scene.instance.commandAction(c, Scene.instance);
    }

    static void enterName(String name) {
        ((TextField) Scene.instance.get(0)).setString(name);
        command(Scene.okCommand);
    }

    static String label() {
        return Scene.instance.get(0).getLabel();
    }

    static void toOnlineMenu() {
        if (GameScreen.state != GameScreen.S_MENU) {
            press(LEFT_SOFT);
        }
        waitFor("the main menu", () -> GameScreen.state == GameScreen.S_MENU);
        // Entry 2 opens the online menu, whose first entry leads to the lobby once a name is
        // registered.
        choose(2);
        press(FIRE);
        waitFor("the online menu", () -> GameScreen.state == GameScreen.S_LOBBY);
    }

    @Test
    public void a_connectionSettingsAreSavedWithOkAndDroppedWithBack() {
        choose(2);
        assertEquals(GameScreen.S_ONLINE, GameScreen.state);
        press(DOWN);
        press(FIRE);
        shown(Session.instance);
        ((TextField) Session.instance.get(0)).setString("1");
        ((TextField) Session.instance.get(1)).setString("6");
        // OK saves the delay as DLY and the timeout as TMO.
        Session.instance.commandAction(Session.okCommand, Session.instance);
        assertEquals(1, Session.delaySeconds);
        assertEquals(6, Session.timeoutSeconds);
        RecordStoreMap saved = RecordStoreMap.open("Bowling");
        assertEquals("1", saved.get("DLY"));
        assertEquals("6", saved.get("TMO"));
        shown(GameScreen.instance);

        // FIRE reopens the form from the same entry; Cancel then leaves the saved delay at 1.
        press(FIRE);
        shown(Session.instance);
        ((TextField) Session.instance.get(0)).setString("9");
        Session.instance.commandAction(Session.cancelCommand, Session.instance);
        assertEquals(1, Session.delaySeconds);
        assertEquals("1", RecordStoreMap.open("Bowling").get("DLY"));
        shown(GameScreen.instance);

        press(FIRE);
        shown(Session.instance);
        ((TextField) Session.instance.get(0)).setString("1");
        ((TextField) Session.instance.get(1)).setString("");
        Session.instance.commandAction(Session.okCommand, Session.instance);
        assertEquals("an emptied field keeps its value", 6, Session.timeoutSeconds);
        assertEquals("6", RecordStoreMap.open("Bowling").get("TMO"));
        shown(GameScreen.instance);
        waitFor("the online menu again", () -> GameScreen.state == GameScreen.S_ONLINE);
    }

    @Test
    public void b_registrationRefusesBadAndTakenNamesAndStoresTheId() throws Exception {
        press(UP);
        press(FIRE);
        shown(Scene.instance);
        // Scene state 20 is the name form, whose label shows why a name was refused.
        waitFor("the name form", () -> Scene.state == 20);
        enterName("ab12");
        assertEquals(MainMIDlet.getString(84), label());
        // A short name and one holding '$' are each refused with their own message.
        enterName("AB$12345");
        assertEquals(MainMIDlet.getString(81), label());

        // Registered under a token other than the phone's, so the name belongs to someone else.
        register(GameScreen.token.equals("0000") ? "0001" : "0000", "TAKEN001");
        // Entered in lower case yet refused, so the name is compared in upper case.
        enterName("taken001");
        waitFor("the name asked again", () -> Scene.state == 20 && Scene.nameTaken);
        assertEquals(MainMIDlet.getString(80), label());

        enterName("player01");
        waitFor("the online menu", () -> GameScreen.state == GameScreen.S_LOBBY);
        // Registering the same token and name again returns the id the phone stored.
        assertEquals(register(GameScreen.token, "PLAYER01"), MainMIDlet.store.get("UID"));
        assertEquals("PLAYER01", MainMIDlet.store.get("NAM"));
    }

    @Test
    public void c_gamesCountIsFetchedAgainWithFiveAndTimesOut() throws Exception {
        assertEquals(0, GameScreen.gamesCount);
        // With no games, the cursor starts past the join entry.
        assertEquals("no games: the join entry is not offered", 1, GameScreen.cursor);
        get("makehost.jsp", register("1000", "HOSTA001"));
        get("makehost.jsp", register("1000", "HOSTB001"));
        // FIRE fetches the count again and finds the two hosts just made.
        press(FIRE);
        waitFor("the count again", () -> GameScreen.state == GameScreen.S_LOBBY && GameScreen.gamesCount == 2);
        assertEquals(0, GameScreen.cursor);

        // With the server stopped, the fetch outlasts the timeout and the prompt shows.
        server.stop();
        press(FIRE);
        waitFor("the timeout prompt", () -> GameScreen.promptOn);
        assertEquals(GameScreen.S_FETCH_COUNT, GameScreen.state);
        // Restarted before leaving, so the later tests reach it.
        server.start();
        press(RIGHT_SOFT);
        assertEquals(GameScreen.S_MENU, GameScreen.state);
    }

    /**
     * Uses timed presses, since the game's own thread runs the frames here.
     */
    static void bowlOwnBall() {
        waitFor("our turn", () -> GameScreen.state == GameScreen.S_GAME_PLAY && GameScreen.subState == GameScreen.GP_PLACE);
        press(FIRE);
        press(FIRE);
        waitFor("the aim", () -> GameScreen.subState == GameScreen.GP_AIM);
        press(FIRE);
        waitFor("the power", () -> GameScreen.subState == GameScreen.GP_POWER);
        press(FIRE);
    }

    static void dismissScoreboard() {
        waitFor("the scoreboard", () -> GameScreen.state == GameScreen.S_SHOOT && GameScreen.subState == GameScreen.GP_SCOREBOARD
                && GameScreen.frameCount - GameScreen.frameAtAction > 10);
        press('1');
        waitFor("the next throw", () -> GameScreen.state == GameScreen.S_GAME_PLAY);
    }

    @Test
    public void d_hostAcceptsAPlayerAndBothBowl() throws Exception {
        toOnlineMenu();
        press(DOWN);
        press(LEFT_SOFT);
        shown(Scene.instance);
        waitFor("the players list", () -> Scene.state == 60);
        // Scene state 60 is the host's players list, empty until someone asks to join.
        assertEquals(0, Scene.items.length);

        otherId = register("2000", "OTHER001");
        // The other player asks to join PLAYER01 and the server answers 1.
        assertEquals("1", get("gethost.jsp", otherId + "1PLAYER01"));
        command(Scene.refreshCommand);
        waitFor("the player in the list", () -> Scene.state == 60 && Scene.items.length == 1);
        assertEquals("OTHER001", Scene.items[0]);
        command(Scene.acceptCommand);
        waitFor("a two-player game", () -> GameScreen.state == GameScreen.S_GAME_PLAY);
        assertEquals(1, GameScreen.playerCount);
        assertEquals(0, GameScreen.currentPlayer);
        String joined = get("gethost.jsp", otherId + "1PLAYER01");
        // Once accepted, the same request answers 321 followed by the session key.
        assertEquals("two players, the one who joined second", "321", joined.substring(0, 3));
        String key = joined.substring(3);
        assertEquals(Session.sessionKey, key);

        GameScreen game = GameScreen.instance;
        bowlOwnBall();
        waitFor("the throw's result", () -> GameScreen.state == GameScreen.S_SHOOT);
        // The phone's throw as the server holds it: 1000, 1, startX in two digits and the
        // direction in the first 8 characters, and the result from index 11 on.
        String sent = get("getinfo.jsp", key + "10002");
        assertEquals("1000" + "1" + (game.startX < 10 ? "0" : "") + game.startX + game.direction, sent.substring(0, 8));
        assertEquals("" + game.result, sent.substring(11));
        dismissScoreboard();
        // Still in column 0, the host's frame goes on, so it bowls again.
        if (GameScreen.columnIndex == 0) {
            bowlOwnBall();
            dismissScoreboard();
        }

        // The other player's throw: startX 15 and aim 15 among its fields; the server answers the
        // result the phone must replay.
        int result = Integer.parseInt(get("sendaction.jsp", key + "100" + "15" + "3" + "15" + "5"));
        waitFor("the opponent's throw replayed", () -> GameScreen.state == GameScreen.S_SHOOT);
        assertEquals(1, GameScreen.columnIndex);
        assertEquals(15, game.startX);
        assertEquals(15, game.aim);
        assertEquals(result, game.result);
        // The replayed throw is marked in the second player's row.
        waitFor("its mark", () -> game.grid[1][0] != -1);
    }

    @Test
    public void e_joinWaitsForTheHostToAccept() throws Exception {
        String key = get("makehost.jsp", otherId);
        toOnlineMenu();
        // Two hosts from the count test plus this one.
        assertEquals(3, GameScreen.gamesCount);
        press(LEFT_SOFT);
        shown(Scene.instance);
        // Scene state 70 is the games list.
        waitFor("the games list", () -> Scene.state == 70);
        int other = java.util.Arrays.asList(Scene.items).indexOf("OTHER001");
        ((ChoiceGroup) Scene.instance.get(0)).setSelectedIndex(other, true);
        command(Scene.joinCommand);
        // The join arrives at the host as 1001PLAYER01.
        waitFor("the request to join", () -> get("getclient.jsp", otherId + "0").equals("1001PLAYER01"));
        sleep(1500);
        // Scene state 10: the phone waits until the host accepts.
        assertEquals("still waiting", 10, Scene.state);
        // The host accepts with 1PLAYER01 and the server answers 12.
        assertEquals("12", get("getclient.jsp", otherId + "1PLAYER01"));
        waitFor("a two-player game", () -> GameScreen.state == GameScreen.S_GAME_PLAY);
        assertEquals(1, GameScreen.playerCount);
        assertEquals(1, GameScreen.currentPlayer);
        assertEquals(key, Session.sessionKey);

        // The other player never throws, so the phone's wait times out; the left soft key retries
        // and the right one gives the game up.
        waitFor("the timeout prompt", () -> GameScreen.promptOn);
        press(LEFT_SOFT);
        assertFalse("retry", GameScreen.promptOn);
        assertEquals(GameScreen.S_GAME_PLAY, GameScreen.state);
        waitFor("the timeout prompt again", () -> GameScreen.promptOn);
        press(RIGHT_SOFT);
        assertEquals(GameScreen.S_MENU, GameScreen.state);
        assertEquals(0, GameScreen.playerCount);
    }

    static void showsPage(int page, int entries) {
        waitFor("page " + page, () -> Scene.state == 70 && Scene.items != null);
        assertEquals(page, Scene.pageIndex);
        assertEquals(entries, Scene.items.length);
    }

    @Test
    public void f_listsTurnPagesOfFifteen() {
        for (int i = 1; i <= 15; i++) {
            get("makehost.jsp", register("3000", "HOST" + (i < 10 ? "000" : "00") + i));
        }
        toOnlineMenu();
        // Fifteen new hosts plus the two still listed.
        assertEquals(17, GameScreen.gamesCount);
        press(LEFT_SOFT);
        shown(Scene.instance);
        // Pages hold fifteen, so 17 games take two pages; next from the last page and prev from
        // the first both wrap.
        showsPage(0, 15);
        assertEquals(2, Scene.pageCount);
        command(Scene.nextCommand);
        showsPage(1, 2);
        command(Scene.nextCommand);
        showsPage(0, 15);
        command(Scene.prevCommand);
        showsPage(1, 2);
    }

    @Test
    public void g_sessionSpacesFiltersAndFailsRequests() throws Exception {
        final int[] hits = {0};
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            hits[0]++;
            // Only acknowledge.jsp answers 200 with a body; every other page is a 404 with none.
            boolean known = exchange.getRequestURI().getPath().endsWith("acknowledge.jsp");
            byte[] body = "1A-b 2!".getBytes("US-ASCII");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(known ? body : new byte[0]);
            }
        });
        other.start();
        String url = Session.serverUrl;
        Session.serverUrl = "http://localhost:" + other.getAddress().getPort() + "/";
        try {
            // Request 9 is the one that reaches acknowledge.jsp; the call returns an empty string
            // at once and the reply arrives once busy clears.
            assertEquals("", Session.instance.sendRequest(9, "A", true));
            waitFor("the reply", () -> !Session.busy);
            assertEquals("only letters and digits are kept", "1Ab2", Session.getResponse());
            // Request 10 reaches a page that answers 404.
            Session.instance.sendRequest(10, "A", true);
            waitFor("the reply", () -> !Session.busy);
            assertEquals("a failed request answers E", "E", Session.getResponse());
            assertEquals(2, hits[0]);

            // A 60-second delay makes an unforced request within it send nothing.
            Session.delaySeconds = 60;
            Session.instance.sendRequest(9, "B", false);
            waitFor("the request to end", () -> !Session.busy);
            assertEquals("within the delay a request is skipped", 2, hits[0]);
            assertEquals("", Session.getResponse());
            Session.instance.sendRequest(9, "C", true);
            waitFor("the request to end", () -> !Session.busy);
            assertEquals("unless forced", 3, hits[0]);

            // A raw socket that answers 500 by hand; a failed status gives E just as a 404 does.
            try (ServerSocket failing = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
                Session.serverUrl = "http://localhost:" + failing.getLocalPort() + "/";
                Session.instance.sendRequest(9, "D", true);
                try (Socket s = failing.accept()) {
                    s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 4\r\n\r\nbody".getBytes("US-ASCII"));
                    waitFor("the request to end", () -> !Session.busy);
                    assertEquals("E", Session.getResponse());
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    // times out while the phone keeps the failed connection open
                    while (in.read() != -1) {
                    }
                }
            }
        } finally {
            // Restores the server URL and the delay the settings test saved.
            Session.serverUrl = url;
            Session.delaySeconds = 1;
            other.stop(0);
        }
    }
}
