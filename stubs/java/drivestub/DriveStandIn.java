// Plain stand-in for the Google Drive v3 REST API (Google's servers cannot be had here): a small HTTP server on
// 127.0.0.1 that keeps files in a folder (<id> holds the content, <id>.json the file resource, changes.log the change
// feed) and serves exactly the requests the app's Drive client sends: files.list (the query forms the app uses,
// orderBy, paging), files.create (folders, resumable uploads with gzip bodies and 308/Range), files.get with and without
// alt=media (Range), files.update (POST with X-HTTP-Method-Override: PATCH), files.delete, permissions.create/delete
// (id anyoneWithLink), changes.getStartPageToken and changes.list; errors have Google's JSON shape.
// Any bearer token is accepted (tokens come from the sign-in stand-in, GoogleAuthUtil).
// Start: java -cp <class path> drivestub.DriveStandIn <port> <folder>; the app's Drive root URL (GoogleDrive.getRootUrl)
// is then http://127.0.0.1:<port>/
package drivestub;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.StartPageToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String ANYONE = "anyoneWithLink";
    private static final Pattern HAS = Pattern.compile("appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*'(.*?)'\\s+and\\s+value\\s*=\\s*'(.*?)'\\s*\\}");
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)'\\s+in\\s+parents");
    private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(!=|<=|>=|=|<|>)\\s*(?:'(.*)'|(true|false))");

    private final HttpServer server;
    private final java.io.File folder;
    private final Map<String, File> files = new LinkedHashMap<>();
    private final List<String[]> changes = new ArrayList<>(); // {fileId, removed, time}
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private final Map<String, File> uploadBodies = new HashMap<>();

    public DriveStandIn(int port, java.io.File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        List<File> stored = new ArrayList<>();
        for (java.io.File f : folder.listFiles()) {
            if (f.getName().endsWith(".json")) stored.add(JSON.fromString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), File.class));
        }
        Collections.sort(stored, (a, b) -> Long.compare(a.getCreatedTime().getValue(), b.getCreatedTime().getValue()));
        for (File f : stored) files.put(f.getId(), f);
        java.io.File log = new java.io.File(folder, "changes.log");
        if (log.exists()) for (String line : Files.readAllLines(log.toPath())) changes.add(line.split(" "));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the Drive client, e.g. http://127.0.0.1:8089/ */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DriveStandIn drive = new DriveStandIn(Integer.parseInt(args[0]), new java.io.File(args[1]));
        System.out.println("Drive stand-in at " + drive.getRootUrl() + ", files in " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the header's shape is checked, so any bearer token passes, unlike Drive, which
            // rejects tokens it did not issue or that have expired.
            if (auth == null || !auth.startsWith("Bearer ")) {
                error(ex, 401, "required", "Request is missing required authentication credential.");
                return;
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String[] p = path.substring(1).split("/");
            synchronized (this) {
                if (path.equals("/drive/v3/files") && method.equals("GET")) list(ex, query);
                else if (path.equals("/drive/v3/files") && method.equals("POST")) create(ex, read(ex, File.class), null, null);
                else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) startUpload(ex);
                else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) chunk(ex, query.get("upload_id"));
                else if (p.length == 4 && path.startsWith("/drive/v3/files/") && method.equals("GET")) get(ex, p[3], "media".equals(query.get("alt")));
                else if (p.length == 4 && path.startsWith("/drive/v3/files/") && method.equals("PATCH")) update(ex, p[3]);
                else if (p.length == 4 && path.startsWith("/drive/v3/files/") && method.equals("DELETE")) delete(ex, p[3]);
                else if (p.length == 5 && p[4].equals("permissions") && method.equals("POST")) share(ex, p[3]);
                else if (p.length == 6 && p[4].equals("permissions") && method.equals("DELETE")) unshare(ex, p[3], p[5]);
                else if (path.equals("/drive/v3/changes/startPageToken") && method.equals("GET")) send(ex, 200, new StartPageToken().setStartPageToken("" + (changes.size() + 1)));
                else if (path.equals("/drive/v3/changes") && method.equals("GET")) changes(ex, query);
                else error(ex, 404, "notFound", "Not Found");
            }
        } catch (Exception e) {
            // Every exception, including unsupported query terms or sort keys and malformed
            // numbers, ends up here as a 400 "invalid"; Drive answers server-side faults with 5xx
            // codes instead.
            error(ex, 400, "invalid", "Invalid Value: " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        List<File> found = new ArrayList<>();
        for (File f : files.values()) if (matches(f, query.get("q"))) found.add(f);
        if (query.get("orderBy") != null) {
            Comparator<File> order = null;
            for (String key : query.get("orderBy").split(",")) {
                String[] k = key.trim().split("\\s+");
                // Only name, mimeType, trashed, modifiedTime and createdTime can be sorted on
                // here; any other orderBy key throws, while Drive accepts more keys.
                Comparator<File> c = Comparator.comparing(f -> field(f, k[0]));
                if (k.length > 1 && k[1].equals("desc")) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        // Page tokens are plain list offsets rather than Drive's opaque strings. For example, with
        // 250 matches and pageSize 100, the tokens are "100" and then "200", and the last page has
        // no nextPageToken. The offsets are only valid while the matching set stays unchanged
        // between requests.
        int from = query.get("pageToken") == null ? 0 : Integer.parseInt(query.get("pageToken"));
        int size = query.get("pageSize") == null ? 100 : Integer.parseInt(query.get("pageSize"));
        int to = Math.min(found.size(), from + size);
        FileList result = new FileList().setFiles(new ArrayList<>(found.subList(from, to)));
        if (to < found.size()) result.setNextPageToken("" + to);
        send(ex, 200, result);
    }

    /** The query is terms joined by "and"; each term is one of the forms the app sends. */
    private boolean matches(File f, String q) {
        if (q == null) return true;
        for (String term : split(q)) {
            Matcher m;
            if ((m = HAS.matcher(term)).matches()) {
                if (f.getAppProperties() == null || !m.group(2).equals(f.getAppProperties().get(m.group(1)))) return false;
            } else if ((m = IN_PARENTS.matcher(term)).matches()) {
                if (f.getParents() == null || !f.getParents().contains(m.group(1))) return false;
            } else if ((m = COMPARE.matcher(term)).matches()) {
                String value = m.group(3) != null ? m.group(3) : m.group(4);
                int c = m.group(1).endsWith("Time") ? field(f, m.group(1)).compareTo(String.format("%020d", DateTime.parseRfc3339(value).getValue()))
                        : field(f, m.group(1)).compareTo(value);
                String op = m.group(2);
                if (!(op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0)) return false;
            } else {
                // Only "and"-joined terms of the three forms above are understood; "or", "not",
                // "contains" and other Drive query syntax end in a 400 here.
                throw new IllegalArgumentException(q);
            }
        }
        return true;
    }

    /** Splits on "and" outside quotes and braces. */
    private static List<String> split(String q) {
        List<String> terms = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '{') depth++;
            else if (!quoted && c == '}') depth--;
            else if (!quoted && depth == 0 && q.startsWith(" and ", i)) {
                terms.add(q.substring(start, i).trim());
                start = i + 5;
            }
        }
        terms.add(q.substring(start).trim());
        return terms;
    }

    /** A field as a comparable string (times as zero-padded milliseconds). */
    private static String field(File f, String name) {
        switch (name) {
            case "name": return f.getName();
            case "mimeType": return f.getMimeType();
            case "trashed": return "" + f.getTrashed();
            case "modifiedTime": return String.format("%020d", f.getModifiedTime().getValue());
            case "createdTime": return String.format("%020d", f.getCreatedTime().getValue());
            default: throw new IllegalArgumentException(name);
        }
    }

    private void create(HttpExchange ex, File body, String mimeType, byte[] content) throws IOException {
        File f = new File().setId(UUID.randomUUID().toString().replace("-", "")).setKind("drive#file")
                .setName(body.getName() == null ? "Untitled" : body.getName()).setDescription(body.getDescription())
                .setMimeType(body.getMimeType() != null ? body.getMimeType() : mimeType != null ? mimeType : "application/octet-stream")
                .setAppProperties(body.getAppProperties()).setParents(body.getParents()).setTrashed(false)
                .setPermissions(new ArrayList<Permission>());
        DateTime now = new DateTime(System.currentTimeMillis());
        f.setCreatedTime(now).setModifiedTime(now);
        if (content != null) {
            f.setSize((long) content.length);
            Files.write(new java.io.File(folder, f.getId()).toPath(), content);
        }
        save(f);
        send(ex, 200, f);
    }

    private void startUpload(HttpExchange ex) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        uploadBodies.put(id, read(ex, File.class).setMimeType(ex.getRequestHeaders().getFirst("X-Upload-Content-Type")));
        uploads.put(id, new ByteArrayOutputStream());
        ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
        ex.sendResponseHeaders(200, -1);
    }

    /** One PUT of a resumable upload; Content-Range "bytes a-b/total", "bytes a-b/*" or "bytes *&#47;total". */
    private void chunk(HttpExchange ex, String id) throws IOException {
        ByteArrayOutputStream received = uploads.get(id);
        byte[] data = body(ex);
        Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher("" + ex.getRequestHeaders().getFirst("Content-Range"));
        if (!m.matches()) throw new IllegalArgumentException("Content-Range");
        if (m.group(1) != null && Long.parseLong(m.group(1)) == received.size()) received.write(data);
        if (!m.group(3).equals("*") && received.size() == Long.parseLong(m.group(3))) {
            uploads.remove(id);
            File body = uploadBodies.remove(id);
            create(ex, body, body.getMimeType(), received.toByteArray());
            return;
        }
        if (received.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
        ex.sendResponseHeaders(308, -1);
    }

    private void get(HttpExchange ex, String id, boolean media) throws IOException {
        File f = file(ex, id);
        if (f == null) return;
        if (!media) {
            send(ex, 200, f);
            return;
        }
        byte[] content = Files.readAllBytes(new java.io.File(folder, id).toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher("" + range);
        if (range == null || content.length == 0 || !m.matches()) {
            ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            ex.getResponseBody().write(content);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? content.length - 1 : Math.min(content.length - 1, Integer.parseInt(m.group(2)));
        if (from >= content.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            error(ex, 416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        ex.sendResponseHeaders(206, to - from + 1);
        ex.getResponseBody().write(content, from, to - from + 1);
    }

    private void update(HttpExchange ex, String id) throws IOException {
        File f = file(ex, id);
        if (f == null) return;
        File body = read(ex, File.class);
        if (body.getName() != null) f.setName(body.getName());
        if (body.getDescription() != null) f.setDescription(body.getDescription());
        if (body.getAppProperties() != null) {
            Map<String, String> props = f.getAppProperties() == null ? new HashMap<String, String>() : new HashMap<>(f.getAppProperties());
            // A null value in the request is stored as a key with a null value, whereas Drive
            // deletes an appProperties key whose value is set to null.
            props.putAll(body.getAppProperties());
            f.setAppProperties(props);
        }
        f.setModifiedTime(new DateTime(System.currentTimeMillis()));
        save(f);
        send(ex, 200, f);
    }

    private void delete(HttpExchange ex, String id) throws IOException {
        if (file(ex, id) == null) return;
        remove(id);
        ex.sendResponseHeaders(204, -1);
    }

    /** Deletes a file and, as Drive does for a folder, everything in it. */
    private void remove(String id) throws IOException {
        files.remove(id);
        new java.io.File(folder, id).delete();
        new java.io.File(folder, id + ".json").delete();
        change(id, true);
        for (File child : new ArrayList<>(files.values())) {
            if (child.getParents() != null && child.getParents().contains(id)) remove(child.getId());
        }
    }

    private void share(HttpExchange ex, String id) throws IOException {
        File f = file(ex, id);
        if (f == null) return;
        Permission body = read(ex, Permission.class);
        Permission p = new Permission().setKind("drive#permission").setType(body.getType()).setRole(body.getRole())
                .setId(body.getType().equals("anyone") ? ANYONE : body.getEmailAddress());
        f.getPermissions().removeIf(q -> q.getId().equals(p.getId()));
        f.getPermissions().add(p);
        save(f);
        send(ex, 200, p);
    }

    private void unshare(HttpExchange ex, String id, String permissionId) throws IOException {
        File f = file(ex, id);
        if (f == null) return;
        if (!f.getPermissions().removeIf(q -> q.getId().equals(permissionId))) {
            error(ex, 404, "notFound", "Permission not found: " + permissionId + ".");
            return;
        }
        save(f);
        ex.sendResponseHeaders(204, -1);
    }

    /** Changes from the page token on, the latest one per file, with removed on every change. */
    private void changes(HttpExchange ex, Map<String, String> query) throws IOException {
        // Change tokens are 1-based positions in the change log, not Drive's opaque tokens. With 7
        // logged changes, getStartPageToken gives "8". A later list from "8" then starts at index
        // 7 and returns only newer entries. A missing pageToken throws and ends in a 400.
        int from = Integer.parseInt(query.get("pageToken")) - 1;
        int size = query.get("pageSize") == null ? 100 : Integer.parseInt(query.get("pageSize"));
        int to = Math.min(changes.size(), Math.max(from, 0) + size);
        Map<String, Change> latest = new LinkedHashMap<>();
        for (int i = Math.max(from, 0); i < to; i++) {
            String[] c = changes.get(i);
            File f = files.get(c[0]);
            latest.remove(c[0]);
            latest.put(c[0], new Change().setKind("drive#change").setChangeType("file").setFileId(c[0])
                    .setRemoved(f == null).setFile(f).setTime(new DateTime(Long.parseLong(c[2]))));
        }
        ChangeList result = new ChangeList().setChanges(new ArrayList<>(latest.values()));
        if (to < changes.size()) result.setNextPageToken("" + (to + 1));
        else result.setNewStartPageToken("" + (changes.size() + 1));
        send(ex, 200, result);
    }

    private File file(HttpExchange ex, String id) throws IOException {
        File f = files.get(id);
        if (f == null) error(ex, 404, "notFound", "File not found: " + id + ".");
        return f;
    }

    private void save(File f) throws IOException {
        files.put(f.getId(), f);
        Files.write(new java.io.File(folder, f.getId() + ".json").toPath(), JSON.toString(f).getBytes(StandardCharsets.UTF_8));
        change(f.getId(), false);
    }

    private void change(String id, boolean removed) throws IOException {
        String[] c = {id, "" + removed, "" + System.currentTimeMillis()};
        changes.add(c);
        Files.write(new java.io.File(folder, "changes.log").toPath(), (String.join(" ", c) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        byte[] data = body(ex);
        return data.length == 0 ? JSON.fromString("{}", type) : JSON.fromString(new String(data, StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] data = JSON.toString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        GenericJson item = new GenericJson();
        item.put("domain", "global");
        item.put("reason", reason);
        item.put("message", message);
        GenericJson error = new GenericJson();
        error.put("errors", Arrays.asList(item));
        error.put("code", code);
        error.put("message", message);
        GenericJson body = new GenericJson();
        body.put("error", error);
        send(ex, code, body);
    }
}
