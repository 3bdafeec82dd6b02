/*
 * Stand-in for the host of the app's audio files, which cannot be had here: a small HTTP server
 * for this machine that serves short audio files it makes itself. GET /juzNN.wav (NN from 01 to
 * 30) answers a WAV file of a one-second tone, each track its own pitch; GET / answers an HTML
 * index page; anything else is 404. The shipped playlist's files array points at it.
 *
 * Run: java stubs/AudioHost.java [port]   (default port 8765, on localhost only)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AudioHost {
    public static final int DEFAULT_PORT = 8765;
    private static final int SAMPLE_RATE = 8000;
    private static final Pattern TRACK = Pattern.compile("/juz(\\d\\d)\\.wav");

    private AudioHost() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Audio host stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AudioHost::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher track = TRACK.matcher(path);
        int number = track.matches() ? Integer.parseInt(track.group(1)) : 0;
        if (number >= 1 && number <= 30) {
            send(exchange, 200, "audio/wav", wav(220 + 10 * number));
        } else if (path.equals("/")) {
            send(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><a href=\"juz01.wav\">juz01.wav</a> &hellip; juz30.wav</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One second of a sine tone, 16-bit mono PCM in a RIFF WAVE file. */
    static byte[] wav(int frequency) {
        ByteBuffer samples = ByteBuffer.allocate(SAMPLE_RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < SAMPLE_RATE; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples.capacity())
                .put("WAVE".getBytes(StandardCharsets.US_ASCII)).put("fmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(samples.array(), 0, samples.capacity());
        return out.toByteArray();
    }
}
