// Stand-in for the clinic server (and its licence/configuration service), not the real server:
// an HTTP server on 127.0.0.1 with a free port that serves every ApiInterface call from what it
// is sent and from its data file clinic.json (the doctors and facilities of one clinic).
package com.dorlaro.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}, point the app at {@link #baseUrl()} (system property
 * com.dorlaro.Api.BASE_URL_PROPERTY), read back what it stored, {@link #stop()} when done.
 * Every call but health needs an Authorization header, else 401. The licence request is always
 * refused (403).
 */
public class ClinicServer {

    /** One uploaded file with the text parts sent along with it. */
    public static class Upload {
        public final String id, fileName, documentType, entityType;
        public final byte[] content;

        Upload(String id, Map<String, Part> parts) {
            Part file = parts.get("file");
            this.id = id;
            this.fileName = file.fileName;
            this.content = file.content;
            this.documentType = parts.containsKey("documentType") ? parts.get("documentType").text() : null;
            this.entityType = parts.containsKey("entityType") ? parts.get("entityType").text() : null;
        }
    }

    private static final Pattern SYNC = Pattern.compile("/api/clinics/([^/]+)/facilities/([^/]+)/doctors/([^/]+)/padEmrCreation/?");
    private static final Pattern LIST = Pattern.compile("/api/clinics/([^/]+)/(doctors|facilities)");
    private static final Pattern LICENCE = Pattern.compile("/config/api/configurations/([^/]+)/keys/([^/]+)");

    private final HttpServer server;
    private final JsonObject clinicData;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, List<JsonObject>> synced = new HashMap<>();
    private final List<String> padKeys = new CopyOnWriteArrayList<>();
    private final AtomicInteger failingUploads = new AtomicInteger();
    private final AtomicInteger failingStatus = new AtomicInteger(500);
    private final AtomicInteger licenceRequests = new AtomicInteger();
    private volatile long licencePause;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private ClinicServer() throws IOException {
        try (InputStream in = ClinicServer.class.getResourceAsStream("clinic.json")) {
            clinicData = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 with a free port. */
    public static ClinicServer start() throws IOException {
        ClinicServer clinicServer = new ClinicServer();
        clinicServer.server.start();
        return clinicServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL with its trailing slash, as Retrofit needs it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The clinic key of the data file. */
    public String clinic() {
        return clinicData.get("clinic").getAsString();
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** PadData bodies kept under one clinic, facility and doctor, in the order received. */
    public synchronized List<JsonObject> synced(String clinic, String facility, String doctor) {
        List<JsonObject> list = synced.get(clinic + "/" + facility + "/" + doctor);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<String> padKeys() {
        return new ArrayList<>(padKeys);
    }

    public int licenceRequests() {
        return licenceRequests.get();
    }

    /** The licence service answers each request after this pause, as a slow remote service would. */
    public void pauseLicenceAnswers(long millis) {
        licencePause = millis;
    }

    /** The next count uploads (files and padEmrCreation) answer 500 and keep nothing. */
    public void failNextUploads(int count) {
        failNextUploads(count, 500);
    }

    /** The next count uploads answer the given status and keep nothing. */
    public void failNextUploads(int count, int status) {
        failingStatus.set(status);
        failingUploads.set(count);
    }

    private boolean refused(HttpExchange exchange) throws IOException {
        if (failingUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            send(exchange, failingStatus.get(), "application/json", "{\"error\":\"upload failed\"}");
            return true;
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/api/health")) {
                send(exchange, 200, "text/plain", "UP");
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            if (token == null || token.trim().isEmpty()) {
                send(exchange, 401, "application/json", "{\"error\":\"no authorization token\"}");
                return;
            }
            Matcher m;
            if (method.equals("POST") && path.equals("/api/uploadFile")) {
                upload(exchange, body);
            } else if (method.equals("POST") && (m = SYNC.matcher(path)).matches()) {
                if (refused(exchange)) {
                    return;
                }
                JsonObject padData = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (this) {
                    synced.computeIfAbsent(m.group(1) + "/" + m.group(2) + "/" + m.group(3), k -> new ArrayList<>()).add(padData);
                }
                send(exchange, 200, "application/json", "");
            } else if (method.equals("GET") && (m = LIST.matcher(path)).matches()) {
                page(exchange, m.group(1), m.group(2));
            } else if (method.equals("POST") && path.equals("/api/ePadKey")) {
                JsonObject registration = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!registration.has("padKey")) {
                    send(exchange, 400, "application/json", "{\"error\":\"padKey missing\"}");
                    return;
                }
                padKeys.add(registration.get("padKey").getAsString());
                send(exchange, 200, "application/json", registration.toString());
            } else if (method.equals("GET") && LICENCE.matcher(path).matches()) {
                licenceRequests.incrementAndGet();
                Thread.sleep(licencePause);
                send(exchange, 403, "text/plain", "licence refused");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        if (refused(exchange)) {
            return;
        }
        Map<String, Part> parts = Part.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (!parts.containsKey("file")) {
            send(exchange, 400, "application/json", "{\"error\":\"file part missing\"}");
            return;
        }
        Upload upload = new Upload(String.valueOf(uploads.size() + 1), parts);
        uploads.add(upload);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", upload.id);
        answer.addProperty("fileName", upload.fileName);
        answer.addProperty("documentType", upload.documentType);
        answer.addProperty("entityType", upload.entityType);
        send(exchange, 200, "application/json", answer.toString());
    }

    /** Pages of the data file's list: pageNumber counts from 0; past the end is an empty page. */
    private void page(HttpExchange exchange, String clinic, String what) throws IOException {
        if (!clinic.equals(clinic())) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown clinic\"}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI());
        int pageNumber = Integer.parseInt(query.get("pageNumber"));
        int pageSize = Integer.parseInt(query.get("pageSize"));
        JsonArray all = clinicData.getAsJsonArray(what);
        JsonArray page = new JsonArray();
        for (int i = pageNumber * pageSize; i >= 0 && i < all.size() && i < (pageNumber + 1) * pageSize; i++) {
            page.add(all.get(i));
        }
        send(exchange, 200, "application/json", page.toString());
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name, fileName;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }

        /** Splits the body on its boundary; ISO-8859-1 maps every byte to one char and back. */
        static Map<String, Part> parse(String contentType, byte[] body) {
            Map<String, Part> parts = new HashMap<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            if (!b.find()) {
                return parts;
            }
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split("--" + Pattern.quote(b.group(1)))) {
                int headerEnd = chunk.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                Part part = new Part();
                for (String header : chunk.substring(0, headerEnd).trim().split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-disposition:")) {
                        part.name = attribute(header, "name");
                        part.fileName = attribute(header, "filename");
                    }
                }
                String content = chunk.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                part.content = content.getBytes(StandardCharsets.ISO_8859_1);
                if (part.name != null) {
                    parts.put(part.name, part);
                }
            }
            return parts;
        }

        private static String attribute(String header, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
            return m.find() ? m.group(1) : null;
        }
    }
}
