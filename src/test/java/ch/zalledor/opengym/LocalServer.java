package ch.zalledor.opengym;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** A small HTTP server on 127.0.0.1 for the jobs that ask a server; the test gives each answer. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /** The requests seen: path and query, then the value of the header named in the constructor. */
    final List<String[]> requests = new CopyOnWriteArrayList<>();

    LocalServer(String header, Function<String, byte[]> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String target = ex.getRequestURI().toString();
            requests.add(new String[] { target, ex.getRequestHeaders().getFirst(header) });
            byte[] body = answer.apply(target);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
