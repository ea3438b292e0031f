package com.dordavia.sling.controller;

/**
 * Eager singleton for the partner learning-events service. That service is outside this app, so
 * the controller holds no connection and sends nothing; UtterApp only creates it at start.
 */
public class GooruEventsController {

    private static final GooruEventsController INSTANCE = new GooruEventsController();

    private GooruEventsController() {
    }

    public static GooruEventsController getInstance() {
        return INSTANCE;
    }
}
