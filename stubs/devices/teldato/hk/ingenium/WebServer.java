/*
 * Stand-in for the two web servers the app names, which this machine cannot reach: the firmware
 * catalogue at BuildConfig.BASE_URL (/get-config, /get-firmware?name=) and the settings upload
 * address in ExportActivity. One HTTP server on 127.0.0.1; start() makes it the JVM's HTTP proxy, so
 * the app's HttpURLConnection requests for those hosts arrive here with their absolute URL while the
 * code's URLs stay as they are.
 *
 * The catalogue is read from the folder it is given at each request: an image named
 * <type>-<version>.<ext> (type STDW, DTW, CCT, RGBW, Remote or WallPanel; the newest file of a type
 * wins) is listed under its type with that filename and version, and served by name. An upload
 * (multipart, as ExportActivity sends it) is kept and its address, on the host it was sent to, is
 * answered as {"url": ...}; a GET of that address serves it back. Every request is printed with what
 * was done.
 */
package teldato.hk.ingenium;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
    private static final Pattern IMAGE = Pattern.compile("(STDW|DTW|CCT|RGBW|Remote|WallPanel)-(.+)\\.\\w+");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"/]+)\"");

    /** Seconds the app waits between catalogue checks; 0 makes it check on every foreground. */
    public int downloadInterval = 0;
    /** When true, an image's answer breaks off halfway, as when the network drops during a download. */
    public boolean cutImages = false;

    private final File firmwareDir;
    private final HttpServer server;
    private final Map<String, byte[]> uploads = new HashMap<>();

    private WebServer(File firmwareDir) throws IOException {
        this.firmwareDir = firmwareDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server whose catalogue is the image files in firmwareDir, and routes the JVM's HTTP through it. */
    public static WebServer start(File firmwareDir) throws IOException {
        WebServer web = new WebServer(firmwareDir);
        web.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.server.getAddress().getPort()));
        System.out.println("web server: on 127.0.0.1:" + web.server.getAddress().getPort() + ", firmware images from " + firmwareDir);
        return web;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        String done = "nothing here";
        if (path.endsWith("/get-config")) {
            body = catalogue().getBytes(StandardCharsets.UTF_8);
            done = "catalogue " + new String(body, StandardCharsets.UTF_8);
        } else if (path.endsWith("/get-firmware") && query != null && query.startsWith("name=")) {
            File image = new File(firmwareDir, query.substring(5));
            if (!query.contains("/") && image.isFile()) {
                body = Files.readAllBytes(image.toPath());
                done = "image " + image.getName() + ", " + body.length + " bytes";
            } else {
                done = "no image " + query.substring(5);
            }
        } else if (path.endsWith("/upload-file") && exchange.getRequestMethod().equals("POST")) {
            String address = keep(exchange);
            if (address != null) {
                body = ("{\"url\": \"" + address + "\"}").getBytes(StandardCharsets.UTF_8);
                done = "kept the upload at " + address;
            } else {
                done = "no file part in the upload";
            }
        } else if (uploads.containsKey(path)) {
            body = uploads.get(path);
            done = "upload " + path + ", " + body.length + " bytes";
        }
        System.out.println("web server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + (body != null ? 200 : 404) + ", " + done);
        if (cutImages && done.startsWith("image ")) {
            // Chunked, so the client sees the stream end before its last chunk; the exception drops the connection.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            System.out.println("web server: the connection drops after " + body.length / 2 + " bytes");
            throw new IOException("connection dropped");
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The catalogue JSON: the newest image of each type, and the time of the newest image. */
    private String catalogue() {
        Map<String, File> newest = new TreeMap<>();
        long updated = 0;
        File[] images = firmwareDir.listFiles();
        for (File image : images != null ? images : new File[0]) {
            Matcher m = IMAGE.matcher(image.getName());
            if (!m.matches()) {
                continue;
            }
            if (!newest.containsKey(m.group(1)) || newest.get(m.group(1)).lastModified() < image.lastModified()) {
                newest.put(m.group(1), image);
            }
            updated = Math.max(updated, image.lastModified());
        }
        StringBuilder firmwares = new StringBuilder();
        for (Map.Entry<String, File> entry : newest.entrySet()) {
            Matcher m = IMAGE.matcher(entry.getValue().getName());
            m.matches();
            firmwares.append(firmwares.length() > 0 ? ", " : "").append(String.format(
                    "\"%s\": {\"filename\": \"%s\", \"version\": \"%s\"}", entry.getKey(), m.group(0), m.group(2)));
        }
        return String.format("{\"firmwareLastUpdated\": \"%s\", \"downloadInterval\": %d, \"firmwares\": {%s}}",
                Instant.ofEpochMilli(updated), downloadInterval, firmwares);
    }

    /** Keeps the file part of a multipart upload; returns its address on the request's host, or null. */
    private String keep(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = type != null && type.contains("boundary=") ? "--" + type.substring(type.indexOf("boundary=") + 9) : null;
        int head = boundary != null ? text.indexOf(boundary) : -1;
        int start = head >= 0 ? text.indexOf("\r\n\r\n", head) : -1;
        int end = start >= 0 ? text.indexOf("\r\n" + boundary, start + 4) : -1;
        Matcher name = FILENAME.matcher(start >= 0 ? text.substring(head, start) : "");
        if (end < 0 || !name.find()) {
            return null;
        }
        String path = "/uploads/" + (uploads.size() + 1) + "/" + name.group(1);
        uploads.put(path, Arrays.copyOfRange(body, start + 4, end));
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
    }
}
