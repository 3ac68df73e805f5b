// Stand-in for the StressLocator results server and its e-mail registration (sign-in) endpoint,
// which can't be had: a small HTTP server (JDK com.sun.net.httpserver) that keeps the results sent
// by StressLocatorHttpClient in memory per install (guid + strpackage), serves an install's history
// (/maps/history) and the contest ranking (/maps/contest) as HTML fragments, answers a contest
// result with "place\ntext" (/maps/contestresult), and registers e-mails (/maps/register) in the
// formats UserTool parses: a new 9-digit cloud id for a new e-mail, "X" + the id for a known one.
// The e-mail arrives RSA-encrypted with src/main/assets/public.key; register_private.key beside this
// file is the matching key of this stand-in. Run: java server.ResultsServer [port] [private key file]
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class ResultsServer implements HttpHandler {

    private static class Result {
        String guid, strpackage, name, date, json;
        boolean contest;
        int relaxation;
    }

    private final PrivateKey key;
    private final List<Result> results = new ArrayList<Result>();
    private final Map<String, String> cloudIds = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    private ResultsServer(PrivateKey key) {
        this.key = key;
    }

    /** Starts the stand-in on the port of this machine. */
    public static HttpServer start(int port, File privateKey) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKey.toPath())));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/", new ResultsServer(key));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File key = new File(args.length > 1 ? args[1] : "stubs/server/register_private.key");
        HttpServer server = start(port, key);
        System.out.println("Results server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        try {
            if (path.equals("/maps/register")) {
                reply = register(query.get("code"));
            } else if (path.equals("/maps/locatestress")) {
                reply = store(query, body, false);
            } else if (path.equals("/maps/contestresult")) {
                reply = store(query, body, true);
            } else if (path.equals("/maps/history")) {
                reply = history(query.get("guid"), query.get("strpackage"));
            } else if (path.equals("/maps/contest")) {
                reply = ranking(query.get("guid"), query.get("strpackage"));
            } else {
                status = 404;
                reply = "unknown query";
            }
        } catch (Exception e) {
            status = 400;
            reply = "bad query: " + e;
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                path.equals("/maps/history") || path.equals("/maps/contest") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String register(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        String email = new String(cipher.doFinal(Base64.getMimeDecoder().decode(code)), "UTF-8").trim().toLowerCase();
        String id = cloudIds.get(email);
        if (id != null) {
            return "X" + id;
        }
        id = String.valueOf(100000000 + random.nextInt(900000000));
        cloudIds.put(email, id);
        return id;
    }

    private synchronized String store(Map<String, String> query, String json, boolean contest) {
        Result result = new Result();
        result.guid = query.get("guid");
        result.strpackage = query.get("strpackage");
        result.name = query.get("name");
        result.json = json;
        result.contest = contest;
        result.relaxation = Integer.parseInt(field(json, "REL_INDEX", "0"));
        result.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        results.add(result);
        if (!contest) {
            return "stored";
        }
        List<Result> ranking = ranking(result.strpackage);
        int place = ranking.indexOf(best(result.guid, result.strpackage)) + 1;
        return place + "\nYour relaxation index of " + result.relaxation + " puts you in place " + place
                + " of " + ranking.size() + " in the contest.";
    }

    private synchronized String history(String guid, String strpackage) {
        StringBuilder html = new StringBuilder("<h3>Your results</h3>");
        int count = 0;
        for (Result r : results) {
            if (r.guid.equals(guid) && r.strpackage.equals(strpackage)) {
                count++;
                html.append("<p><b>").append(r.date).append("</b> ").append(escape(field(r.json, "PROGRAM_TYPE", "")))
                        .append(r.contest ? " (contest)" : "").append("<br/>heart rate ").append(field(r.json, "HEART_RATE", "-"))
                        .append(", relaxation ").append(r.relaxation).append(", concentration ").append(field(r.json, "CONC_INDEX", "-"))
                        .append(", mental stress ").append(field(r.json, "MENT_INDEX", "-"))
                        .append(", physical stress ").append(field(r.json, "PHYS_INDEX", "-"))
                        .append(", your rating ").append(field(r.json, "MEASURE_RATING", "-")).append("</p>");
            }
        }
        return count == 0 ? html.append("<p>No results yet.</p>").toString() : html.toString();
    }

    private synchronized String ranking(String guid, String strpackage) {
        StringBuilder html = new StringBuilder("<h3>Contest ranking</h3>");
        List<Result> ranking = ranking(strpackage);
        for (int i = 0; i < ranking.size(); i++) {
            Result r = ranking.get(i);
            html.append("<p>").append(i + 1).append(". ").append(escape(r.name)).append(": relaxation ")
                    .append(r.relaxation).append(r.guid.equals(guid) ? " <b>(you)</b>" : "").append("</p>");
        }
        return ranking.isEmpty() ? html.append("<p>No contest results yet.</p>").toString() : html.toString();
    }

    /** The best contest result of each install of the package, best first. */
    private List<Result> ranking(String strpackage) {
        List<Result> ranking = new ArrayList<Result>();
        for (Result r : results) {
            if (r.contest && r.strpackage.equals(strpackage) && best(r.guid, strpackage) == r) {
                int i = 0;
                while (i < ranking.size() && ranking.get(i).relaxation >= r.relaxation) {
                    i++;
                }
                ranking.add(i, r);
            }
        }
        return ranking;
    }

    private Result best(String guid, String strpackage) {
        Result best = null;
        for (Result r : results) {
            if (r.contest && r.guid.equals(guid) && r.strpackage.equals(strpackage)
                    && (best == null || r.relaxation > best.relaxation)) {
                best = r;
            }
        }
        return best;
    }

    private static String field(String json, String name, String missing) {
        JsonElement value = JsonParser.parseString(json).getAsJsonObject().get(name);
        return value == null ? missing : value.getAsString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
