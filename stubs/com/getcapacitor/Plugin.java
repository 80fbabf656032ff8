// Stand-in for Capacitor's Plugin base class: the context, the page's listeners and permission states.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {

    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();

    void setContext(Context context) {
        this.context = context;
    }

    /** Called once the bridge has made the plugin. */
    public void load() {}

    public Context getContext() {
        return context;
    }

    /** What the page's addListener(event, callback) does. */
    public void addListener(String event, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    protected void notifyListeners(String event, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(event, List.of())) listener.accept(data);
    }

    /** GRANTED when every permission under the alias is granted; null for an alias the plugin doesn't declare. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                // Any permission not granted gives DENIED here, where Capacitor may answer PROMPT.
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
            }
            return PermissionState.GRANTED;
        }
        return null;
    }
}
