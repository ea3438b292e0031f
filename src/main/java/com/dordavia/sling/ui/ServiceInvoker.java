package com.dordavia.sling.ui;

public class ServiceInvoker {

    /**
     * Resolves id, then forwards what and data; returns that call's int.
     */
    public static int invokeService(int id, int what, Object data) {
        return com.b.a.b.c.a().a(id).a(what, data);
    }
}
