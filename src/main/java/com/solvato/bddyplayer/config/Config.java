/*
 * Holds the server's base address as a shared constant.
 */
package com.solvato.bddyplayer.config;

public class Config {

    public final static String HOST = "http://player.example";

}
