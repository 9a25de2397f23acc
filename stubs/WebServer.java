/*
 * Stand-in for the web server that feeds the MaSVi applet; not the real server. It listens on
 * 127.0.0.1 and serves the two tree files, gzipped on request from the plain-text files kept
 * beside it in stubs/, and answers the CGI scripts map.cgi, category.cgi and id.cgi, computed
 * from those trees and from stubs/occurrences.txt (one "flavonoid ID<TAB>species" line each).
 *
 * Run from the project root: java stubs/WebServer.java PORT
 *
 * MaSVi sends query values unencoded (spaces, '|', '[', '(' and '?'), so the request line is split
 * at its first and at its last space into method, target and version.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPOutputStream;

public class WebServer {
    private static final String TREE_PATH = "data/tree/";

    private final ServerSocket serverSocket;
    private final Path dataDir;

    public WebServer(int port, Path dataDir) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.dataDir = dataDir;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a daemon thread, one thread per connection. */
    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> handle(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void handle(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            String header;
            do {
                header = readLine(in);
            } while (header != null && !header.isEmpty());
            if (requestLine == null) return;

            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            byte[] body = null;
            String contentType = "text/plain; charset=UTF-8";
            if (first > 0 && last > first && requestLine.substring(0, first).equals("GET")) {
                String target = requestLine.substring(first + 1, last);
                int q = target.indexOf('?');
                String path = q < 0 ? target : target.substring(0, q);
                String query = q < 0 ? "" : target.substring(q + 1);
                int slash = path.lastIndexOf('/');
                String name = path.substring(slash + 1);
                if (path.endsWith(TREE_PATH + name) && name.endsWith(".gz")) {
                    body = tree(name.substring(0, name.length() - 3));
                    contentType = "application/gzip";
                } else {
                    String answer = cgi(name, query);
                    if (answer != null) body = answer.getBytes(StandardCharsets.UTF_8);
                }
            }

            OutputStream out = socket.getOutputStream();
            String status = body == null ? "404 Not Found" : "200 OK";
            if (body == null) body = (status + "\n").getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType
                       + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                      .getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The gzip of a tree file kept in the data folder, or null when there is none. */
    private byte[] tree(String fileName) throws IOException {
        if (!fileName.equals("plantae.txt") && !fileName.equals("flavonoids.txt")) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(Files.readAllBytes(dataDir.resolve(fileName)));
        }
        return bytes.toByteArray();
    }

    /** The answer of a CGI script, or null for an unknown one. */
    private String cgi(String script, String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Set<String> answer = new TreeSet<>();
        if (script.equals("map.cgi") && "s2n".equals(params.get("target"))) {
            answer = compoundsOf(Set.of(params.getOrDefault("word", "")));
        } else if (script.equals("map.cgi") && "n2s".equals(params.get("target"))) {
            for (String[] o : occurrences()) {
                if (o[0].equals(params.get("word"))) answer.add(o[1]);
            }
        } else if (script.equals("category.cgi")) {
            answer = compoundsOf(Set.of(params.getOrDefault("word", "").split("_")));
        } else if (script.equals("id.cgi")) {
            answer = matchingIDs(params.getOrDefault("id", ""));
            if ("0".equals(params.get("flag"))) return answer.size() + "\n";
        } else {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String line : answer) text.append(line).append('\n');
        return text.toString();
    }

    /** Flavonoid IDs found in any species at or below one of the given species-tree nodes. */
    private Set<String> compoundsOf(Set<String> taxa) throws IOException {
        Map<String, List<String>> lineage = new HashMap<>();
        for (List<String> path : paths("plantae.txt")) {
            lineage.put(path.get(path.size() - 1), path);
        }
        Set<String> ids = new TreeSet<>();
        for (String[] o : occurrences()) {
            List<String> path = lineage.get(o[1].toUpperCase());
            if (path != null && !Collections.disjoint(path, taxa)) ids.add(o[0]);
        }
        return ids;
    }

    /**
     * Flavonoid IDs (leaves of the flavonoid tree) that the pattern matches from their first
     * character; '?' stands for any one character and the rest is a regular expression. A pattern
     * that is not a valid expression matches nothing.
     */
    private Set<String> matchingIDs(String pattern) throws IOException {
        Set<String> ids = new TreeSet<>();
        Pattern regex;
        try {
            regex = Pattern.compile(pattern.replace('?', '.'));
        } catch (PatternSyntaxException e) {
            return ids;
        }
        for (List<String> path : paths("flavonoids.txt")) {
            String id = path.get(path.size() - 1);
            if (path.size() > 1 && regex.matcher(id).lookingAt()) ids.add(id);
        }
        return ids;
    }

    /** For each leaf of a tree file, the IDs from the root down to it. */
    private List<List<String>> paths(String fileName) throws IOException {
        String[] tokens = Files.readString(dataDir.resolve(fileName)).trim().split("\t");
        List<List<String>> leaves = new ArrayList<>();
        Deque<String> parents = new ArrayDeque<>();
        String last = null;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("[")) {
                parents.addLast(last);
            } else if (tokens[i].equals("]")) {
                parents.removeLast();
            } else {
                int start = tokens[i].indexOf("][") + 2;
                last = tokens[i].substring(start, tokens[i].indexOf(']', start));
                if (i + 1 == tokens.length || !tokens[i + 1].equals("[")) {
                    List<String> path = new ArrayList<>(parents);
                    path.add(last);
                    leaves.add(path);
                }
            }
        }
        return leaves;
    }

    /** The lines of stubs/occurrences.txt as {flavonoid ID, species Latin name}. */
    private List<String[]> occurrences() throws IOException {
        List<String[]> pairs = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve("occurrences.txt"))) {
            String[] pair = line.split("\t");
            if (pair.length == 2) pairs.add(pair);
        }
        return pairs;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        if (c == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        WebServer server = new WebServer(Integer.parseInt(args[0]), Paths.get("stubs"));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
