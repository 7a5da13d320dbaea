package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Speed-test server stand-in under /speedtest, for the SDK's SpeedTestRunner, whose
 * servers come from the ConnectionsProfiler config:
 * <ul>
 * <li>GET /speedtest/download/&lt;bytes&gt; : the download resource, &lt;bytes&gt; bytes long (1 B to 64 MiB), sent
 * with Content-Length (the client computes its progress from it).</li>
 * <li>POST /speedtest/upload : takes a multipart/form-data upload (chunked, part "media"), reads it to its end and
 * answers with the number of bytes received; anything else is refused with 400.</li>
 * </ul>
 * The latency phase pings the download host (127.0.0.1) with the system ping, which the kernel answers.
 */
public final class SpeedTestStub implements Consumer<HttpServer> {
    static final int MAX_DOWNLOAD = 64 * 1024 * 1024;

    @Override
    public void accept(HttpServer server) {
        server.createContext("/speedtest/download/", this::download);
        server.createContext("/speedtest/upload", this::upload);
    }

    private void download(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                answer(ex, 405, "GET only");
                return;
            }
            String size = ex.getRequestURI().getPath().substring("/speedtest/download/".length());
            long bytes;
            try {
                bytes = Long.parseLong(size);
            } catch (NumberFormatException e) {
                answer(ex, 404, "no such resource: " + size);
                return;
            }
            if (bytes < 1 || bytes > MAX_DOWNLOAD) {
                answer(ex, 404, "resource size out of range: " + size);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, bytes);
            byte[] block = new byte[16 * 1024];
            for (int i = 0; i < block.length; i++) {
                block[i] = (byte) (i * 31 + 7);
            }
            try (OutputStream out = ex.getResponseBody()) {
                long left = bytes;
                while (left > 0) {
                    int n = (int) Math.min(block.length, left);
                    out.write(block, 0, n);
                    left -= n;
                }
            } catch (IOException clientGone) {
                // the client stops reading when its download window is over
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "POST only");
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || at < 0) {
                answer(ex, 400, "multipart/form-data with a boundary expected");
                return;
            }
            String boundary = "--" + type.substring(at + "boundary=".length()).trim();
            byte[] head = new byte[512];
            int headLen = 0;
            long total = 0;
            byte[] buf = new byte[64 * 1024];
            InputStream in = ex.getRequestBody();
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    int copy = Math.min(n, head.length - headLen);
                    System.arraycopy(buf, 0, head, headLen, copy);
                    headLen += copy;
                    total += n;
                }
            } catch (IOException clientGone) {
                // the client may close the connection once its upload window is over
            }
            String start = new String(head, 0, headLen, StandardCharsets.ISO_8859_1);
            if (!start.startsWith(boundary + "\r\n") || !start.contains("name=\"media\"")) {
                answer(ex, 400, "no \"media\" part after the boundary");
                return;
            }
            answer(ex, 200, "received " + total + " bytes");
        } finally {
            ex.close();
        }
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        try {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (IOException clientGone) {
            // nothing to tell a client that has gone
        }
    }
}
