/*
 * Replaces ServiceWorkerController.getInstance() with a controller that gives null settings and
 * ignores the client it is given. Code that sets up service workers can then run against the
 * Robolectric WebView.
 */
package com.dorvino.nobat;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the host's service-worker controller, which Robolectric's WebView lacks.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Callers get null settings from this controller.
                return null;
            }

            // The client is accepted and dropped.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
