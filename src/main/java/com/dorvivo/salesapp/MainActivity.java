package com.dorvivo.salesapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity اصلی IPSS — فقط پلاگین‌های بومیِ اختصاصی + BridgeActivity خالص.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge and loads registered plugins.
        registerPlugin(IpssNativePlugin.class);
        registerPlugin(ApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
