package com.privetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15-18: log and clipboard, templates, M9 proxy and callback server. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest extends AppTest {

    private HttpServer server;

    /** The template stand-in's data files, and an echo for M9, on 127.0.0.1. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/public/", ex -> {
            byte[] body;
            int status = 200;
            try {
                // The request path is appended to stubs/templates relative to the working
                // directory, so /api/public/x reads stubs/templates/api/public/x.
                body = Files.readAllBytes(Paths.get("stubs/templates" + ex.getRequestURI().getPath()));
            } catch (NoSuchFileException e) {
                body = new byte[0];
                status = 404;
            }
            // A length of -1 sends no body, while 0 would mean chunked, so a missing file gives a
            // bare 404; an existing empty file also gets -1.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/m9/", ex -> {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst gives null when no Content-Type was sent, and the echo prints it as the
            // word null, as the DELETE check expects.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + in).getBytes(StandardCharsets.UTF_8);
            // A path ending in missing gets 404 but still carries the echo, so the proxy must
            // return the body along with the status.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("missing") ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The field is static, so this redirect holds for every bridge call until the next test
        // sets it again.
        PrinterBridge.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) closes at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    @Test
    public void logIsWrittenReadAndClearedAndTextCopied() throws Exception {
        assertTrue(json(printer.logAction("page opened")).getBoolean("success"));
        // Each entry is stored as a line with a JS: tag before the logged text.
        assertTrue(json(printer.readLogFile()).getString("message").contains(" JS:page opened\n"));
        assertTrue(json(printer.clearLogFile()).getBoolean("success"));
        // After clearing, a read returns the empty-log message rather than an empty string.
        assertEquals("暂无日志", json(printer.readLogFile()).getString("message"));

        // The message counts the characters of the copied text, four here.
        assertEquals("已复制 (4字)", json(printer.copyToClipboard("日志内容")).getString("message"));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("日志内容", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void templatesAndDebugSummaryComeFromTheServer() throws Exception {
        JSONObject template = json(printer.fetchTemplate());
        assertEquals(54, template.getInt("w_mm"));
        JSONArray list = new JSONArray(printer.fetchTemplates());
        assertEquals(2, list.length());

        JSONObject info = json(printer.debugInfo());
        assertTrue(info.getBoolean("templateOk"));
        assertEquals(template.getJSONArray("elements").length(), info.getInt("templateElements"));
        // templateH comes from the stub's data files, and templateElements must equal the elements
        // in the fetched template.
        assertEquals(34, info.getInt("templateH"));
        assertFalse(info.getBoolean("connected"));

        // With the server gone, each call returns its own failure text instead of throwing.
        server.stop(0);
        assertEquals("获取模板失败", json(printer.fetchTemplate()).getString("message"));
        assertEquals("获取模板列表失败", json(printer.fetchTemplates()).getString("message"));
        assertEquals("网络请求失败", json(printer.debugInfo()).getString("templateError"));
    }

    @Test
    public void m9RequestsAreProxiedWithAnyMethodAndBody() throws Exception {
        // The lowercase post is sent as POST, and a body gets the JSON Content-Type with UTF-8.
        JSONObject post = json(printer.m9Request("post", PrinterBridge.SERVER_URL + "/m9/tasks", "{\"a\":1}"));
        assertEquals(200, post.getInt("status"));
        assertEquals("POST application/json; charset=utf-8 {\"a\":1}", post.getString("body"));
        JSONObject missing = json(printer.m9Request("DELETE", PrinterBridge.SERVER_URL + "/m9/missing", ""));
        assertEquals(404, missing.getInt("status"));
        // With an empty body no Content-Type is sent, and a 404 still returns its status and body.
        assertEquals("DELETE null ", missing.getString("body"));
        // Nothing listens on freePort's port, so the connection is refused and the message starts
        // with M9请求失败.
        JSONObject down = json(printer.m9Request("GET", "http://127.0.0.1:" + freePort() + "/", null));
        assertTrue(down.getString("message").startsWith("M9请求失败"));
    }

    @Test
    public void m9CallbackServerReceivesPollsAcksAndStops() throws Exception {
        int port = freePort();
        assertEquals(port, json(printer.m9StartCallbackServer(port)).getInt("port"));
        // A second start while the server runs keeps the first one and reports its port.
        assertEquals(port, json(printer.m9StartCallbackServer(port + 1)).getInt("port"));
        // a callback is new from when it arrives until the page acks it, for two minutes at most
        assertFalse(json(printer.m9PollCallback()).getBoolean("hasNew"));

        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cb").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write("{\"task\":\"done\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        assertEquals("ok", new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        JSONObject poll = json(printer.m9PollCallback());
        assertTrue(poll.getBoolean("hasNew"));
        assertEquals("{\"task\":\"done\"}", poll.getString("json"));
        // Polling does not consume the callback; only an ack clears it.
        assertTrue(json(printer.m9PollCallback()).getBoolean("hasNew"));
        Thread.sleep(5);
        printer.m9AckCallback();
        assertFalse(json(printer.m9PollCallback()).getBoolean("hasNew"));

        assertTrue(json(printer.m9StopCallbackServer()).getBoolean("success"));
        // the listening socket goes once its accept thread has woken
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                if (i == 100) throw new AssertionError("callback server still listening");
                Thread.sleep(20);
            } catch (ConnectException stopped) {
                break;
            }
        }
    }

    /**
     * Binds an ephemeral port and releases it on return, so the port stays free until something
     * else takes it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
