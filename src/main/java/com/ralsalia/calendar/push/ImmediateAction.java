package com.ralsalia.calendar.push;

/**
 * ImmediateAction: the action of an immediate debug command.
 */
public enum ImmediateAction {
    ActionCopyDB,
    ActionOutputHtml,
    ActionDumpHPROF,
}
