package community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in of the game's community server. It is NOT the real server: it is a small local
 * HTTP server for development and tests, written from the client code only.
 *
 * <p>The game POSTs a binary request to the URL in its UNITYENTRYPOINT app property (the JAD points
 * at http://127.0.0.1:8093/community). This class decodes each request and answers from what it
 * has been sent since it started: nicknames from REGISTERUSER, scores and plays from addHighScore,
 * ratings from RATEGAME. Everything is kept in memory and lost when it stops. M7RecommendGame
 * answers from a text file with one game name per line.
 *
 * <p>Request (all numbers big-endian, UTF = DataOutput.writeUTF): int 90001, UTF user, int
 * deviceId, int gameId, UTF language, int 0, int requestType (1), UTF command, then the command's
 * arguments. A reply is HTTP 200 with a header the client skips (long, int, UTF, int) followed by
 * the command's answer. A malformed request or an unknown command gets HTTP 400, which the client
 * treats as a failed request.
 *
 * <p>Usage: {@code java -cp target/classes community.CommunityServer [port] [recommendations file]}
 * (defaults 8093 and stubs/community/recommendations.txt). It binds 127.0.0.1 only.
 */
public class CommunityServer implements HttpHandler {

    static final int MAGIC = 90001;
    /** LookupUserProp: the request worked but the user has no such value. */
    static final int NOT_FOUND = -40;

    /** What is known of one user id (the UTF user of the request prefix). */
    static class User {
        final String id;
        String nickname;
        final List<Integer> scores = new ArrayList<Integer>();
        int best;
        long bestSeq;
        int plays;
        long lastPlay;
        int rating = -1;

        User(String id) {
            this.id = id;
        }

        String name() {
            return nickname != null ? nickname : id;
        }
    }

    /** A decoded request with a malformed part. */
    static class BadRequest extends Exception {
        BadRequest(String why) {
            super(why);
        }
    }

    private final Map<String, User> users = new HashMap<String, User>();
    private long submissions;
    private final List<String> recommendations;

    CommunityServer(List<String> recommendations) {
        this.recommendations = recommendations;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        String path = args.length > 1 ? args[1] : "stubs/community/recommendations.txt";
        HttpServer server = start(port, path);
        System.out.println("Community server stand-in (not the real server) on http://127.0.0.1:"
                + server.getAddress().getPort() + "/community, recommendations from " + path);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(int port, String recommendationsPath) throws IOException {
        List<String> names = readNames(recommendationsPath);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new CommunityServer(names));
        server.start();
        return server;
    }

    static List<String> readNames(String path) throws IOException {
        List<String> names = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().length() > 0) {
                    names.add(line.trim());
                }
            }
        } finally {
            r.close();
        }
        return names;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply;
            try {
                reply = answer(body);
            } catch (BadRequest e) {
                System.out.println("refused request: " + e.getMessage());
                send(ex, 400, e.getMessage().getBytes("UTF-8"));
                return;
            }
            send(ex, 200, reply);
        } finally {
            ex.close();
        }
    }

    /** Decodes one request body and returns the whole reply body. */
    synchronized byte[] answer(byte[] body) throws BadRequest {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            if (in.readInt() != MAGIC) {
                throw new BadRequest("not a request (no 90001 at the start)");
            }
            String userId = in.readUTF();
            in.readInt(); // device id
            in.readInt(); // game id
            in.readUTF(); // language
            if (in.readInt() != 0) {
                throw new BadRequest("the int after the language is not 0");
            }
            int requestType = in.readInt();
            if (requestType != 1) {
                throw new BadRequest("unknown request type " + requestType);
            }
            String command = in.readUTF();
            if (userId.trim().length() == 0) {
                throw new BadRequest("no user id");
            }
            User user = users.get(userId);
            if (user == null) {
                user = new User(userId);
                users.put(userId, user);
            }

            // the header the client reads and skips: long, int, UTF, int
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF(command);
            out.writeInt(0);

            String result;
            if ("REGISTERUSER".equals(command)) {
                String name = in.readUTF();
                if (in.available() > 0) {
                    in.readUTF(); // the optional second UTF (modes 2 and 3); not used
                }
                end(in);
                result = registerUser(user, name.trim(), out);
            } else if ("LookupUserProp".equals(command)) {
                String key = in.readUTF();
                end(in);
                String value = "nickname".equals(key) ? user.nickname : null;
                out.writeInt(value != null ? 1 : NOT_FOUND);
                out.writeUTF(value != null ? value : "");
                result = key + " = " + value;
            } else if ("addHighScore".equals(command)) {
                int score = in.readInt();
                in.readUTF(); // leaderboard name, "" from the client
                in.readUTF(); // tag, "" from the client
                end(in);
                result = addHighScore(user, score, out);
            } else if ("getHighScore".equals(command)) {
                int rule = in.readInt();
                int count = in.readInt();
                in.readUTF(); // leaderboard name, "" from the client
                end(in);
                result = getHighScore(user, rule, count, out);
            } else if ("RATEGAME".equals(command)) {
                int rating = in.readInt();
                end(in);
                if (rating < 0) {
                    out.writeInt(-1);
                    result = "rating " + rating + " refused";
                } else {
                    user.rating = rating;
                    out.writeInt(rating); // the client checks that its rating comes back
                    result = "rating " + rating + " stored";
                }
            } else if ("M7RecommendGame".equals(command)) {
                end(in);
                out.writeInt(1);
                out.writeInt(recommendations.size());
                for (int i = 0; i < recommendations.size(); i++) {
                    out.writeUTF(recommendations.get(i));
                }
                result = recommendations.size() + " names";
            } else if ("M7GetUserStats".equals(command)) {
                in.readUTF(); // "" from the client
                end(in);
                result = userStats(user, out);
            } else {
                throw new BadRequest("unknown command " + command);
            }
            System.out.println(userId + " " + command + ": " + result);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new BadRequest("short or unreadable request: " + e);
        }
    }

    private static void end(DataInputStream in) throws IOException, BadRequest {
        if (in.available() > 0) {
            throw new BadRequest(in.available() + " bytes after the arguments");
        }
    }

    private String registerUser(User user, String name, DataOutputStream out) throws IOException {
        if (name.length() == 0) {
            out.writeInt(-1);
            out.writeUTF("Please enter a nickname.");
            return "refused: empty nickname";
        }
        user.nickname = name;
        out.writeInt(1);
        out.writeUTF("Welcome, " + name + "! Your nickname is registered.");
        return "nickname " + name;
    }

    private String addHighScore(User user, int score, DataOutputStream out) throws IOException {
        long now = System.currentTimeMillis();
        boolean newBest = user.scores.isEmpty() || score > user.best;
        submissions++;
        user.scores.add(Integer.valueOf(score));
        user.plays++;
        user.lastPlay = now;
        if (newBest) {
            user.best = score;
            user.bestSeq = submissions;
        }
        int rank = rankOf(user, table());
        out.writeInt(1);
        out.writeUTF((newBest ? "New best score: " : "Score saved: ") + score + ". Your rank: " + rank + ".");
        return "score " + score + ", rank " + rank;
    }

    private String getHighScore(User user, int rule, int count, DataOutputStream out) throws IOException {
        if (rule != 0 || count < 0) {
            out.writeInt(-1);
            return "refused rule " + rule + " count " + count;
        }
        List<User> table = table();
        int myRank = rankOf(user, table);
        int n = Math.min(count, table.size());
        out.writeInt(1);
        out.writeUTF("");           // skipped by the client
        out.writeInt(rule);         // skipped by the client
        out.writeInt(myRank);
        out.writeInt(table.size()); // skipped by the client
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            User u = table.get(i);
            out.writeInt(i + 1);
            out.writeUTF(u.name());
            out.writeInt(u.best);
            out.writeUTF(u.name());
        }
        return n + " of " + table.size() + " entries, caller's rank " + myRank;
    }

    private String userStats(User user, DataOutputStream out) throws IOException {
        long sum = 0;
        int notCompleted = 0;
        for (int i = 0; i < user.scores.size(); i++) {
            int s = user.scores.get(i).intValue();
            sum += s;
            if (s <= 0) {
                notCompleted++;
            }
        }
        boolean played = !user.scores.isEmpty();
        String[] pairs = {
            "avgScore", String.valueOf(played ? sum / user.scores.size() : 0),
            "bestRank", String.valueOf(rankOf(user, table())),
            "gamesPlayed", String.valueOf(user.plays),
            "notCompleted", String.valueOf(notCompleted),
            "lastPlay", played ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(user.lastPlay)) : "-",
            "highScore", String.valueOf(played ? user.best : 0),
        };
        out.writeInt(1);
        out.writeInt(pairs.length / 2);
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < pairs.length; i++) {
            out.writeUTF(pairs[i]);
            log.append(i % 2 == 0 ? " " : "=").append(pairs[i]);
        }
        return log.toString().trim();
    }

    /** The users with a score, best first; an earlier best wins a tie. */
    private List<User> table() {
        List<User> table = new ArrayList<User>();
        for (User u : users.values()) {
            if (!u.scores.isEmpty()) {
                table.add(u);
            }
        }
        Collections.sort(table, new Comparator<User>() {
            public int compare(User a, User b) {
                if (a.best != b.best) {
                    return a.best > b.best ? -1 : 1;
                }
                return a.bestSeq < b.bestSeq ? -1 : a.bestSeq > b.bestSeq ? 1 : 0;
            }
        });
        return table;
    }

    /** 1-based rank of the user in the table, 0 when the user has no score. */
    private static int rankOf(User user, List<User> table) {
        return table.indexOf(user) + 1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }
}
