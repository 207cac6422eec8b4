/*
 * Stand-in for the PC program, not the real one: a plain TLS server (keystore stubs/host.p12) that
 * speaks the app's frame format. It sends placeholder H.264 units (SPS, PPS, an IDR unit, then a
 * non-IDR unit every 100 ms, and a fresh IDR unit on KEYFRAME), sends a given APK as UPDATE, saves
 * received files into a folder, and prints one line for every frame it receives.
 * Run alone: java stubs/pchost/PcHost.java PORT [update.apk]
 */
package pchost;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class PcHost implements Closeable {
    public static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0x95};
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    public static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    public static final byte[] NON_IDR = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02};
    private static final char[] PASSWORD = "questremote".toCharArray();

    private final SSLServerSocket server;
    private final Path folder;
    private final byte[] update;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /** Listens on port (0 picks a free one); files go into folder; update, when not null, is sent as UPDATE. */
    public PcHost(int port, Path folder, byte[] update) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/host.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
        this.folder = folder;
        this.update = update;
        Thread accept = new Thread(this::accept, "pchost-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        byte[] update = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
        PcHost host = new PcHost(Integer.parseInt(args[0]), Paths.get("received"), update);
        System.out.println("listening on " + host.port());
        Thread.currentThread().join();
    }

    public int port() { return server.getLocalPort(); }

    /** The next line received, or null after timeoutMillis. */
    public String nextLine(long timeoutMillis) throws InterruptedException { return lines.poll(timeoutMillis, TimeUnit.MILLISECONDS); }

    @Override public void close() throws IOException { server.close(); }

    private void record(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private void accept() {
        try {
            while (true) {
                SSLSocket client = (SSLSocket) server.accept();
                Thread thread = new Thread(() -> serve(client), "pchost-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(SSLSocket client) {
        try (client) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            for (byte[] unit : new byte[][] {SPS, PPS, IDR}) send(out, 16, unit);
            if (update != null) send(out, 17, update);
            Thread ticker = new Thread(() -> {
                try {
                    while (true) { Thread.sleep(100); send(out, 16, NON_IDR); }
                } catch (IOException | InterruptedException stopped) {
                    // the connection ended
                }
            }, "pchost-ticker");
            ticker.setDaemon(true);
            ticker.start();
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            for (int type; (type = in.read()) >= 0;) {
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                record(describe(type, payload, out));
            }
            ticker.interrupt();
        } catch (IOException ended) {
            // the app closed the connection
        }
    }

    private String describe(int type, byte[] payload, DataOutputStream out) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(payload);
        switch (type) {
            case 1: return String.format(Locale.ROOT, "move %.3f %.3f", data.getFloat(), data.getFloat());
            case 2: return "button " + data.get() + (data.get() == 1 ? " down" : " up");
            case 3: return "wheel " + data.getInt();
            case 4: return "key " + data.getInt() + (data.get() == 1 ? " down" : " up");
            case 5: return "text " + new String(payload, StandardCharsets.UTF_8);
            case 6: send(out, 16, IDR); return "keyframe";
            case 7: {
                DataInputStream file = new DataInputStream(new ByteArrayInputStream(payload));
                int mode = file.readInt();
                String name = file.readUTF();
                byte[] bytes = file.readAllBytes();
                Files.createDirectories(folder);
                Files.write(folder.resolve(Paths.get(name).getFileName()), bytes);
                return "file mode " + mode + " name " + name + " " + bytes.length + " bytes";
            }
            default: return "unknown " + type + " " + payload.length + " bytes";
        }
    }

    private static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(type);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }
}
