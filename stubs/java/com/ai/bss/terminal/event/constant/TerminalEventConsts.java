// Stand-in for the terminal-event module's TerminalEventConsts (module not available here).
package com.ai.bss.terminal.event.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalEventConsts {

    public static final Map<String, Object> videoUrlMap = new ConcurrentHashMap<>();
}
