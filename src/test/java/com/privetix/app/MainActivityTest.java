/*
 * Checks that launching MainActivity registers both JavaScript bridges on its WebView and that the
 * last URL loaded is PrinterBridge.SERVER_URL.
 */
package com.privetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startRegistersBothBridgesAndLoadsTheWebApp() {
        assertNotNull(printer);
        assertNotNull(wechat);
        assertEquals(PrinterBridge.SERVER_URL, shadowOf(web).getLastLoadedUrl());
    }
}
