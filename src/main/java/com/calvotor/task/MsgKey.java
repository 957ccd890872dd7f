/*
 * Identifies a pending message by its command and serial pair; MsgManager uses it as the key in
 * its map of timeout tasks.
 */
package com.calvotor.task;

public class MsgKey {
    private String serial = "";
    private String cmd = "";

    public MsgKey(String cmd, String serial) {
        this.cmd = cmd;
        this.serial = serial;
    }

    @Override
    public boolean equals(Object o) {
        boolean res = false;
        if (o instanceof MsgKey) {
            MsgKey key = (MsgKey) o;
            // A null in either key's fields makes equals false, even between two keys whose fields
            // match.
            if (cmd != null && serial != null && key.getCmd() != null && key.getSerial() != null) {
                if (cmd.equals(key.getCmd()) && serial.equals(key.getSerial())) {
                    res = true;
                }
            }
        }
        return res;
    }

    public String getCmd() {
        return cmd;
    }

    public String getSerial() {
        return serial;
    }

    @Override
    public int hashCode() {
        // The hash is taken over serial followed by cmd, which agrees with equals. Different pairs
        // can still collide: cmd "ab" with serial "c" and cmd "b" with serial "ca" both hash
        // "cab".
        return (serial + cmd).hashCode();
    }

    /**
     * Changing a field changes the hash, so a key that is already in MsgManager's map should not
     * be modified.
     */
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
