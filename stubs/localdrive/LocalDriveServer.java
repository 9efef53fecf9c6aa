package localdrive;

// Stand-in for the Google Drive v3 service: a loopback HTTP server (JDK com.sun.net.httpserver) that
// answers the REST calls the real google-api-services-drive client makes once it is built with
// Drive.Builder#setRootUrl(server.rootUrl()): files.list (q: name / mimeType / trashed with = or !=
// and '<id>' in parents, joined by "and"; anything else is a 400), files.create (metadata only, or
// with content by uploadType=resumable, which the client uses by default), files.get (metadata, or
// alt=media honouring Range) and files.update (PATCH, or POST + X-HTTP-Method-Override: PATCH as
// NetHttpTransport sends it). Files live in memory; any bearer token is accepted; gzipped request
// bodies are inflated; responses carry all metadata fields whatever "fields" asks.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class LocalDriveServer {
    private static final class Entry {
        String id, name, mimeType;
        final List<String> parents = new ArrayList<>();
        boolean trashed;
        byte[] content;
    }

    private static final class Upload {                                   // a resumable upload in progress
        JsonObject meta;
        String mediaType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;

    private LocalDriveServer(HttpServer server) { this.server = server; }

    public static LocalDriveServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        LocalDriveServer drive = new LocalDriveServer(http);
        http.createContext("/", drive::handle);
        http.start();
        return drive;
    }

    /** "http://127.0.0.1:<port>/", the form Drive.Builder#setRootUrl takes. */
    public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String override = header(ex, "X-HTTP-Method-Override");
            String method = override != null ? override.toUpperCase(Locale.ROOT) : ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(header(ex, "Content-Encoding"))) body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            synchronized (this) {
                route(ex, method, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (HttpError e) {
            sendError(ex, e.code, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws IOException, HttpError {
        // Returns every match in one response with no nextPageToken, whereas Drive pages results,
        // 100 per page unless pageSize says otherwise.
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            Predicate<Entry> filter = parseQuery(q.getOrDefault("q", ""));
            JsonArray list = new JsonArray();
            for (Entry e : files.values()) if (filter.test(e)) list.add(meta(e));
            JsonObject result = new JsonObject();
            result.addProperty("kind", "drive#fileList");
            result.add("files", list);
            sendJson(ex, 200, result);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            sendJson(ex, 200, meta(create(json(body), null, new byte[0])));
        } else if (path.startsWith("/drive/v3/files/")) {
            String id = path.substring("/drive/v3/files/".length());
            Entry e = files.get(id);
            if (e == null) throw new HttpError(404, "File not found: " + id + ".");
            if (method.equals("GET") && "media".equals(q.get("alt"))) {
                download(ex, e);
            } else if (method.equals("GET")) {
                sendJson(ex, 200, meta(e));
            } else if (method.equals("PATCH")) {
                JsonObject m = json(body);
                if (m.has("name")) e.name = m.get("name").getAsString();
                if (m.has("mimeType")) e.mimeType = m.get("mimeType").getAsString();
                if (m.has("trashed")) e.trashed = m.get("trashed").getAsBoolean();
                sendJson(ex, 200, meta(e));
            } else {
                // DELETE also ends here as a 405, while Drive deletes the file.
                throw new HttpError(405, "Method not allowed: " + method + " " + path);
            }
        } else if (path.equals("/upload/drive/v3/files")) {
            upload(ex, method, q, body);
        } else {
            throw new HttpError(404, "No such endpoint: " + method + " " + path);
        }
    }

    private void upload(HttpExchange ex, String method, Map<String, String> q, byte[] body) throws IOException, HttpError {
        String type = q.get("uploadType"), uploadId = q.get("upload_id");
        if (uploadId != null && method.equals("PUT")) {                  // resumable: one chunk, maybe the only one
            Upload up = uploads.get(uploadId);
            if (up == null) throw new HttpError(404, "Unknown upload_id " + uploadId);
            String range = header(ex, "Content-Range");                    // "bytes a-b/total", "bytes */total", ".../*"
            long total = body.length;
            if (range != null) {
                String[] parts = range.replaceFirst("(?i)^bytes\\s*", "").split("/");
                total = parts.length > 1 && !parts[1].equals("*") ? Long.parseLong(parts[1]) : -1;
                if (!parts[0].equals("*") && Long.parseLong(parts[0].substring(0, parts[0].indexOf('-'))) != up.data.size()) {
                    throw new HttpError(400, "Content-Range " + range + " does not start at " + up.data.size());
                }
            }
            up.data.write(body);
            if (total >= 0 && up.data.size() >= total) {
                uploads.remove(uploadId);
                sendJson(ex, 200, meta(create(up.meta, up.mediaType, up.data.toByteArray())));
            } else {                                                       // more chunks to come
                if (up.data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (up.data.size() - 1));
                ex.sendResponseHeaders(308, -1);
            }
        } else if ("resumable".equals(type) && method.equals("POST")) {  // resumable: initiation with the metadata
            Upload up = new Upload();
            up.meta = json(body);
            up.mediaType = header(ex, "X-Upload-Content-Type");
            String id = "up" + nextId++;
            uploads.put(id, up);
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            ex.sendResponseHeaders(200, -1);
        } else {
            // uploadType=media and uploadType=multipart, both accepted by Drive, are refused here
            // with a 400.
            throw new HttpError(400, "Unsupported upload: " + method + " uploadType=" + type);
        }
    }

    private Entry create(JsonObject m, String mediaType, byte[] content) {
        Entry e = new Entry();
        e.id = "ld" + nextId++;
        e.name = m.has("name") ? m.get("name").getAsString() : "Untitled";
        e.mimeType = m.has("mimeType") ? m.get("mimeType").getAsString() : mediaType != null ? mediaType : "application/octet-stream";
        if (m.has("parents")) for (JsonElement p : m.getAsJsonArray("parents")) e.parents.add(p.getAsString());
        // The alias "root" is stored and reported as the parent, whereas Drive reports the root
        // folder's real id.
        if (e.parents.isEmpty()) e.parents.add("root");
        e.trashed = m.has("trashed") && m.get("trashed").getAsBoolean();
        e.content = content;
        files.put(e.id, e);
        return e;
    }

    private static void download(HttpExchange ex, Entry e) throws IOException, HttpError {
        byte[] c = e.content;
        String range = header(ex, "Range");                                // the client asks "bytes=0-<chunk-1>"
        ex.getResponseHeaders().set("Content-Type", e.mimeType);
        if (range == null || c.length == 0) {
            ex.sendResponseHeaders(200, c.length == 0 ? -1 : c.length);
            ex.getResponseBody().write(c);
            return;
        }
        String[] ab = range.replaceFirst("(?i)^bytes=", "").split("-", -1);
        // A suffix range such as bytes=-500, which Drive serves as the last 500 bytes, leaves
        // ab[0] empty, so parsing throws and the request is answered with a 500.
        long from = Long.parseLong(ab[0].trim());
        long to = ab[1].isBlank() ? c.length - 1 : Math.min(Long.parseLong(ab[1].trim()), c.length - 1);
        if (from > to) throw new HttpError(416, "Range " + range + " not satisfiable for " + c.length + " bytes");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + c.length);
        ex.sendResponseHeaders(206, to - from + 1);
        ex.getResponseBody().write(c, (int) from, (int) (to - from + 1));
    }

    /** q: clauses joined by "and"; each is name|mimeType|trashed (=|!=) value, or '<id>' in parents. */
    private static Predicate<Entry> parseQuery(String q) throws HttpError {
        List<String> toks = new ArrayList<>();                             // a quoted string keeps a leading '
        for (int i = 0; i < q.length(); ) {
            char c = q.charAt(i);
            StringBuilder t = new StringBuilder();
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '\'') {
                for (t.append('\''), i++; ; ) {
                    if (i >= q.length()) throw new HttpError(400, "Invalid Value: unterminated string in q");
                    char d = q.charAt(i++);
                    if (d == '\\' && i < q.length()) t.append(q.charAt(i++));
                    else if (d == '\'') break;
                    else t.append(d);
                }
            } else if (c == '=') { t.append('='); i++; }
            else if (q.startsWith("!=", i)) { t.append("!="); i += 2; }
            else if (Character.isLetterOrDigit(c)) { while (i < q.length() && Character.isLetterOrDigit(q.charAt(i))) t.append(q.charAt(i++)); }
            else throw new HttpError(400, "Invalid Value: unexpected '" + c + "' in q");
            toks.add(t.toString());
        }
        Predicate<Entry> all = e -> true;
        List<String> clause = new ArrayList<>();
        for (int i = 0; i <= toks.size() && !toks.isEmpty(); i++) {
            if (i < toks.size() && !toks.get(i).equalsIgnoreCase("and")) { clause.add(toks.get(i)); continue; }
            all = all.and(clause(clause));
            clause = new ArrayList<>();
        }
        return all;
    }

    private static Predicate<Entry> clause(List<String> c) throws HttpError {
        if (c.size() == 3 && c.get(0).startsWith("'") && c.get(1).equalsIgnoreCase("in") && c.get(2).equals("parents")) {
            String parent = c.get(0).substring(1);
            return e -> e.parents.contains(parent);
        }
        if (c.size() == 3 && (c.get(1).equals("=") || c.get(1).equals("!="))) {
            String field = c.get(0), v = c.get(2);
            Predicate<Entry> p = null;
            if (field.equals("name") && v.startsWith("'")) p = e -> e.name.equals(v.substring(1));
            if (field.equals("mimeType") && v.startsWith("'")) p = e -> e.mimeType.equals(v.substring(1));
            if (field.equals("trashed") && (v.equals("true") || v.equals("false"))) p = e -> e.trashed == Boolean.parseBoolean(v);
            if (p != null) return c.get(1).equals("!=") ? p.negate() : p;
        }
        throw new HttpError(400, "Invalid Value: unsupported condition in q: " + String.join(" ", c));
    }

    private static JsonObject meta(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", e.id);
        o.addProperty("name", e.name);
        o.addProperty("mimeType", e.mimeType);
        JsonArray parents = new JsonArray();
        e.parents.forEach(parents::add);
        o.add("parents", parents);
        o.addProperty("trashed", e.trashed);
        // Every entry, folders included, reports a size, though Drive gives folders none.
        o.addProperty("size", String.valueOf(e.content.length));          // int64 travels as a string
        return o;
    }

    private static JsonObject json(byte[] body) throws HttpError {
        try {
            return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Request body is not a JSON object");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }

    private static String header(HttpExchange ex, String name) { return ex.getRequestHeaders().getFirst(name); }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        byte[] b = o.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** Google's error shape, which the client turns into a GoogleJsonResponseException. */
    private static void sendError(HttpExchange ex, int code, String message) throws IOException {
        JsonObject error = new JsonObject(), wrap = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        wrap.add("error", error);
        sendJson(ex, code, wrap);
    }
}
