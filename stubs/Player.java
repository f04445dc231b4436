/*
 * A plain stand-in for the karaoke player program on the PC, which is not rebuilt here. It answers
 * the remote's HTTP requests on 127.0.0.1:14617 from state that it keeps and from the songs folder
 * given on its command line; codes that only a real player could carry out (seek, channel, sound
 * effects, close, shut down) are printed.
 *
 * Start: java stubs/Player.java <songs folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class Player {
    static final int PAGE_SIZE = 20;
    static final String NEXT_PAGE = "→ SELANJUTNYA →", PREVIOUS_PAGE = "← SEBELUMNYA ←";

    static Path songs;
    static boolean playing, repeat, random;
    static int volume = 30, pitch = 0, speed = 100;
    static List<String> playlist = new ArrayList<>();
    static Map<String, List<String>> savedPlaylists = new HashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        songs = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 14617), 0);
        server.createContext("/", Player::answer);
        server.start();
        System.out.println("player stand-in on 127.0.0.1:14617, songs in " + songs);
    }

    static void answer(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        query = query == null ? "" : query;
        System.out.println(page + "?" + query);
        byte[] reply;
        if (page.equals("/streaming.htm")) {
            reply = picture();
        } else {
            reply = text(page, query).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static String text(String page, String query) throws IOException {
        switch (page) {
            case "/daftar_lagu.htm":
                return songList(query.substring("filterna=".length()).split(";", -1));
            case "/laksanakan.htm":
                command(Integer.parseInt(value(query, "kode=")));
                return state();
            case "/laksanakan_ping.htm":
                if (query.startsWith("kode=")) {
                    command(Integer.parseInt(value(query, "kode=")));
                } else {
                    playlist = new ArrayList<>(savedPlaylists.getOrDefault(value(query, "pathna="),
                            Collections.emptyList()));
                }
                return poll();
            case "/langsung_play.htm":
            case "/play_vid.htm":
                play(value(query, "pathna="));
                return poll();
            case "/play_list.htm":
                if (query.startsWith("SavePL=")) {
                    savedPlaylists.put(value(query, "SavePL="), new ArrayList<>(playlist));
                } else {
                    playlist.add(value(query, ""));
                }
                return poll();
            case "/pl.htm":
                return String.join("<br>", savedPlaylists.keySet());
            case "/new_ping.htm":
                return poll();
            default:
                return "";
        }
    }

    /** The decoded text after the name in a query that holds one value. */
    static String value(String query, String name) throws IOException {
        return URLDecoder.decode(query.substring(name.length()), "UTF-8");
    }

    /** filter: page index, search text, 0 to search titles or 1 folder names, and "ALL". */
    static String songList(String[] filter) throws IOException {
        int index = Integer.parseInt(filter[0]);
        String search = value(filter[1], "").toLowerCase();
        boolean byFolder = filter[2].equals("1");
        List<Path> found;
        try (Stream<Path> files = Files.walk(songs)) {
            found = files.filter(Files::isRegularFile).sorted().filter(file -> {
                Path named = byFolder ? file.getParent().getFileName() : file;
                return title(named.toString()).toLowerCase().contains(search);
            }).collect(Collectors.toList());
        }
        List<String> titles = new ArrayList<>(), paths = new ArrayList<>();
        if (index > 0) {
            titles.add(PREVIOUS_PAGE);
            paths.add("-");
        }
        for (Path file : found.subList(Math.min(index * PAGE_SIZE, found.size()),
                Math.min((index + 1) * PAGE_SIZE, found.size()))) {
            titles.add(title(file.toString()));
            paths.add(file.toString());
        }
        if ((index + 1) * PAGE_SIZE < found.size()) {
            titles.add(NEXT_PAGE);
            paths.add("-");
        }
        return String.join("<td>", titles) + "<br>" + String.join("<td>", paths);
    }

    /** A file's name without folder and extension. */
    static String title(String path) {
        String name = Paths.get(path).getFileName().toString();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    static void play(String path) {
        playing = true;
        System.out.println("playing " + path);
    }

    static void command(int code) {
        if (code >= 0 && code <= 100) {
            volume = code;
        } else if (code == 101 || code == 103) {
            speed = Math.max(50, Math.min(200, speed + code - 102));
        } else if (code == 102) {
            speed = 100;
        } else if (code == 104 || code == 106) {
            pitch = Math.max(-6, Math.min(6, pitch + code - 105));
        } else if (code == 105) {
            pitch = 0;
        } else if (code == 112) {
            playing = !playing;
        } else if (code == 113) {
            if (playlist.isEmpty()) {
                playing = false;
            } else {
                play(playlist.remove(0));
            }
        } else if (code == 114) {
            playlist.clear();
        } else if (code == 115) {
            repeat = !repeat;
        } else if (code == 121 || code == 122) {
            random = code == 121;
        } else if (code >= 100000 && code < 500000) {
            editPlaylist(code / 100000, code % 100000);
        } else {
            System.out.println("code " + code + " for the real player (seek, channel, effect, close or shut down)");
        }
    }

    /** 1 removes the row, 2 moves it up, 3 down, 4 to the top. */
    static void editPlaylist(int edit, int row) {
        if (row >= playlist.size()) {
            return;
        }
        if (edit == 1) {
            playlist.remove(row);
        } else if (edit == 2 && row > 0) {
            Collections.swap(playlist, row, row - 1);
        } else if (edit == 3 && row < playlist.size() - 1) {
            Collections.swap(playlist, row, row + 1);
        } else if (edit == 4) {
            playlist.add(0, playlist.remove(row));
        }
    }

    static String state() {
        return (playing ? 1 : 0) + ";" + volume + ";" + pitch + ";" + speed + ";" + (repeat ? 1 : 0) + ";"
                + (random ? 1 : 0);
    }

    static String poll() {
        List<String> titles = playlist.stream().map(Player::title).collect(Collectors.toList());
        return state() + "<table>" + String.join("<td>", titles) + "<br>" + String.join("<td>", playlist);
    }

    /** Green while playing, orange when paused, with a white bar as wide as the volume. */
    static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(playing ? new Color(0x2e7d32) : new Color(0xef6c00));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect(5, 75, volume * 150 / 100, 10);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
