/*
 * Stand-in for the web server that feeds the MaSVi applet; not the real server. It listens on
 * 127.0.0.1 and serves the two tree files, gzipped on request from the plain-text files kept
 * beside it in stubs/.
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
        return null;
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
