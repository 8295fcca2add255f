/*
 * Stand-in for the content hosts the app's Audio421054 and Audio421055 screens name (remote audio files,
 * a podcast feed and a live stream with its SHOUTcast status page), which can't be had here.
 * One small HTTP server on this machine, at localhost:8765, which the app's track arrays name.
 *   /files/NAME.wav  a short tone, audio/wav
 *   /feed.xml        an RSS 2.0 feed built from those files, one item with an enclosure each
 *   /stream          a live stream: a tone sent for as long as the listener stays
 *   /7.html          the stream's status page, computed from the server's own state:
 *                    currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * Start it with: mvn test-compile exec:java -Dexec.mainClass=contenthost.ContentServer -Dexec.classpathScope=test
 */
package contenthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class ContentServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int SAMPLE_BITS = 16;

    public static final String HOST = "localhost";
    public static final int PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    /** The stream's bitrate in kbit/s: its tone is mono PCM. */
    public static final int BITRATE = SAMPLE_RATE * SAMPLE_BITS / 1000;
    public static final String STREAM_TITLE = "Station tone 550 Hz";

    private static ContentServer running;

    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private final HttpServer server;
    private int listeners;
    private int peakListeners;

    /** Starts the server once for this process and returns it. */
    public static synchronized ContentServer start() throws IOException {
        if (running == null) {
            running = new ContentServer();
        }
        return running;
    }

    public static String url(String path) {
        return "http://" + HOST + ":" + PORT + path;
    }

    private ContentServer() throws IOException {
        titles.put("sunrise.wav", "Sunrise tone");
        titles.put("sunset.wav", "Sunset tone");
        titles.put("episode1.wav", "Episode 1");
        titles.put("episode2.wav", "Episode 2");
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::file);
        server.createContext("/feed.xml", this::feed);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        running = null;
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (!titles.containsKey(name)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/wav", tone(200 + 110 * indexOf(name), 2));
    }

    private void feed(HttpExchange exchange) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Tone podcast</title><link>" + url("/") + "</link><description>Plain tones</description>");
        for (Map.Entry<String, String> file : titles.entrySet()) {
            if (file.getKey().startsWith("episode")) {
                // Each enclosure has only url and type, with no length attribute, which RSS 2.0
                // requires alongside them, so a client reading file sizes from this feed finds
                // none.
                rss.append("<item><title>").append(file.getValue()).append("</title><description>")
                        .append(file.getValue()).append(" of the tone podcast</description><enclosure url=\"")
                        .append(url("/files/" + file.getKey())).append("\" type=\"audio/wav\"/></item>");
            }
        }
        rss.append("</channel></rss>");
        send(exchange, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // The second field, stream status, is always 1 here and the song title never changes,
            // whereas a SHOUTcast server reports 0 when no source is connected and gives the title
            // of whatever is playing.
            body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + STREAM_TITLE + "</body></html>";
        }
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // The request's Icy-MetaData header is ignored and no icy- headers are sent back, unlike a
        // SHOUTcast server, which mixes title metadata into the audio at a fixed byte interval
        // when the client asks for it.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = tone(550, 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(second);
            while (true) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private int indexOf(String name) {
        int index = 0;
        for (String key : titles.keySet()) {
            if (key.equals(name)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /** A 16-bit mono PCM WAV file holding a sine tone. */
    static byte[] tone(int frequency, int seconds) {
        int samples = SAMPLE_RATE * seconds;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + 2 * samples);
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + 2 * samples, 4);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);
        writeInt(wav, 1, 2);
        writeInt(wav, SAMPLE_RATE, 4);
        writeInt(wav, 2 * SAMPLE_RATE, 4);
        writeInt(wav, 2, 2);
        writeInt(wav, SAMPLE_BITS, 2);
        writeAscii(wav, "data");
        writeInt(wav, 2 * samples, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(wav, (int) (12000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)), 2);
        }
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Content server on " + url("/") + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
