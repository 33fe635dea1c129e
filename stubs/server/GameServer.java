/*
 * Stand-in for the game's server, which is not part of this project: a plain in-memory server on
 * this machine that answers the pages the game sends (Session.sendRequest) with the replies the
 * game reads (Scene.run, GameScreen.update). Start it with
 *   mvn -q compile exec:java@server [-Dbowling.port=8080]
 * and point the JAD's Bowling-Server at http://localhost:PORT/bowling/.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps every user, game and throw in memory for as long as the process runs, so a restart forgets
 * them all and numbering starts again at 100001 and 500001. handle splits the raw query on '&' and
 * '=' without URL decoding, then passes the last path segment, "data" and "page" to answer; a page
 * it does not know gives 404 with an empty body. answer is synchronized, so requests served at
 * once still change the shared maps and lists one at a time. Each throw's result digit is drawn at
 * random on the first sendaction.jsp for that frame, ball and bowler, then stored, so a repeated
 * send and every later getinfo.jsp return that same digit.
 */
public class GameServer {

    static final int PAGE = 15;

    static class User {
        String id, token, name;
    }

    static class Game {
        String key;
        User host, accepted;
        List<User> joiners = new ArrayList<>();
        /** frame, ball and bowler to start x, direction, aim slot, power and result */
        Map<String, String> throwsMade = new HashMap<>();
    }

    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 100001, nextKey = 500001;
    private int port;
    private HttpServer http;

    public GameServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.getInteger("bowling.port", 8080));
        server.start();
        System.out.println("Game server stand-in on http://localhost:" + server.port() + "/bowling/");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/bowling/", this::handle);
        http.start();
        port = http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String reply = answer(path.substring(path.lastIndexOf('/') + 1), query.getOrDefault("data", ""),
                Integer.parseInt(query.getOrDefault("page", "0")));
        byte[] body = (reply == null ? "" : reply).getBytes("US-ASCII");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(String page, String data, int pageIndex) {
        switch (page) {
            case "register.jsp": {
                String token = data.substring(0, 4), name = data.substring(4);
                User user = usersByName.get(name);
                if (user == null) {
                    user = new User();
                    user.id = "" + nextId++;
                    user.token = token;
                    user.name = name;
                    usersById.put(user.id, user);
                    usersByName.put(name, user);
                } else if (!user.token.equals(token)) {
                    return "0";
                }
                return "1" + user.id;
            }
            case "acknowledge.jsp":
                return usersById.containsKey(data) ? "1" : "0";
            case "gethostnum.jsp":
                return "" + openGames().size();
            case "makehost.jsp": {
                User host = usersById.get(data);
                if (host == null) {
                    return "E";
                }
                games.removeAll(gamesOf(host));
                Game game = new Game();
                game.key = "" + nextKey++;
                game.host = host;
                games.add(game);
                return game.key;
            }
            case "getclient.jsp": {
                User host = usersById.get(data.substring(0, 6));
                List<Game> hosted = gamesOf(host);
                Game game = hosted.isEmpty() ? null : hosted.get(hosted.size() - 1);
                List<String> names = new ArrayList<>();
                for (User joiner : game == null ? new ArrayList<User>() : game.joiners) {
                    names.add(joiner.name);
                }
                if (data.charAt(6) == '0') {
                    return "1" + listPage(names, pageIndex);
                }
                int picked = names.indexOf(data.substring(7));
                if (picked < 0) {
                    return "0" + listPage(names, pageIndex);
                }
                game.accepted = game.joiners.get(picked);
                return "12";
            }
            case "gethost.jsp": {
                User user = usersById.get(data.substring(0, 6));
                if (user != null && data.charAt(6) == '1') {
                    for (Game game : games) {
                        if (game.host.name.equals(data.substring(7)) && (game.accepted == null || game.accepted == user)) {
                            if (game.accepted == user) {
                                return "321" + game.key;
                            }
                            if (!game.joiners.contains(user)) {
                                game.joiners.add(user);
                            }
                            return "1";
                        }
                    }
                }
                List<String> names = new ArrayList<>();
                for (Game game : openGames()) {
                    names.add(game.host.name);
                }
                return "2" + listPage(names, pageIndex);
            }
            case "sendaction.jsp": {
                Game game = game(data.substring(0, 6));
                // player, frame, ball, then start x (2), direction, aim slot (2) and power
                String shot = data.substring(7, 9) + data.substring(6, 7);
                String made = game.throwsMade.get(shot);
                if (made == null) {
                    made = data.substring(9, 15) + random.nextInt(10);
                    game.throwsMade.put(shot, made);
                }
                return made.substring(6);
            }
            case "getinfo.jsp": {
                Game game = game(data.substring(0, 6));
                // asking player, frame, ball, bowler
                String frame = data.substring(7, 8), ball = data.substring(8, 9), bowler = data.substring(9, 10);
                String made = game.throwsMade.get(frame + ball + bowler);
                return "1" + bowler + frame + ball + (made == null ? "00000000" : "1" + made);
            }
        }
        return null;
    }

    private Game game(String key) {
        for (Game game : games) {
            if (game.key.equals(key)) {
                return game;
            }
        }
        return null;
    }

    /** The open games of one host. */
    private List<Game> gamesOf(User host) {
        List<Game> hosted = new ArrayList<>();
        for (Game game : openGames()) {
            if (game.host == host) {
                hosted.add(game);
            }
        }
        return hosted;
    }

    private List<Game> openGames() {
        List<Game> open = new ArrayList<>();
        for (Game game : games) {
            if (game.accepted == null) {
                open.add(game);
            }
        }
        return open;
    }

    /** A 3-digit page count, then the names of the page asked for. */
    private static String listPage(List<String> names, int pageIndex) {
        int pages = Math.max(1, (names.size() + PAGE - 1) / PAGE);
        StringBuilder reply = new StringBuilder(String.format("%03d", pages));
        for (int i = pageIndex * PAGE; i < Math.min(names.size(), (pageIndex + 1) * PAGE); i++) {
            reply.append(names.get(i));
        }
        return reply.toString();
    }
}
