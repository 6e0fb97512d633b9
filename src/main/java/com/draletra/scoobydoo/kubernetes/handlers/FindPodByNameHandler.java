/*
 * Poll condition that reports whether a pod with the exact name exists in the namespace.
 * KubernetesWrapper.findPod waits on it and then fetches the pod itself.
 */
package com.draletra.scoobydoo.kubernetes.handlers;

import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.concurrent.Callable;

public class FindPodByNameHandler implements Callable<Boolean> {

    private final KubernetesClient kubernetesClient;
    private final String podName;
    private final String namespace;

    public FindPodByNameHandler(KubernetesClient kubernetesClient, String podName, String namespace){
        this.kubernetesClient = kubernetesClient;
        this.podName = podName;
        this.namespace = namespace;
    }

    @Override
    public Boolean call() {
        // get() yields null for an absent pod, so false keeps the poll going.
        return this.kubernetesClient.pods()
                .inNamespace(this.namespace)
                .withName(this.podName).get() != null;
    }
}
