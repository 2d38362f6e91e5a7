package com.torlavex.tau;

/**
 * TtdMessageSeverity 
 *
 * Defines the severity of the messages written in a ITtdMessageList.
 *
 */
public enum MessageSeverity {
    /**
     * Declared from least to most severe; reordering changes ordinal() and compareTo results.
     */
    MS_INFORMATION, MS_WARNING, MS_ERROR, MS_FATAL
};
