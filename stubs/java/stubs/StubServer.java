/*
 * Replacement server for the tests and the start command. It stands in for the app's servers,
 * which cannot be reached here, and does their work from the data files in stubs/data:
 *
 *   https://www.airport.example/flugplan/xml_iphone1_1.php   schedule server (flight search XML,
 *                                                             mode=PROPERTIES, mode=DESTINATIONS)
 *   https://www.airport.example/app/<name>.json|.png         JSON properties, ticker, pictures
 *   https://www.airport.example/news/ parking/ coupons/ info/ waitingtime/   small HTML pages
 *   https://track.example/track.php (POST, form field "error")  crash tracking server
 *
 * The host names point at 127.0.0.1 through the JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts)
 * and the clients trust stubs/stub.p12 (-Djavax.net.ssl.trustStore=stubs/stub.p12,
 * password "changeit"), which is also this server's key store. It serves https on 127.0.0.1:443.
 *
 * Use: StubServer.start() once per JVM (later calls return the same instance; daemon threads),
 * StubServer.receivedReports() for the crash reports received, StubServer.requestLog() for the
 * requests seen. Run alone: java -cp <classes> stubs.StubServer (from /work/main).
 *
 * System properties: stubs.dir (folder holding stub.p12 and data/, default "stubs"), stubs.port
 * (default 443), stubs.tracklog (default target/track.log), stubs.now (pins "now", local CET
 * time such as 2024-03-05T12:00; read at each request). JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** The airport's local time; the app's DateTool formats rfcdate in CET too. */
    public static final ZoneId ZONE = ZoneId.of("CET");
    /** DateTool.rfcFormat: "EEE, dd MMM yyyy HH:mm:ss", Locale.US, CET. */
    public static final DateTimeFormatter RFC = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_@.-]+\\.(json|png)");
    private static final String[] PAGES = {"news", "parking", "coupons", "info", "waitingtime"};
    private static final int KEEP = 500;

    /** Status labels worked out at request time, by lang (1 German, 2 English, 3 Dutch). */
    private static final Map<String, Map<String, String>> LABELS = Map.of(
            "1", Map.of("ontime", "planmaessig", "delayed", "verspaetet", "boarding", "Boarding",
                    "departed", "gestartet", "approach", "im Anflug", "landed", "gelandet"),
            "2", Map.of("ontime", "on time", "delayed", "delayed", "boarding", "boarding",
                    "departed", "departed", "approach", "approaching", "landed", "landed"),
            "3", Map.of("ontime", "op tijd", "delayed", "vertraagd", "boarding", "boarding",
                    "departed", "vertrokken", "approach", "nadert", "landed", "geland"));
    private static final Map<String, String> COLORS = Map.of("ontime", "2e7d32", "delayed", "e65100",
            "boarding", "1565c0", "departed", "616161", "approach", "1565c0", "landed", "616161");

    private static StubServer instance;
    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private final Path dir;
    private final List<Row> flights = new ArrayList<>();
    /** country id -> names for lang 2, 1, 3 (index 0, 1, 2). */
    private final Map<String, String[]> countries = new LinkedHashMap<>();
    private final List<String[]> locations = new ArrayList<>();
    private final Properties props = new Properties();
    private final Path trackLog;
    private HttpsServer server;

    /** One line of flights.csv. */
    private static final class Row {
        int dayOffset;
        LocalTime time;
        String nr, mode, dest, destName, country, carrier, carrierName, plane, terminal, checkin, gate,
                terminalCheckin, terminalCheckinShort, terminalGate, terminalGateShort, status, expected,
                color, fontcolor, bookinglink, remark;
    }

    /** A row placed on its day, with what is worked out at request time. */
    private static final class Flight {
        final Row row;
        final ZonedDateTime scheduled;
        Flight(Row row, LocalDate today) {
            this.row = row;
            this.scheduled = LocalDateTime.of(today.plusDays(row.dayOffset), row.time).atZone(ZONE);
        }
        /** Scheduled time moved by the expected column: "+N" minutes or "HH:mm" that day. */
        ZonedDateTime effective() {
            String e = row.expected;
            if (e.startsWith("+")) {
                return scheduled.plusMinutes(Integer.parseInt(e.substring(1)));
            }
            if (!e.isEmpty()) {
                return LocalDateTime.of(scheduled.toLocalDate(), LocalTime.parse(e, HHMM)).atZone(ZONE);
            }
            return scheduled;
        }
        String expectedText() {
            return row.expected.isEmpty() ? "" : effective().format(HHMM);
        }
        boolean departure() {
            return "D".equals(row.mode);
        }
        /** Key into LABELS/COLORS for the time now; null when the data fixes the status. */
        String statusKey(ZonedDateTime now) {
            if (!row.status.isEmpty()) {
                return null;
            }
            ZonedDateTime eff = effective();
            boolean late = eff.isAfter(scheduled);
            if (departure()) {
                if (!now.isBefore(eff.plusMinutes(15))) return "departed";
                if (!now.isBefore(eff.minusMinutes(30))) return "boarding";
            } else {
                if (!now.isBefore(eff)) return "landed";
                if (!now.isBefore(eff.minusMinutes(30))) return "approach";
            }
            return late ? "delayed" : "ontime";
        }
    }

    private StubServer(Path dir) throws IOException {
        this.dir = dir;
        this.trackLog = Paths.get(System.getProperty("stubs.tracklog", "target/track.log"));
        Path data = dir.resolve("data");
        readFlights(data.resolve("flights.csv"));
        for (String[] f : readCsv(data.resolve("countries.csv"), 4)) {
            countries.put(f[0], new String[] {f[1], f[2], f[3]});
        }
        locations.addAll(readCsv(data.resolve("locations.csv"), 4));
        try (Reader r = Files.newBufferedReader(data.resolve("properties.txt"), StandardCharsets.ISO_8859_1)) {
            props.load(r);
        }
    }

    // ------------------------------------------------------------------ public API

    /**
     * Starts the server once per JVM and returns it; later calls return the same instance. Its
     * threads are daemon threads. Throws UncheckedIOException when the data cannot be read or the
     * port cannot be bound (for example when another process already serves it).
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                StubServer s = new StubServer(Paths.get(System.getProperty("stubs.dir", "stubs")));
                s.listen(Integer.getInteger("stubs.port", 443));
                instance = s;
            } catch (IOException e) {
                throw new UncheckedIOException("stub server could not start: " + e, e);
            }
        }
        return instance;
    }

    /** The port it listens on (443 unless stubs.port says otherwise). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The "error" fields received by track.php, oldest first (the last 500). */
    public static List<String> receivedReports() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** The last "error" field received, or null. */
    public static String lastReport() {
        synchronized (RECEIVED) {
            return RECEIVED.isEmpty() ? null : RECEIVED.get(RECEIVED.size() - 1);
        }
    }

    /** Requests seen, oldest first (the last 500), each "METHOD host path?query". */
    public static List<String> requestLog() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Forgets the received reports and the request log. */
    public static void clearReceived() {
        RECEIVED.clear();
        REQUESTS.clear();
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("stub server on https://127.0.0.1:" + s.port() + " (data " + s.dir.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ server

    private void listen(int port) throws IOException {
        SSLContext ssl;
        try (InputStream in = Files.newInputStream(dir.resolve("stub.p12"))) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + dir.resolve("stub.p12") + ": " + e, e);
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // The server's own dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String host = ex.getRequestHeaders().getFirst("Host");
            remember(REQUESTS, ex.getRequestMethod() + " " + host + " " + path + (query == null ? "" : "?" + query));
            Map<String, String> q = parseForm(query, StandardCharsets.UTF_8);
            if (path.equals("/flugplan/xml_iphone1_1.php")) {
                String mode = q.getOrDefault("mode", "");
                String lang = LABELS.containsKey(q.get("lang")) ? q.get("lang") : "2";
                String xml = "PROPERTIES".equalsIgnoreCase(mode) ? propertiesXml()
                        : "DESTINATIONS".equalsIgnoreCase(mode) ? destinationsXml(lang)
                        : flightsXml(q, lang);
                send(ex, 200, "text/xml; charset=ISO-8859-1", xml.getBytes(StandardCharsets.ISO_8859_1), true);
            } else if (path.equals("/track.php")) {
                track(ex);
            } else if (path.startsWith("/app/") && FILE_NAME.matcher(path.substring(5)).matches()
                    && Files.isRegularFile(dir.resolve("data").resolve(path.substring(5)))) {
                String name = path.substring(5);
                byte[] body = Files.readAllBytes(dir.resolve("data").resolve(name));
                boolean json = name.endsWith(".json");
                send(ex, 200, json ? "application/json; charset=UTF-8" : "image/png", body, json);
            } else if (page(path) != null) {
                send(ex, 200, "text/html; charset=UTF-8", pageHtml(page(path)).getBytes(StandardCharsets.UTF_8), true);
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8), false);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain; charset=UTF-8", ("Error: " + e + "\n").getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    /** Sends the body, gzipped when the client asked for it and the body is text. */
    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean mayZip) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (mayZip && accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(body);
            }
            body = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ schedule: flights

    private static ZonedDateTime now() {
        String fixed = System.getProperty("stubs.now");
        if (fixed != null && !fixed.isEmpty()) {
            return LocalDateTime.parse(fixed).atZone(ZONE);
        }
        return ZonedDateTime.now(ZONE);
    }

    private String flightsXml(Map<String, String> q, String lang) {
        ZonedDateTime now = now();
        LocalDate today = now.toLocalDate();
        LocalDate from = today;
        String date = q.getOrDefault("date", "").trim();
        if (date.matches("\\d{8}")) {
            from = LocalDate.parse(date, DAY);
        }
        int days = Math.min(Math.max(intParam(q, "searchdays", 1), 1), 366);
        LocalDate to = from.plusDays(days);
        String mode = q.getOrDefault("mode", "").trim().toUpperCase(Locale.ROOT);
        String direction = mode.equals("A") || mode.equals("D") ? mode : "";
        String number = squeeze(q.getOrDefault("flightnumber", ""));
        String country = q.getOrDefault("countrycode", "").trim();
        String destination = q.getOrDefault("destination", "").trim();

        List<Flight> found = new ArrayList<>();
        for (Row r : flights) {
            Flight f = new Flight(r, today);
            LocalDate day = f.scheduled.toLocalDate();
            if (day.isBefore(from) || !day.isBefore(to)) continue;
            if (!direction.isEmpty() && !direction.equals(r.mode)) continue;
            if (!number.isEmpty() && !squeeze(r.nr).contains(number)) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(r.country)) continue;
            if (!destination.isEmpty() && !matchesDestination(r, destination)) continue;
            found.add(f);
        }
        found.sort(Comparator.comparing((Flight f) -> f.scheduled).thenComparing(f -> f.row.nr));

        int perPage = Math.min(Math.max(intParam(q, "flightsperpage", 20), 1), 1000);
        int page = Math.max(intParam(q, "page", 1), 1);
        long start = (long) (page - 1) * perPage;
        boolean next = start + perPage < found.size();

        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<schedule>\n");
        x.append("<flights count=\"").append(found.size()).append("\" nextpage=\"").append(next)
                .append("\" direction=\"").append(direction).append("\">\n");
        for (long i = start; i < Math.min(found.size(), start + perPage); i++) {
            appendFlight(x, found.get((int) i), now, lang);
        }
        x.append("</flights>\n");
        x.append(element("waitingtime", waitingText(lang, now))).append("</schedule>\n");
        return x.toString();
    }

    private void appendFlight(StringBuilder x, Flight f, ZonedDateTime now, String lang) {
        Row r = f.row;
        String key = f.statusKey(now);
        String status = key == null ? r.status : LABELS.get(lang).get(key);
        String color = !r.color.isEmpty() ? r.color : COLORS.getOrDefault(key, "2e7d32");
        String fontcolor = !r.fontcolor.isEmpty() ? r.fontcolor : color;
        boolean cancelled = key == null && r.status.toLowerCase(Locale.ROOT).startsWith("cancel");
        String boarding = f.departure() && !cancelled ? f.effective().minusMinutes(30).format(HHMM) : "";
        x.append("<flight nr=\"").append(esc(r.nr)).append("\" flightmode=\"").append(r.mode).append("\">\n");
        x.append(element("flightnumber", r.nr));
        x.append(element("plane_type", r.plane));
        x.append(element("destination", r.dest));
        x.append(element("destination_expanded", r.destName));
        x.append(element("destination_countrycode", r.country));
        x.append(element("rfcdate", f.scheduled.format(RFC)));
        x.append(element("expected", f.expectedText()));
        x.append(element("operating_carrier", r.carrier));
        x.append(element("operating_carrier_name", r.carrierName));
        x.append(element("terminal", r.terminal));
        x.append(element("terminal_checkin", r.terminalCheckin));
        x.append(element("terminal_checkin_short", r.terminalCheckinShort));
        x.append(element("terminal_gate", r.terminalGate));
        x.append(element("terminal_gate_short", r.terminalGateShort));
        x.append(element("color", color));
        x.append(element("fontcolor", fontcolor));
        x.append(element("remark", r.remark));
        x.append(element("gate", r.gate));
        x.append(element("checkin", r.checkin));
        x.append(element("status", status));
        x.append(element("boarding", boarding));
        x.append(element("bookinglink", r.bookinglink));
        x.append("</flight>\n");
    }

    /** Destination id exactly, or free text in the code, city or country name (any language). */
    private boolean matchesDestination(Row r, String text) {
        if (text.equalsIgnoreCase(r.dest)) return true;
        String t = text.toLowerCase(Locale.ROOT);
        if (r.dest.toLowerCase(Locale.ROOT).contains(t) || r.destName.toLowerCase(Locale.ROOT).contains(t)) return true;
        for (String name : countries.getOrDefault(r.country, new String[0])) {
            if (name.toLowerCase(Locale.ROOT).contains(t)) return true;
        }
        return false;
    }

    /** Waiting time at the security check: base plus minutes per departure in the next hour. */
    private String waitingText(String lang, ZonedDateTime now) {
        int count = 0;
        for (Row r : flights) {
            Flight f = new Flight(r, now.toLocalDate());
            if (f.departure() && !f.scheduled.isBefore(now) && f.scheduled.isBefore(now.plusHours(1))) count++;
        }
        int minutes = Integer.parseInt(props.getProperty("waitingtime.base", "5").trim())
                + count * Integer.parseInt(props.getProperty("waitingtime.perdeparture", "3").trim());
        return props.getProperty("waitingtime.text." + lang, "{minutes} min").replace("{minutes}", Integer.toString(minutes));
    }

    // ------------------------------------------------------------------ schedule: other modes

    private String destinationsXml(String lang) {
        int li = "1".equals(lang) ? 1 : "3".equals(lang) ? 2 : 0;
        Map<String, int[]> counts = new HashMap<>();
        Map<String, Row> first = new HashMap<>();
        for (Row r : flights) {
            counts.computeIfAbsent(r.dest, k -> new int[2])[r.mode.equals("A") ? 0 : 1]++;
            first.putIfAbsent(r.dest, r);
        }
        TreeMap<String, String> countryByName = new TreeMap<>();
        for (Row r : first.values()) {
            String[] names = countries.get(r.country);
            countryByName.put((names == null ? r.country : names[li]) + "\u0000" + r.country, r.country);
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<airport>\n<countries>\n");
        for (Map.Entry<String, String> c : countryByName.entrySet()) {
            x.append("<country id=\"").append(esc(c.getValue())).append("\">")
                    .append(esc(c.getKey().substring(0, c.getKey().indexOf('\u0000')))).append("</country>\n");
        }
        x.append("</countries>\n<destinations>\n");
        List<Row> dests = new ArrayList<>(first.values());
        dests.sort(Comparator.comparing((Row r) -> r.destName).thenComparing(r -> r.dest));
        for (Row r : dests) {
            int[] n = counts.get(r.dest);
            x.append("<destination id=\"").append(esc(r.dest)).append("\" arr=\"").append(n[0])
                    .append("\" dep=\"").append(n[1]).append("\" country=\"").append(esc(r.country)).append("\">")
                    .append(esc(r.destName)).append("</destination>\n");
        }
        x.append("</destinations>\n</airport>\n");
        return x.toString();
    }

    private String propertiesXml() {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<properties>\n<geo>\n");
        for (String kind : new String[] {"terminal", "carpark"}) {
            x.append('<').append(kind).append("s>\n");
            for (String[] l : locations) {
                if (l[0].equals(kind)) {
                    x.append('<').append(kind).append('>').append(element("name", l[1]))
                            .append(element("lat", l[2])).append(element("lng", l[3]))
                            .append("</").append(kind).append(">\n");
                }
            }
            x.append("</").append(kind).append("s>\n");
        }
        x.append("</geo>\n<contact>\n");
        for (String k : new String[] {"name", "email", "tel", "fax"}) {
            x.append(element(k, props.getProperty("contact." + k, "")));
        }
        x.append("</contact>\n");
        for (String k : new String[] {"picofday", "terminalmap", "parkingmap"}) {
            x.append(element(k, props.getProperty(k, "")));
        }
        x.append("<ticker>\n");
        for (String k : new String[] {"news", "color", "background", "url"}) {
            x.append(element(k, props.getProperty("ticker." + k, "")));
        }
        x.append("</ticker>\n</properties>\n");
        return x.toString();
    }

    // ------------------------------------------------------------------ pages and tracking

    private static String page(String path) {
        for (String p : PAGES) {
            if (path.equals("/" + p) || path.startsWith("/" + p + "/")) return p;
        }
        return null;
    }

    private String pageHtml(String name) {
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        String text = name.equals("news") ? esc(props.getProperty("ticker.news", ""))
                : name.equals("waitingtime") ? waitingText("2", now())
                : "Page of the replacement server for tests.";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><div>" + text + "</div></body></html>\n";
    }

    private void track(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Allow", "POST");
            send(ex, 405, "text/plain; charset=UTF-8", "POST only\n".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        // The app's form entity encodes ISO-8859-1 and names no charset.
        Charset cs = StandardCharsets.ISO_8859_1;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
            try {
                cs = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim());
            } catch (RuntimeException ignored) {
                // keep ISO-8859-1
            }
        }
        Map<String, String> form = parseForm(new String(raw, StandardCharsets.ISO_8859_1), cs);
        String error = form.get("error");
        if (error == null) {
            send(ex, 400, "text/plain; charset=UTF-8", "missing field error\n".getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        remember(RECEIVED, error);
        try {
            Path parent = trackLog.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            String entry = "=== " + ZonedDateTime.now(ZONE).format(RFC) + " from " + ex.getRemoteAddress()
                    + "\n" + error + (error.endsWith("\n") ? "" : "\n");
            Files.write(trackLog, entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("stub server: cannot write " + trackLog + ": " + e);
        }
        send(ex, 200, "text/plain; charset=UTF-8", "OK\n".getBytes(StandardCharsets.UTF_8), false);
    }

    // ------------------------------------------------------------------ data files

    private void readFlights(Path file) throws IOException {
        int line = 0;
        for (String text : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            line++;
            if (text.isBlank() || text.startsWith("#")) continue;
            String[] f = text.split(";", -1);
            if (f.length != 22) {
                throw new IOException(file + ":" + line + ": 22 fields expected, found " + f.length);
            }
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            Row r = new Row();
            try {
                String[] when = f[0].split("\\s+");
                r.dayOffset = Integer.parseInt(when[0].replace("+", ""));
                r.time = LocalTime.parse(when[1].length() == 4 ? "0" + when[1] : when[1], HHMM);
                if (!f[17].isEmpty() && !f[17].matches("\\+\\d+")) LocalTime.parse(f[17], HHMM);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + line + ": bad time: " + e.getMessage(), e);
            }
            r.nr = f[1];
            r.mode = f[2].toUpperCase(Locale.ROOT);
            if (!r.mode.equals("A") && !r.mode.equals("D")) throw new IOException(file + ":" + line + ": mode must be A or D");
            r.dest = f[3]; r.destName = f[4]; r.country = f[5]; r.carrier = f[6]; r.carrierName = f[7];
            r.plane = f[8]; r.terminal = f[9]; r.checkin = f[10]; r.gate = f[11];
            r.terminalCheckin = f[12]; r.terminalCheckinShort = f[13]; r.terminalGate = f[14]; r.terminalGateShort = f[15];
            r.status = f[16]; r.expected = f[17]; r.color = f[18].replace("#", ""); r.fontcolor = f[19].replace("#", "");
            r.bookinglink = f[20]; r.remark = f[21];
            flights.add(r);
        }
    }

    private static List<String[]> readCsv(Path file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        int line = 0;
        for (String text : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
            line++;
            if (text.isBlank() || text.startsWith("#")) continue;
            String[] f = text.split(";", -1);
            if (f.length != fields) throw new IOException(file + ":" + line + ": " + fields + " fields expected");
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            rows.add(f);
        }
        return rows;
    }

    // ------------------------------------------------------------------ helpers

    private static Map<String, String> parseForm(String raw, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(decode(k, cs), decode(v, cs));
        }
        return m;
    }

    private static String decode(String s, Charset cs) {
        try {
            return URLDecoder.decode(s, cs);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int intParam(Map<String, String> q, String name, int dflt) {
        try {
            return Integer.parseInt(q.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Lower case without white space, for flight number matching. */
    private static String squeeze(String s) {
        return s.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">\n";
    }

    /** XML text and attribute escaping; anything outside printable ASCII as a character reference. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default:
                    if (c == '\n' || c == '\t' || (c >= 0x20 && c < 0x7f)) b.append((char) c);
                    else if (c >= 0xa0 && c != 0xfffe && c != 0xffff) b.append("&#").append(c).append(';');
                    // other control characters are not allowed in XML and are dropped
            }
        }
        return b.toString();
    }

    private static void remember(List<String> list, String s) {
        synchronized (list) {
            list.add(s);
            if (list.size() > KEEP) list.remove(0);
        }
    }
}
