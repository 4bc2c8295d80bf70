/*
 * Shared setup for the Robolectric tests. Before each test, startApp builds MainActivity through
 * create, start and resume, takes the WebView it shows and pulls out the objects registered as
 * PrinterBridge and WechatBridge. Subclasses then call the page's bridge methods directly and read
 * their JSON answers with json. The helpers attach a TsplPrinter over loopback Wi-Fi, let it read
 * Robolectric's pipe streams promptly, and poll its log for an expected command, which is how
 * tests wait for work the bridge does on other threads.
 */
package com.privetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.TsplPrinter;

/** Starts the app as Android does and takes the bridges the page would call from its WebView. */
public abstract class AppTest {

    protected MainActivity activity;
    protected WebView web;
    protected PrinterBridge printer;
    protected WechatBridge wechat;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView must be the first child of the content frame; anything placed before it
        // makes this cast fail.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        printer = (PrinterBridge) shadowOf(web).getJavascriptInterface("PrinterBridge");
        wechat = (WechatBridge) shadowOf(web).getJavascriptInterface("WechatBridge");
    }

    protected static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /** A printer stand-in on 127.0.0.1 that the bridge is connected to over Wi-Fi. */
    protected TsplPrinter connectWifiPrinter() throws Exception {
        TsplPrinter stub = new TsplPrinter();
        // Port 0 lets the OS pick a free port, and the port actually bound is the one passed to
        // connectWifi.
        int port = stub.listen(0);
        if (!json(printer.connectWifi("127.0.0.1", port)).getBoolean("success")) throw new AssertionError("no Wi-Fi printer");
        return stub;
    }

    /**
     * Robolectric's Bluetooth socket and USB connection hand the printer a PipedInputStream, whose
     * read waits up to a second after unflushed writes and fails once the last writing thread has
     * ended, and whose writer waits up to a second for room; this one polls instead, waking such a
     * writer, so the stand-in takes and answers as promptly as on a real link.
     */
    public static InputStream polling(InputStream pipe) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    while (pipe.available() == 0) {
                        synchronized (pipe) {
                            pipe.notifyAll();
                        }
                        Thread.sleep(2);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is reported as end of stream, which ends the TsplPrinter's read
                    // loop.
                    return -1;
                }
                return pipe.read();
            }
        };
    }

    /** Waits until the stand-in has logged a line containing text. */
    public static String await(TsplPrinter stub, String text) throws InterruptedException {
        // 200 tries 20 ms apart give up after about four seconds; the lock is needed because
        // iterating a synchronized list is not itself synchronized.
        for (int i = 0; i < 200; i++) {
            synchronized (stub.lines) {
                for (String line : stub.lines) if (line.contains(text)) return line;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("printer never got '" + text + "' in " + stub.lines);
    }
}
