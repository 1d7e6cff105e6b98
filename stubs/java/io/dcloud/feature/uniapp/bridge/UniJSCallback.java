/*
 * Stand-in for the uni-app SDK, which no registry serves: the JS callback handed to a module method.
 * invoke sends the last reply; invokeAndKeepAlive sends one and keeps the callback for more.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
