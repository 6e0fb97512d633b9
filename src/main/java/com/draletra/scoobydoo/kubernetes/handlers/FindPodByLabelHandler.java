/*
 * Poll condition for Awaitility: each call lists the pods in the namespace that carry the exact
 * label key=value. KubernetesWrapper.findPod waits on it until a labelled pod appears, then lists
 * the pods again itself.
 */
package com.draletra.scoobydoo.kubernetes.handlers;

import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.util.concurrent.Callable;

public class FindPodByLabelHandler implements Callable<Boolean> {

    private final KubernetesClient kubernetesClient;
    private final String namespace;

    private final String labelKey;
    private final String labelValue;

    public FindPodByLabelHandler(KubernetesClient kubernetesClient, String labelKey, String labelValue, String namespace) {
        this.kubernetesClient = kubernetesClient;
        this.labelKey = labelKey;
        this.labelValue = labelValue;
        this.namespace = namespace;
    }

    @Override
    public Boolean call() {
        PodList list = this.kubernetesClient.pods()
                .inNamespace(namespace)
                .withLabel(this.labelKey, this.labelValue)
                .list();

        // True for one or more matches; which pod is picked is left to the caller.
        return !list.getItems().isEmpty();
    }
}
