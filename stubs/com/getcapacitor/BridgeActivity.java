// Stand-in for Capacitor's BridgeActivity. The real one hosts a WebView whose JavaScript calls the
// plugins; here call(...) plays that JavaScript bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    /** Builds the bridge: makes each registered plugin, hands it this activity and loads it. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.setContext(this);
                plugin.load();
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The loaded plugin of that @CapacitorPlugin name, or null. */
    public Plugin plugin(String name) {
        return plugins.get(name);
    }

    /**
     * What the page's {@code Plugins.<name>.<method>(data)} does: runs the @PluginMethod and returns
     * the promise, which settles when the plugin resolves or rejects, on any thread.
     */
    public CompletableFuture<JSObject> call(String name, String method, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(name);
        try {
            Method target = plugin == null ? null : plugin.getClass().getMethod(method, PluginCall.class);
            if (target == null || !target.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // The method runs at once on the calling thread, unlike Capacitor, which posts plugin
            // calls to its own background thread.
            target.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject("not implemented: " + name + "." + method);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        }
        return call.answer;
    }
}
