/*
 * Holds the server's switches in one process-wide instance; the field is volatile, so a write from
 * one thread is seen by readers on others.
 */
package com.sysato.comic.config;

/**
 * Settings the server's configuration file gives the app, updated by ServerConfigLoader.
 */
public class ServerSettings {
    private static final ServerSettings instance = new ServerSettings();

    private volatile boolean analyseNetwork;

    public static ServerSettings getInstance() {
        return instance;
    }

    public void update(boolean analyseNetwork) {
        this.analyseNetwork = analyseNetwork;
    }
}
