package com.lanviza;

/**
 * 	Options of the current session, as SessionInfo.getOptions() gives them.
 */
public class SessionConfig {
}
