package com.norrelix.plugin.example;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/** The example host: a Cordova app whose config.xml registers the plugin. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    /**
     * Exposes the protected appView so the host can reach its engine and bridge.
     */
    public CordovaWebView getAppView() {
        return appView;
    }
}
