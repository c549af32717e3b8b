// Stand-in for the sticker host behind Constant.mainUri, which can't be had here. It serves a
// folder of stickers, one sub-folder a category and its PNG files the stickers, read anew on each
// request. Alone: java stubs/server/StickerServer.java <port> <folder>
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StickerServer {

    private final File root;
    private final HttpServer server;

    public StickerServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sticker_app/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sticker_app/".length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sticker_app/stickers/";
        List<File> categories = list(root, true);
        if (path.equals("stickers_category/app_category_stickers.json")) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < categories.size(); i++) {
                File category = categories.get(i);
                List<File> stickers = list(category, false);
                String thumbnail = stickers.isEmpty() ? "" : base + category.getName() + "/" + stickers.get(0).getName();
                json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1)
                        .append(",\"name\":").append(quote(category.getName()))
                        .append(",\"uri\":").append(quote(thumbnail)).append('}');
            }
            send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("stickers/get_stickers/")) {
            int id;
            try {
                id = Integer.parseInt(path.substring("stickers/get_stickers/".length()));
            } catch (NumberFormatException e) {
                id = 0;
            }
            if (id < 1 || id > categories.size()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            File category = categories.get(id - 1);
            StringBuilder json = new StringBuilder("[");
            for (File sticker : list(category, false)) {
                String name = sticker.getName();
                json.append(json.length() == 1 ? "" : ",")
                        .append("{\"name\":").append(quote(name.substring(0, name.length() - ".png".length())))
                        .append(",\"uri\":").append(quote(base + category.getName() + "/" + name)).append('}');
            }
            send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(root, path.substring(path.indexOf('/') + 1));
            boolean served = path.startsWith("stickers/") && path.endsWith(".png") && file.isFile()
                    && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            send(exchange, served ? 200 : 404, "image/png", served ? Files.readAllBytes(file.toPath()) : new byte[0]);
        }
    }

    /**
     * The sub-folders, or the PNG files, of a folder, sorted by name.
     */
    private static List<File> list(File folder, boolean folders) {
        File[] files = folder.listFiles(f -> folders ? f.isDirectory() : f.isFile() && f.getName().endsWith(".png"));
        List<File> sorted = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        sorted.sort((a, b) -> a.getName().compareTo(b.getName()));
        return sorted;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StickerServer server = new StickerServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Sticker host stand-in on port " + server.getPort() + ", serving " + args[1]);
    }
}
