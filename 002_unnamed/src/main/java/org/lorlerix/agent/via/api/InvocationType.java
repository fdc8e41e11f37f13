package org.lorlerix.agent.via.api;

/** Where an invocation of a trace lies: in the application's own code or in a library. */
public enum InvocationType {
    APPLICATION, EXTENSION
}
