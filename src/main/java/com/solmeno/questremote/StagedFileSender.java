/*
 * Holds the arguments for a single staged-file send and, when run on whatever thread receives it,
 * passes them unchanged to the activity's sendStagedFile.
 */
package com.solmeno.questremote;

import javax.net.ssl.SSLSocket;

/** Runs a deferred staged-file send on the activity. */
public final class StagedFileSender implements Runnable {
    public final MainActivity activity; public final int id; public final SSLSocket socket;
    public final String name; public final int mode;
    public StagedFileSender(MainActivity activity, int id, SSLSocket socket, String name, int mode) {
        this.activity = activity; this.id = id; this.socket = socket; this.name = name; this.mode = mode; }
    @Override public void run() { activity.sendStagedFile(id, socket, name, mode); }
}
