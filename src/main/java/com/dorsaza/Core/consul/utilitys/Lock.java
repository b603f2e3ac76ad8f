package com.dorsaza.core.consul.utilitys;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.kv.model.PutParams;
import com.ecwid.consul.v1.session.model.NewSession;
import com.ecwid.consul.v1.session.model.Session;

import java.util.Collections;

/**
 * A distributed lock on one Consul key: a session tied to a TTL check acquires the key, and only
 * one session can hold it at a time. unlock releases the key and ends the session.
 */
public class Lock {
    private final ConsulClient client;
    private final String key;
    private final CheckTtl checkTtl;
    private String sessionId;

    public Lock(ConsulClient client, String key, CheckTtl checkTtl) {
        this.client = client;
        this.key = key;
        this.checkTtl = checkTtl;
    }

    /**
     * Tries to acquire the key. When block is true, it tries again every retryInterval
     * milliseconds, maxRetryTimes times at most (null: until it succeeds).
     *
     * @return whether the lock is held.
     */
    public boolean lock(boolean block, Long retryInterval, Integer maxRetryTimes) throws InterruptedException {
        checkTtl.start();
        NewSession session = new NewSession();
        session.setName(key + "-lock");
        session.setChecks(Collections.singletonList(checkTtl.getCheckId()));
        session.setBehavior(Session.Behavior.RELEASE);
        session.setLockDelay(0);
        sessionId = client.sessionCreate(session, QueryParams.DEFAULT).getValue();

        PutParams acquire = new PutParams();
        acquire.setAcquireSession(sessionId);
        for (int times = 0; ; times++) {
            if (Boolean.TRUE.equals(client.setKVValue(key, sessionId, acquire).getValue()))
                return true;
            if (!block || (maxRetryTimes != null && times >= maxRetryTimes))
                return false;
            Thread.sleep(retryInterval);
        }
    }

    /**
     * Releases the key if this lock holds it, ends the session and stops renewing the check.
     */
    public void unlock() {
        try {
            if (sessionId != null) {
                PutParams release = new PutParams();
                release.setReleaseSession(sessionId);
                client.setKVValue(key, "", release);
                client.sessionDestroy(sessionId, QueryParams.DEFAULT);
                sessionId = null;
            }
        } finally {
            checkTtl.stop();
        }
    }
}
