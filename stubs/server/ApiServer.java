/*
 * Stand-in for the app's own server (ApiClient.baseUrl, https://api.example/android/app/, and iconBaseUrl beside it),
 * which cannot be had here. It answers the requests ApiClient and RingtoneDownloader form, GET and POST alike,
 * computing every answer from the data folder and the request:
 * categories.tsv, ringtones.tsv, dialogs.properties, message.txt and icons/. Votes and downloads are kept in memory
 * (the data files are never written); reports are printed and appended to ringtone-reports.log in java.io.tmpdir.
 *
 * Run:   java stubs/server/ApiServer.java PORT [DATA_FOLDER]   (the data folder defaults to data/ beside this file)
 * Tests: HttpServer server = ApiServer.start(0, dataDir); ... server.getAddress().getPort(); ... server.stop(0);
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ApiServer {

    public static final String BASE_PATH = "/android/app/";
    public static final Path REPORT_LOG = Path.of(System.getProperty("java.io.tmpdir"), "ringtone-reports.log");

    private static class Ringtone {
        long id, downloads, votes;
        String title, artist, user, file, category, date, campaign;
        double rating;
        boolean featured;
    }

    private final Path dataDir;
    private final List<String[]> categories;
    private final List<Ringtone> ringtones = new ArrayList<>();
    private final Properties dialogs = new Properties();

    private ApiServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        categories = readTsv(dataDir.resolve("categories.tsv"));
        for (String[] f : readTsv(dataDir.resolve("ringtones.tsv"))) {
            Ringtone r = new Ringtone();
            r.id = Long.parseLong(f[0]);
            r.title = f[1];
            r.artist = f[2];
            r.user = f[3];
            r.file = f[4];
            r.category = f[5];
            r.rating = Double.parseDouble(f[6]);
            r.downloads = Long.parseLong(f[7]);
            r.votes = Long.parseLong(f[8]);
            r.date = f[9];
            r.featured = f[10].equals("y");
            r.campaign = f[11];
            ringtones.add(r);
        }
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("dialogs.properties"))) {
            dialogs.load(reader);
        }
    }

    /** Starts the server on the port (0: a free one) with the data of the folder. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        ApiServer api = new ApiServer(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(BASE_PATH, api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path dataDir = args.length > 1 ? Path.of(args[1])
                : Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/server/ApiServer.java")).toAbsolutePath().resolveSibling("data");
        HttpServer server = start(Integer.parseInt(args[0]), dataDir);
        System.out.println("Serving " + dataDir + " at http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH);
    }

    public static List<String[]> readTsv(Path file) throws IOException {
        return Files.readAllLines(file).stream().filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .map(l -> l.split("\t")).collect(Collectors.toList());
    }

    /** The query's pairs, split at '&' and at '?' too (dialog.php's path already holds "?get="); the first value wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("[&?]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.putIfAbsent(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath().substring(BASE_PATH.length());
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Comparator<Ringtone> byDownloads = Comparator.comparingLong((Ringtone r) -> r.downloads).reversed();
            switch (path) {
                case "ringtones/cat_list.php":
                case "ringtones/cat_list_premium.php":
                    send(ex, 200, "application/json", "{\"categories\":[" + categories.stream()
                            .map(c -> "{\"cat_id\":" + c[0] + ",\"category_name\":" + str(c[1]) + ",\"active\":" + str(c[2]) + ",\"icon\":" + str(c[3]) + "}")
                            .collect(Collectors.joining(",")) + "]}");
                    break;
                case "ringtones/featured.php":
                    sendList(ex, q, r -> r.featured, byDownloads);
                    break;
                case "ringtones/popular.php":
                    sendList(ex, q, r -> true, byDownloads);
                    break;
                case "ringtones/new.php":
                    sendList(ex, q, r -> true, Comparator.comparing((Ringtone r) -> r.date).reversed());
                    break;
                case "ringtones/list.php":
                    String sort = q.getOrDefault("sort", "downloads");
                    sendList(ex, q, r -> r.category.equalsIgnoreCase(q.get("v")), sort.equals("rating") ? Comparator.comparingDouble((Ringtone r) -> r.rating).reversed()
                            : sort.equals("date") ? Comparator.comparing((Ringtone r) -> r.date).reversed() : byDownloads);
                    break;
                case "ringtones/search.php":
                case "ringtones/search_premium.php":
                    String text = q.getOrDefault("v", "").toLowerCase();
                    sendList(ex, q, r -> (r.title + "\n" + r.artist + "\n" + r.category).toLowerCase().contains(text), byDownloads);
                    break;
                case "ringtones/campaign.php":
                    sendList(ex, q, r -> r.campaign.equalsIgnoreCase(q.get("v")), byDownloads);
                    break;
                case "ringtones/more.php":
                    sendList(ex, q, r -> q.containsKey("artist") ? r.artist.equalsIgnoreCase(q.get("artist")) : r.user.equalsIgnoreCase(q.get("user")), byDownloads);
                    break;
                case "ringtones/ringtone.php":
                    Ringtone one = find(q);
                    send(ex, 200, "application/json", one == null ? "[]" : "[" + json(one) + "]");
                    break;
                case "ringtones/rate.php":
                    Ringtone rated = find(q);
                    if (rated != null) {
                        rated.rating = (rated.rating * rated.votes + Double.parseDouble(q.get("rating"))) / (rated.votes + 1);
                        rated.votes++;
                    }
                    send(ex, 200, "application/json", "{\"response\":" + (rated != null) + "}");
                    break;
                case "ringtones/report.php":
                    Ringtone reported = find(q);
                    if (reported != null) {
                        String line = Instant.now() + "\tid=" + reported.id + "\t" + reported.title + "\treason=" + q.get("r") + "\tip=" + q.get("ip");
                        System.out.println("Report: " + line);
                        Files.writeString(REPORT_LOG, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    send(ex, 200, "application/json", "{\"response\":" + (reported != null) + "}");
                    break;
                case "ringtones/dl.php":
                    Ringtone audio = find(q);
                    if (audio == null) {
                        send(ex, 404, "text/plain", "no such ringtone");
                    } else {
                        if ("download".equals(q.get("action"))) {
                            audio.downloads++;
                        }
                        send(ex, 200, "audio/wav", tone(audio.id));
                    }
                    break;
                case "message.php":
                    Path message = dataDir.resolve("message.txt");
                    send(ex, 200, "application/json", "{\"message\":" + str(Files.exists(message) ? Files.readString(message).trim() : "") + "}");
                    break;
                case "dialog.php":
                    String prefix = q.getOrDefault("get", "") + ".";
                    String fields = dialogs.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).sorted().map(k -> {
                        String v = dialogs.getProperty(k);
                        return str(k.substring(prefix.length())) + ":" + (v.matches("true|false|-?\\d+") ? v : str(v));
                    }).collect(Collectors.joining(","));
                    send(ex, 200, "application/json", fields.isEmpty() ? "" : "{" + fields + "}");
                    break;
                default:
                    Path icon = path.startsWith("icons/") ? dataDir.resolve("icons").resolve(Path.of(path.substring(6)).getFileName()) : null;
                    if (icon != null && Files.isRegularFile(icon)) {
                        send(ex, 200, "image/png", Files.readAllBytes(icon));
                    } else {
                        send(ex, 404, "text/plain", "not found: " + path);
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Ringtone find(Map<String, String> q) {
        return ringtones.stream().filter(r -> String.valueOf(r.id).equals(q.get("id"))).findFirst().orElse(null);
    }

    /** The ringtones the filter keeps, in the order given, from offset s (0), at most n (20) of them. */
    private void sendList(HttpExchange ex, Map<String, String> q, Predicate<Ringtone> filter, Comparator<Ringtone> order) throws IOException {
        int s = Integer.parseInt(q.getOrDefault("s", "0")), n = Integer.parseInt(q.getOrDefault("n", "20"));
        send(ex, 200, "application/json", "{\"ringtones\":[" + ringtones.stream().filter(filter).sorted(order.thenComparingLong(r -> r.id))
                .skip(s).limit(n).map(this::json).collect(Collectors.joining(",")) + "]}");
    }

    private String json(Ringtone r) {
        String icon = categories.stream().filter(c -> c[1].equals(r.category)).map(c -> c[3]).findFirst().orElse("");
        return "{\"id\":" + r.id + ",\"title\":" + str(r.title) + ",\"artist\":" + str(r.artist) + ",\"user_name\":" + str(r.user)
                + ",\"ringtone\":" + str(r.file) + ",\"category_name\":" + str(r.category) + ",\"thumbnail\":" + str(icon)
                + ",\"avg_rating\":" + Math.round(r.rating * 100) / 100.0 + ",\"download_count\":" + r.downloads + ",\"total_votes\":" + r.votes + "}";
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A one-second 8 kHz 16-bit mono WAV sine tone, its pitch set by the ringtone's id. */
    private static byte[] tone(long id) {
        int rate = 8000, samples = rate;
        double hz = 330 + 20 * (id % 20);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000));
        }
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
