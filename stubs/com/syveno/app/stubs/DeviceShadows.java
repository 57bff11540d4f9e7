package com.syveno.app.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Stand-ins, named in robolectric.properties, for what a phone has and Robolectric lacks. */
public class DeviceShadows {

    /** The WebView's service-worker controller; Robolectric has no WebView provider behind it. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Android's controller returns a settings object here, but this gives null,
                    // and setServiceWorkerClient below drops its client.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** A phone's ContentResolver queries a DocumentsProvider in the Bundle form; this hands it on. */
    @Implements(DocumentsProvider.class)
    public static class Documents {
        @RealObject private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
        }
    }
}
