/*
 * Stand-in for the maker's core SDK settings (the SDK can't be had): holds the TURN server's
 * domain. It starts from the system property "turn.domain", which the tests point at this machine.
 */
package com.quickblox.core;

public class QBSettings {

    private static final QBSettings INSTANCE = new QBSettings();

    private volatile String turnServerDomain = System.getProperty("turn.domain");

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public String getTurnServerDomain() {
        return turnServerDomain;
    }

    public QBSettings setTurnServerDomain(String turnServerDomain) {
        this.turnServerDomain = turnServerDomain;
        return this;
    }
}
