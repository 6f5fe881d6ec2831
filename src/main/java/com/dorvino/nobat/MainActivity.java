/*
 * Hosts the Capacitor web view and registers the ClinicTools plugin. It also blocks screenshots,
 * narrows web view settings and passes the back button to the page.
 */
package com.dorvino.nobat;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate builds the bridge, so the web side can
        // reach it.
        registerPlugin(ClinicTools.class);
        // FLAG_SECURE blocks screenshots and hides content in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        if (getBridge() != null) {
            WebSettings settings = getBridge().getWebView().getSettings();
            settings.setAllowFileAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back never closes the activity here; if the page defines no clinicBack, the
                // press does nothing.
                if (getBridge() != null && getBridge().getWebView() != null) getBridge().getWebView().evaluateJavascript("if(typeof window.clinicBack==='function'){window.clinicBack();}", null);
            }
        });
    }
}
