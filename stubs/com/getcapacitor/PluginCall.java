// Stand-in for Capacitor's PluginCall: one call from the page, with its JSON data and its answer.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {

    private final JSObject data;
    /** What the page's promise settles to: the resolved data, or an exception with the reject message. */
    final CompletableFuture<JSObject> answer = new CompletableFuture<>();

    PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer.complete(result);
    }

    public void reject(String message) {
        answer.completeExceptionally(new Exception(message));
    }
}
