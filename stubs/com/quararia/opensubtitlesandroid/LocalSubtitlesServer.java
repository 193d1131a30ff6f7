// Stand-in for the subtitle site that the opensubtitles-android client talks to (not reachable here): a small
// HTTP server on this machine that serves searches and gzip downloads from a folder of subtitle files.
// Start: java -cp <classes>:<gson.jar> com.quararia.opensubtitlesandroid.LocalSubtitlesServer FOLDER PORT
// (port 0 picks a free one); it prints the base address to put in -Dopensubtitles.baseUrl=...
package com.quararia.opensubtitlesandroid;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class LocalSubtitlesServer {
    private final File folder;
    private final HttpServer server;

    /** Listens on the loopback interface; GET /search/query-WORDS and GET /download/NAME.gz. */
    public LocalSubtitlesServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search/", this::search);
        server.createContext("/download/", this::download);
    }

    public LocalSubtitlesServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the client's base address setting takes. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    private static List<String> words(String text) {
        List<String> list = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) list.add(w);
        return list;
    }

    /** Every file of the folder whose name holds all the query's words, as a JSON list. */
    private void search(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = URLDecoder.decode(path.substring(path.indexOf("query-") + 6), "UTF-8");
        List<String> wanted = words(query);
        String host = exchange.getRequestHeaders().getFirst("Host");
        List<Map<String, String>> items = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null && !wanted.isEmpty()) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && words(file.getName()).containsAll(wanted)) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("subFileName", file.getName());
                    item.put("zipDownloadLink", "http://" + host + "/download/"
                            + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20") + ".gz");
                    items.add(item);
                }
            }
        }
        send(exchange, 200, "application/json", new Gson().toJson(items).getBytes(StandardCharsets.UTF_8));
    }

    /** The named file, gzip-compressed; 404 for a name outside the folder or missing. */
    private void download(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/download/".length()), "UTF-8");
        if (name.endsWith(".gz")) name = name.substring(0, name.length() - 3);
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("\\") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Files.readAllBytes(file.toPath()));
        }
        send(exchange, 200, "application/gzip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: LocalSubtitlesServer FOLDER PORT");
            System.exit(2);
        }
        LocalSubtitlesServer server = new LocalSubtitlesServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("Serving subtitles from " + args[0] + " at " + server.getBaseUrl());
    }
}
