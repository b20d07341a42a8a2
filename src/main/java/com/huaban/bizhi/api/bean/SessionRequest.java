package com.huaban.bizhi.api.bean;

/**
 * Opens a session. Every field comes from TerminalProperty.
 */
public class SessionRequest extends TerminalProperty<SessionRequest> {
}
