/*
 * Test double of KubernetesWrapper that exposes the per-pod map of open port forwards and replaces
 * the HTTP check of a forwarded port with a scripted answer, so the polling in testPortForward
 * needs no live endpoint.
 */
package com.draletra.scoobydoo.kubernetes;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.LocalPortForward;

import java.util.Map;

public class KubernetesWrapperSpy extends KubernetesWrapper {

    /**
     * Kept per instance, not per forward, so only the first check on this object returns false.
     */
    private boolean firstRun;
    {
        firstRun = true;
    }

    public KubernetesWrapperSpy(KubernetesClient kubernetesClient) {
        super(kubernetesClient);
    }

    public Map<Pod, Map<Integer, LocalPortForward>> getOpenPortForwards() {
        return this.openPortForwards;
    }

    @Override
    protected boolean testPortForwardCallback(LocalPortForward portForward) {

        //avoid a real HTTP call to the forwarded port; fail once, then succeed
        if (firstRun) {
            firstRun = false;
            return false;
        } else {
            return true;
        }
    }
}
