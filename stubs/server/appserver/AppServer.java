/*
 * Stand-in for the app's server (decisionmaker.php on wap.app-host.example over http,
 * login.php and lost.php on app-server.example over https), which can't be had here.
 * It keeps users, sessions, questions, votes and comments in memory, seeded at start,
 * and computes each XML reply from the request. stubs/hosts points both names at
 * 127.0.0.1; the https key pair is the one the build makes (system property tls.keystore).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's requests on both ports with one synchronized handler, which merges the query
 * string, a POST form body and the Cookie header into a single parameter map, with later sources
 * overwriting earlier keys, then maps the PHPSESSID value to a login through the sessions table.
 * The path picks the reply: for a question, its yes and no counts, its comments and whether the
 * session user may still answer, with a vote recorded first on POST; for a login, a new session
 * id; otherwise, a lost-password message. Each 200 reply wraps its elements in a decider root
 * whose auth code is 0 for a known session or a successful login and 1 otherwise. Unknown paths
 * and missing or unknown questions get an empty 404. The handler and the public login, vote and
 * count methods all lock this one instance, so they share one consistent state.
 */
public class AppServer {
    private static class User {
        final String password, nick, mail;

        User(String password, String nick, String mail) {
            this.password = password;
            this.nick = nick;
            this.mail = mail;
        }
    }

    private static class Comment {
        final String nick, text;
        final boolean yes;
        final long date;

        Comment(String nick, String text, boolean yes, long date) {
            this.nick = nick;
            this.text = text;
            this.yes = yes;
            this.date = date;
        }
    }

    private static class Question {
        final String text, note;
        final Map<String, Boolean> votes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();

        Question(String text, String note) {
            this.text = text;
            this.note = note;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Question> questions = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public AppServer() {
        users.put("alice", new User("alice-pass", "Alice", "alice@example.com"));
        users.put("bob", new User("bob-pass", "Bob", "bob@example.com"));
        users.put("carol", new User("carol-pass", "Carol", "carol@example.com"));
        questions.put(1, new Question("Should I learn to play the guitar?", "I am 30 and have never played an instrument."));
        questions.put(2, new Question("Should I adopt a cat?", ""));
        questions.put(3, new Question("Is it worth moving to another city for a job?", "Better pay, but far from my friends."));
        vote(1, "alice", true, false, "Go for it, it is never too late!", 1767261900L);
        vote(1, "bob", false, true, "It takes years of practice.", 1767348000L);
        vote(1, "carol", true, false, "", 1767350000L);
        vote(3, "bob", true, false, "", 1767400000L);
    }

    /** Listens on 127.0.0.1: http on port 80, https on 443. */
    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("tls.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("tls.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** A new session id for a right login and password, else null. */
    public synchronized String login(String login, String password) {
        User user = users.get(login);
        if (user == null || !user.password.equals(password)) return null;
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, login);
        return sid;
    }

    /** Counts the user's answer to the question; false when the user has answered it already. */
    public synchronized boolean vote(int qid, String login, boolean yes, boolean anon, String comment, long date) {
        Question question = questions.get(qid);
        if (question.votes.containsKey(login)) return false;
        question.votes.put(login, yes);
        if (!comment.isEmpty()) {
            question.comments.add(new Comment(anon ? "" : users.get(login).nick, comment, yes, date));
        }
        return true;
    }

    public synchronized int count(int qid, boolean yes) {
        int count = 0;
        for (boolean answer : questions.get(qid).votes.values()) {
            if (answer == yes) count++;
        }
        return count;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post) {
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            parse(cookie.replace("; ", "&"), params);
        }
        String user = sessions.get(params.get("PHPSESSID"));
        String path = exchange.getRequestURI().getPath();
        StringBuilder body = new StringBuilder();
        int auth = user == null ? 1 : 0;
        if (path.equals("/decisionmaker.php")) {
            Question question;
            int qid;
            try {
                qid = Integer.parseInt(params.get("qid"));
                question = questions.get(qid);
            } catch (NumberFormatException e) {
                question = null;
                qid = 0;
            }
            if (question == null) {
                reply(exchange, 404, "");
                return;
            }
            if (post) {
                String answer = params.get("answer");
                if (user == null) {
                    error(body, 1, "Log in to answer");
                } else if (!"1".equals(answer) && !"2".equals(answer)) {
                    error(body, 2, "Choose yes or no");
                } else if (!vote(qid, user, "1".equals(answer), params.containsKey("anon[]"),
                        params.getOrDefault("comment", "").trim(), System.currentTimeMillis() / 1000)) {
                    error(body, 3, "You have already answered this question");
                } else {
                    error(body, 0, "Thank you, your answer is counted");
                }
            }
            element(body, "question", question.text);
            element(body, "note", question.note);
            element(body, "answer-available", String.valueOf(user != null && !question.votes.containsKey(user)));
            element(body, "yes", String.valueOf(count(qid, true)));
            element(body, "no", String.valueOf(count(qid, false)));
            body.append("<comments>");
            for (Comment comment : question.comments) {
                body.append("<comment nick=\"").append(escape(comment.nick)).append("\" date=\"").append(comment.date)
                    .append("\" answer=\"").append(comment.yes ? "yes" : "no").append("\">")
                    .append(escape(comment.text)).append("</comment>");
            }
            body.append("</comments>");
        } else if (path.equals("/login.php")) {
            String sid = login(params.getOrDefault("login", ""), params.getOrDefault("password", ""));
            auth = sid == null ? 1 : 0;
            if (sid == null) {
                error(body, 1, "Wrong login or password");
            } else {
                element(body, "sid", sid);
            }
        } else if (path.equals("/lost.php")) {
            String mail = params.getOrDefault("mail", "").trim();
            User owner = null;
            for (User candidate : users.values()) {
                if (candidate.mail.equalsIgnoreCase(mail)) owner = candidate;
            }
            if (mail.isEmpty()) {
                error(body, 1, "Enter your e-mail");
            } else if (owner == null) {
                error(body, 2, "No user has the e-mail " + mail);
            } else {
                error(body, 0, "A new password has been sent to " + mail);
            }
        } else {
            reply(exchange, 404, "");
            return;
        }
        reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><decider><auth code=\"" + auth + "\"/>" + body + "</decider>");
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void error(StringBuilder body, int code, String message) {
        body.append("<error code=\"").append(code).append("\">").append(escape(message)).append("</error>");
    }

    private static void element(StringBuilder body, String tag, String text) {
        body.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
