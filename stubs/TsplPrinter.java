/*
 * Stand-in for the label printer (a device, not rebuilt here). It takes TSPL, keeps what it is
 * sent and answers, from that alone, the reads the SDK makes: the status query ESC ! ?, FILES,
 * and the RFID reads. Every command line is printed, binary payloads by their size.
 *
 *   java stubs/TsplPrinter.java [port] [status]   listens on 127.0.0.1 (default port 9100;
 *                                                  status is the hex status byte, default 00)
 *
 * The same class serves a given InputStream/OutputStream pair, for Bluetooth and USB runs.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TsplPrinter {

    private static final Pattern DOWNLOAD = Pattern.compile("DOWNLOAD F,\"([^\"]+)\",(\\d+),");
    private static final Pattern BITMAP = Pattern.compile("BITMAP \\d+,\\d+,(\\d+),(\\d+),([012]|3,(\\d+)),");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final byte[] NO_TAG = {0x6C, 0x00};

    /** Command lines in the order received; a binary payload is shown as "&lt;n bytes&gt;". */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /** BITMAP and DOWNLOAD payloads in the order received. */
    public final List<byte[]> payloads = Collections.synchronizedList(new ArrayList<>());
    /** Files in printer storage, by name. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The status byte answered to ESC ! ?. */
    public volatile int status;
    private volatile String tag;

    public static void main(String[] args) throws IOException {
        TsplPrinter printer = new TsplPrinter();
        if (args.length > 1) printer.status = Integer.parseInt(args[1], 16);
        int port = printer.listen(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("TSPL printer on 127.0.0.1:" + port);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and serves each connection; returns the port. */
    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    serve(new BufferedInputStream(s.getInputStream()), s.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Serves one stream pair on a daemon thread. */
    public Thread serve(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                run(in, out);
            } catch (IOException e) {
                // connection gone
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void run(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0x1B && line.size() == 0) {
                if (in.read() == '!' && in.read() == '?') {
                    log("ESC !?");
                    // The reply is the status field as set, whatever was sent before; a real
                    // printer reports its actual state, such as paper or cover, in this byte.
                    out.write(status);
                    out.flush();
                }
                continue;
            }
            line.write(b);
            if (b == '\n') {
                String cmd = line.toString("GB2312").trim();
                line.reset();
                if (!cmd.isEmpty()) command(cmd, out);
            } else if (b == ',') {
                String text = line.toString(StandardCharsets.ISO_8859_1);
                Matcher d = DOWNLOAD.matcher(text), m = BITMAP.matcher(text);
                if (d.matches()) {
                    byte[] data = readFully(in, Integer.parseInt(d.group(2)));
                    files.put(d.group(1), data);
                    payload(text, data);
                    line.reset();
                } else if (m.matches()) {
                    int size = m.group(4) != null ? Integer.parseInt(m.group(4))
                            : Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
                    payload(text, readFully(in, size));
                    line.reset();
                }
            }
        }
    }

    /**
     * Apart from FILES, DEL and the UHF commands, lines such as SIZE, TEXT or PRINT are only
     * logged here; a real TSPL printer acts on them, and PRINT feeds out labels.
     */
    private void command(String cmd, OutputStream out) throws IOException {
        log(cmd);
        Matcher q = QUOTED.matcher(cmd);
        String arg = q.find() ? q.group(1) : "";
        if (cmd.equals("FILES")) {
            reply(out, (String.join("\r\n", files.keySet()) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (cmd.startsWith("DEL ")) {
            if (arg.equals("*.*")) files.clear();
            else files.remove(arg);
        } else if (cmd.startsWith("UHF WRITE ") || cmd.startsWith("UHF GJB WRITE ")) {
            // A write only keeps the quoted data as the one tag that later reads return, with no
            // tag in range needed; a real RFID printer encodes a physical tag.
            tag = arg;
        } else if (cmd.startsWith("UHF READ ") || cmd.startsWith("UHF QUERY ")) {
            reply(out, tag == null ? NO_TAG : tag.getBytes(StandardCharsets.US_ASCII));
        } else if (cmd.startsWith("UHF GJB READ ")) {
            // GJB replies are raw tag bytes, which the SDK turns back into hex for "H".
            reply(out, tag == null ? NO_TAG : cmd.startsWith("UHF GJB READ H") ? hexToBytes(tag) : tag.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void payload(String header, byte[] data) {
        payloads.add(data);
        log(header + " <" + data.length + " bytes>");
    }

    private void log(String text) {
        lines.add(text);
        System.out.println("TSPL< " + text);
    }

    private static void reply(OutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = in.readNBytes(size);
        if (data.length < size) throw new IOException("payload cut short");
        return data;
    }
}
