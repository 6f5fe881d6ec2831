package com.dorvino.nobat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void launchSecuresWindowAndLoadsPageWithClinicTools() {
        // Masks out only FLAG_SECURE, because other window flags can be set as well.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(webView.getLastLoadedUrl().startsWith("https://localhost"));
        assertNotNull(activity.getBridge().getPlugin("ClinicTools"));
    }

    @Test
    public void backIsHandedToThePage() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.clinicBack()"));
        assertFalse(activity.isFinishing());
    }
}
