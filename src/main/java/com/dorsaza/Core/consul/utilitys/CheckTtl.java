package com.dorsaza.core.consul.utilitys;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewCheck;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A TTL check on the Consul agent, kept passing while it runs: a session tied to it stays valid
 * until stop, or until the process dies and the TTL runs out.
 */
public class CheckTtl {
    private static final int TTL_SECONDS = 10;

    private final String checkId;
    private final ConsulClient client;
    private Timer timer;

    public CheckTtl(String checkId, ConsulClient client) {
        this.checkId = checkId;
        this.client = client;
    }

    public String getCheckId() {
        return checkId;
    }

    /**
     * Registers the check, marks it passing and renews it every half TTL.
     */
    public void start() {
        NewCheck check = new NewCheck();
        check.setId(checkId);
        check.setName(checkId);
        check.setTtl(TTL_SECONDS + "s");
        client.agentCheckRegister(check);
        client.agentCheckPass(checkId);
        timer = new Timer("consul-check-" + checkId, true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                client.agentCheckPass(checkId);
            }
        }, TTL_SECONDS * 500L, TTL_SECONDS * 500L);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
