/*
 * Stand-in for the uni-app runtime (a host program that no registry serves): the page's callback.
 * invoke answers once; invokeAndKeepAlive answers and keeps the callback for later answers.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
