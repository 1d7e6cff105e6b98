/*
 * Exposes an add method to the uni-app JS side that sums two integers from the request and replies
 * once through the callback.
 */
package io.dcloud.uniplugin;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AddModule extends UniModule {
    @UniJSMethod
    public void add(JSONObject params, UniJSCallback callback) {
        // getIntValue gives 0 for a missing key, so a request of {"a":2} returns a result of 2.
        int a = params.getIntValue("a");
        int b = params.getIntValue("b");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code1", 1);
        jsonObject.put("result", a + b);
        callback.invoke(jsonObject);
    }
}
