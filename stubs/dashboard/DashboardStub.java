// Stand-in for the dashboard server (which can't be had here). It answers the wrapper's two requests:
// GET /clt/okay with the scanner version it serves, and GET /clt/mergebase.jar with a scanner jar built
// for that version from the stand-in scanner on its own class path.
// Start: java -cp target/test-classes dashboard.DashboardStub PORT TOKEN VERSION
package dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DashboardStub {
    public volatile String version;
    public volatile boolean failDownloads;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;

    public DashboardStub(int port, String token, String version) throws IOException {
        this.token = token;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DashboardStub stub = new DashboardStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Dashboard stand-in on http://localhost:" + stub.port() + " serving scanner " + args[2]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if ("/clt/okay".equals(path)) {
            status = 200;
            body = ("{\"OKAY\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if ("/clt/mergebase.jar".equals(path)) {
            status = failDownloads ? 503 : 200;
            body = failDownloads ? body : scannerJar(version);
        }
        String line = exchange.getRequestMethod() + " " + path + " " + status;
        requests.add(line);
        System.out.println(line);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A scanner jar: git.properties with the version, the stand-in scanner, and 500,000 bytes of random filler. */
    public static byte[] scannerJar(String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes);
             InputStream scanner = DashboardStub.class.getResourceAsStream("/com/beldevan/InoculatorMain.class")) {
            jar.putNextEntry(new JarEntry("git.properties"));
            jar.write(("git.build.version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("com/beldevan/InoculatorMain.class"));
            scanner.transferTo(jar);
            jar.putNextEntry(new JarEntry("filler.bin"));
            byte[] filler = new byte[500_000];
            new Random().nextBytes(filler);
            jar.write(filler);
        }
        return bytes.toByteArray();
    }
}
