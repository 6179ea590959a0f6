package com.welnemex.framework.web;

import android.util.Log;

import com.welnemex.APIVersion;
import com.welnemex.framework.node.NodeDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The node web service. Its address is the setting (system property) "com.welnemex.web"; with none
 * set there is nothing to check against.
 */
public class NodeWeb {

    /**
     * Asks the web service for the latest firmware of the node's model ("major.minor") and compares
     * it with the node's. Blocks, so it runs on a worker thread.
     */
    public static boolean needsFirmwareUpdate(NodeDevice node) {
        String base = System.getProperty("com.welnemex.web", "");
        if (base.isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(base + "/firmware/latest?model=" + URLEncoder.encode(node.getModel(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String[] latest = in.readLine().trim().split("\\.");
                String[] current = node.getFirmwareVersion().split("\\.");
                int major = Integer.parseInt(latest[0]) - Integer.parseInt(current[0]);
                return major > 0 || (major == 0 && Integer.parseInt(latest[1]) > Integer.parseInt(current[1]));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(APIVersion.LOGGING_TAG, "Firmware check failed", e);
            return false;
        }
    }
}
