/*
 * Turns a deep-link Uri into an action record: the host becomes the action, the query pairs become
 * a JSON object fragment, and the caller's identifier is kept alongside. buildJson keeps toJson in
 * step with the fields and is rerun by the constructor and by setProcessed. Once marked processed,
 * action and parameters are emptied and their getters return empty strings.
 */
package com.renbevo.plugins.deeplink;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public class DeeplinkAction {
    private String identifier = "";
    private String action = "";
    private String toJson = "{}";
    private String parameters = "";
    private String TAG = "AndroidDeeplinkAction";
    private boolean processed = false;

    public DeeplinkAction(Uri uri, String identifier) {
        // A null Uri leaves every field at its default, so identifier is empty and getAsJson
        // returns "{}".
        if (uri == null) {
            Log.i(TAG, "DeeplinkUri was null");
            return;
        }
        this.identifier = identifier;
        action = uri.getHost();
        parameters = getQueryParameters(uri);

        Log.i(TAG, "Identifier: " + this.identifier + " action: " + this.action + " parameters: " + this.parameters);
        buildJson();
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAction() {
        return processed ? "" : action;
    }

    public String getParameters() {
        return processed ? "" : parameters;
    }

    public boolean isProcessed() {
        return processed;
    }

    public String getAsJson() {
        return toJson;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;

        // Action and parameters are cleared once processed; setting false keeps the link data.
        if (processed) {
            action = "";
            parameters = "";
        }

        buildJson();
    }

    /**
     * Builds the members of a JSON object without the braces: each name appears once, paired with
     * its first value, both quoted by JSONObject.quote, so ?a=1&b=x gives "a":"1","b":"x".
     */
    private String getQueryParameters(Uri uri) {

        Set<String> queryParameters;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            queryParameters = uri.getQueryParameterNames();
        } else {
            queryParameters = getAndroidSdkTenQueryParameterNames(uri);
        }

        StringBuffer jsonBuffer = new StringBuffer();
        for (String parameterKey: queryParameters) {
            jsonBuffer.append(String.format("%s:%s,", JSONObject.quote(String.valueOf(parameterKey)),
                    JSONObject.quote(String.valueOf(uri.getQueryParameter(parameterKey)))));
        }

        // Drops the comma left after the last pair; with no pairs the buffer is empty and this
        // step is skipped.
        if (jsonBuffer.length() > 0) {
            jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
        }
        
        return jsonBuffer.toString();
    }

    private void buildJson() {
        // parameters goes in raw between the braces because it is already a quoted fragment;
        // identifier and action are quoted here.
        toJson = String.format("{\"identifier\":%s,\"action\":%s,\"parameters\":{%s},\"processed\": %b}",
                JSONObject.quote(String.valueOf(identifier)), JSONObject.quote(String.valueOf(action)),
                parameters, processed);

        Log.i(TAG, "buildJson: " + toJson);
    }

    @Override
    public String toString() {
        
        return String.format("DeeplinkAction: identifier=%s action=%s parameters=%s processed=%b",
                identifier, action, parameters, processed);
    }

    /**
     * Splits the raw query on '&' and takes each segment up to its first '='. For "a=1&b&c=2", the
     * '=' found while reading b lies past b's segment end, so that name ends at the '&'; the names
     * come out as a, b, c in order.
     */
    private Set<String> getAndroidSdkTenQueryParameterNames(Uri uri) {
        if (uri == null) throw new InvalidParameterException("Can't get parameter from a null Uri");
        if (uri.isOpaque()) throw new UnsupportedOperationException("This isn't a hierarchical URI.");

        String encodedQuery = uri.getEncodedQuery();
        if (encodedQuery == null) return Collections.emptySet();

        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        do {
            int next = encodedQuery.indexOf('&', start);
            int end = (next == -1) ? encodedQuery.length() : next;

            int separator = encodedQuery.indexOf('=', start);
            if (separator > end || separator == -1) separator = end;

            String name = encodedQuery.substring(start, separator);
            names.add(Uri.decode(name));

            start = end + 1;
        } while (start < encodedQuery.length());

        return Collections.unmodifiableSet(names);
    }
}
