/*
 * Holds one command as public fields that the push service's receiver fills from broadcast extras,
 * and prints every field for the log line written before the command runs.
 */
package com.ralsalia.calendar.push;

/**
 * ImmediateCommand: a debug command received by the push service.
 */
public class ImmediateCommand {
    public ImmediateAction action;
    public int target;
    public int param;
    public String extra;

    @Override
    public String toString() {
        return "ImmediateCommand{" +
                "action=" + action +
                ", target=" + target +
                ", param=" + param +
                ", extra='" + extra + '\'' +
                '}';
    }
}
