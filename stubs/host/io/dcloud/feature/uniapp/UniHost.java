/*
 * Stand-in for the uni-app runtime, which no registry serves, on Robolectric as the Android host.
 * It reads the plug-in's registration (assets/dcloud_uniplugins.json), creates each module once
 * with an SDK instance holding the application context, then takes one call a line from standard
 * input, "Module.method {json}", and prints every reply as a JSON line naming the call. WIFI_SSID,
 * when set, puts the phone on a Wi-Fi network of that SSID; the Wi-Fi state is printed at the end.
 */
package io.dcloud.feature.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UniHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session runs inside Robolectric's sandbox, so standard input is read there. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            String ssid = System.getenv("WIFI_SSID");
            if (ssid != null && !ssid.isEmpty()) {
                joinWifi(context, ssid);
            }
            Map<String, UniModule> modules = load(context);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) {
                    continue;
                }
                JSONObject params = parts.length > 1 ? JSON.parseObject(parts[1]) : new JSONObject();
                try {
                    call(modules, parts[0], params, printer(parts[0]));
                } catch (Exception e) {
                    print(parts[0], "error", e.toString());
                }
            }
            print("wifi", "configuredNetworks", wifiNetworks(context));
        }
    }

    /** Creates each module that the registration names, keyed by its registered name. */
    public static Map<String, UniModule> load(Context context) throws Exception {
        String text;
        try (InputStream in = UniHost.class.getResourceAsStream("/assets/dcloud_uniplugins.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, UniModule> modules = new LinkedHashMap<>();
        for (Object group : JSON.parseObject(text).getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = new UniSDKInstance(context);
                    modules.put(plugin.getString("name"), module);
                }
            }
        }
        return modules;
    }

    /** Calls "Module.method" as JS does: the @UniJSMethod method of that name, with params and callback. */
    public static void call(Map<String, UniModule> modules, String call, JSONObject params, UniJSCallback callback)
            throws Exception {
        String[] names = call.split("\\.", 2);
        UniModule module = modules.get(names[0]);
        if (module == null || names.length < 2) {
            throw new IllegalArgumentException("no such module: " + names[0]);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(names[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                try {
                    method.invoke(module, params, callback);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no such method: " + call);
    }

    /** Puts the phone on a configured Wi-Fi network of that SSID, as its current connection. */
    public static void joinWifi(Context context, String ssid) {
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** The SSIDs of the networks the phone still keeps. */
    public static List<String> wifiNetworks(Context context) {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration config : context.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            ssids.add(config.SSID);
        }
        return ssids;
    }

    private static UniJSCallback printer(String call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(call, "reply", data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(call, "event", data);
            }
        };
    }

    private static void print(String call, String kind, Object data) {
        JSONObject line = new JSONObject(true);
        line.put("call", call);
        line.put(kind, data);
        System.out.println(JSON.toJSONString(line));
    }
}
