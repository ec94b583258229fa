package com.valbelia.command;

/**
 * The app's listener for what the watch sends: the command, whether it succeeded, and the parsed
 * values (none, one or many).
 */
public interface IReceiveListener {
    /**
     * Called with no values, objects is an empty array.
     */
    void onReceive(int cmd, boolean success, Object... objects);
}
