// Stand-in for the platform framework's IotSessionManager (module not available here).
package com.ai.bss.infrastructure.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IotSessionManager {

    private static final IotSessionManager INSTANCE = new IotSessionManager();

    private final Map<String, IotSecSessionUser> sessions = new ConcurrentHashMap<>();

    public static IotSessionManager getInstance() {
        return INSTANCE;
    }

    public void createSession(String accessToken, IotSecSessionUser user) {
        sessions.put(accessToken, user);
    }

    public IotSecSessionUser getSession(String accessToken) {
        return sessions.get(accessToken);
    }
}
