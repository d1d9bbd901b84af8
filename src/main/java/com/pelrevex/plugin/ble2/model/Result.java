package com.pelrevex.plugin.ble2.model;

/**
 * The answer handed to the page; the host writes it as {"success": ..., "message": ..., "data": ...}.
 * data carries the payload, when there is one.
 */
public class Result {
    public final boolean success;
    public final String message;
    public final Object data;

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public Result(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
