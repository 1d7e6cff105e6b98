/*
 * Uniform reply handed to JS callbacks: a success flag, a message and an optional payload.
 */
package io.dcloud.uniplugin;

public class JsonResult {

    public boolean success;
    public Object data;
    public String msg;

    public JsonResult(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static JsonResult success() {
        return success(null);
    }

    public static JsonResult success(Object data) {
        // Uses the default message "请求成功". A lone String argument lands here as data, since this
        // is the only one-argument success overload.
        return new JsonResult(true, "请求成功", data);
    }

    public static JsonResult success(String msg, Object data) {
        return new JsonResult(true, msg, data);
    }

    public static JsonResult fail(String msg) {
        // Leaves data null, so only the flag and the message are set.
        return new JsonResult(false, msg, null);
    }

    public static JsonResult fail(String msg, Object data) {
        return new JsonResult(false, msg, data);
    }
}
