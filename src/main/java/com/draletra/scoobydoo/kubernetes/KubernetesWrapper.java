package com.draletra.scoobydoo.kubernetes;

import com.draletra.scoobydoo.LoggingHelper;
import com.draletra.scoobydoo.kubernetes.handlers.FindPodByLabelHandler;
import com.draletra.scoobydoo.kubernetes.handlers.FindPodByNameHandler;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.LabelSelector;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.LocalPortForward;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.awaitility.Awaitility;
import org.awaitility.core.ConditionTimeoutException;

/**
 * Wraps a fabric8 client for lookups and port forwards, and tracks every forward it opens per pod
 * and local port so each can be closed later.
 */
public class KubernetesWrapper {

    public static final String PORT_FORWARD_BASE_URL = "http://127.0.0.1:";
    public static final String POD_FOUND_MESSAGE = "Pod found: ";
    public static final String POD_NOT_FOUND_MESSAGE = "Pod not found: ";
    public static final String POD_WITH_LABEL_NOT_FOUND_MESSAGE = "No pod found for label: ";
    public static final String NODE_WITH_LABEL_NOT_FOUND_MESSAGE = "No node found for label: ";
    public static final String POD_NOT_FOUND_WITH_REGEX_MESSAGE = "No Pod found for regex: ";
    public static final String TOO_MANY_PODS_FOUND_FOR_REGEX_MESSAGE = "Too many pods found for regex: ";
    public static final String PORT_FORWARDED_MESSAGE = "Port forwarded for ";
    public static final String NEW_PORT_FORWARD_LIST_MESSAGE = "New Port-Forward list for ";
    public static final String KEY_NOT_FOUND_IN_CONFIGMAP = "Configmap doesn't contain key: ";

    public static final int KUBERNETES_API_TIMEOUT_IN_SECONDS = 60;
    public static final int KUBERNETES_API_POLLING_IN_SECONDS = 5;

    protected KubernetesClient kubernetesClient;
    /**
     * Keyed by Pod object, then local port; a second forward on the same pod and local port
     * replaces the earlier entry without closing it.
     */
    protected Map<Pod, Map<Integer, LocalPortForward>> openPortForwards;

    {
        // Hashtable rejects null keys and values, so a null pod or forward can never be stored
        // here.
        openPortForwards = new Hashtable<>();
    }

    public KubernetesWrapper(KubernetesClient kubernetesClient) {
        this.kubernetesClient = kubernetesClient;
    }

    /**
     * Regex lookup does not wait or retry: it fails at once if zero or several pods match.
     */
    public Pod openPortForward(Pattern podNameRegex, String namespace, int localPort, int targetPort, boolean testPortForward) {
        Pod pod = findPod(podNameRegex, namespace);
        openPortForward(localPort, targetPort, namespace, pod, testPortForward);
        return pod;
    }

    public Pod openPortForward(String podName, String namespace, int localPort, int targetPort, boolean testPortForward) {
        Pod pod = findPod(podName, namespace);
        openPortForward(localPort, targetPort, namespace, pod, testPortForward);
        return pod;
    }

    public Pod openPortForward(String labelKey, String labelValue, String namespace, int localPort, int targetPort, boolean testPortForward) {
        Pod pod = findPod(labelKey, labelValue, namespace);
        openPortForward(localPort, targetPort, namespace, pod, testPortForward);
        return pod;
    }

    /**
     * Finds a pod within a namespace by pod name. Waits KUBERNETES_API_TIMEOUT_IN_SECONDS on the pod to be found.
     * If the pod can not be found this method throws a runtime exception.
     *
     * @param podName The name of the pod to look for.
     * @param namespace The namespace where the pod should be found.
     * @return A Pod object that is found.
     */
    public Pod findPod(String podName, String namespace) {

        Callable<Boolean> handler = new FindPodByNameHandler(this.kubernetesClient, podName, namespace);
        // Polls every 5 seconds for up to 60; on timeout the ConditionTimeoutException propagates
        // and the lookup below is never reached.
        this.syncWaitForHandler(handler, String.format("Could not find pod by name [%s].", podName));

        // Fetched again after the wait, so a pod deleted in between yields null and a
        // NoSuchElementException.
        Pod pod = this.kubernetesClient.pods().inNamespace(namespace).withName(podName).get();
        if (pod == null) {
            handleNoSuchElement(POD_NOT_FOUND_MESSAGE, podName);
        } else {
            LoggingHelper.info(POD_FOUND_MESSAGE + podName);
        }
        return pod;
    }

    private void syncWaitForHandler(Callable<Boolean> handler, String errorMessage) {

        try {
            // Awaitility checks the handler repeatedly until it returns true or the time limit
            // passes.
            Awaitility.await()
                    .atMost(KUBERNETES_API_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .with()
                    .pollInterval(KUBERNETES_API_POLLING_IN_SECONDS, TimeUnit.SECONDS)
                    .until(handler);
        } catch (ConditionTimeoutException e) {
            LoggingHelper.error(errorMessage, e);

            //rethrow the ConditionTimeoutException
            throw e;
        }
    }

    /**
     * Always throws, so callers never continue past it; the return after it only satisfies the
     * compiler.
     */
    private void handleNoSuchElement(String message, String element) {
        // The constant already ends in a space, so the message holds two spaces, e.g. "Pod not
        // found:  web".
        String errorMessage = String.format("%s %s", message, element);
        NoSuchElementException exception = new NoSuchElementException(errorMessage);

        LoggingHelper.error(errorMessage, exception);
        throw exception;
    }

    /**
     * Finds a pod with a label in a namespace. Waits KUBERNETES_API_TIMEOUT_IN_SECONDS on the pod to be found.
     * If the pod can not be found this method throws a runtime exception.
     *
     * @param labelKey The key of the label to look for.
     * @param labelValue The value of the label to match.
     * @param namespace The namespace of the cluster where the pod should be found.
     * @return A Pod object that is found.
     */
    public Pod findPod(String labelKey, String labelValue, String namespace) {
        String labelAsString = labelKey + "=" + labelValue;

        Callable<Boolean> handler = new FindPodByLabelHandler(this.kubernetesClient, labelKey, labelValue, namespace);
        this.syncWaitForHandler(handler, String.format("Could not find pod by label [%s].", labelAsString));

        List<Pod> podList = this.kubernetesClient.pods()
            .inNamespace(namespace)
            .withLabel(labelKey, labelValue)
            .list()
            .getItems();

        if (podList.isEmpty()) {
            handleNoSuchElement(POD_WITH_LABEL_NOT_FOUND_MESSAGE, labelAsString);
        }

        // With several pods carrying the label, the first one the API returns is used.
        Pod pod = podList.get(0);
        String parsedPodName = pod.getMetadata().getName();
        LoggingHelper.info(POD_FOUND_MESSAGE + parsedPodName);
        return pod;
    }

    /**
     * Finds a pod whose name matches a regular expression within a namespace.
     * If no pod or more than one pod matches, this method throws a runtime exception.
     *
     * @param podNamePattern The regex to match the pod's name
     * @param namespace The namespace where the pod should be found.
     * @return A Pod object that is found.
     */
    public Pod findPod(Pattern podNamePattern, String namespace) {
        Pod foundPod = null;

        // Lists every pod in the namespace on each call, without label filtering.
        List<Pod> podList = this.kubernetesClient.pods().inNamespace(namespace).list().getItems();

        for (Pod pod : podList) {
            String podName = pod.getMetadata().getName();

            Matcher matcher = podNamePattern.matcher(podName);
            // find() matches anywhere in the name, so "web" matches "web-1" and "old-web"; anchor
            // the pattern to require a full match.
            if (matcher.find()) {
                LoggingHelper.info("Found pod [" + podName + "].");
                if (foundPod != null) {
                    // Fails as soon as a second match is seen, even if more would follow.
                    handleNoSuchElement(TOO_MANY_PODS_FOUND_FOR_REGEX_MESSAGE, podNamePattern.toString());
                }
                foundPod = pod;
                // the node name is read but not used
                foundPod.getSpec().getNodeName();
            }
        }

        if (foundPod == null) {
            handleNoSuchElement(POD_NOT_FOUND_WITH_REGEX_MESSAGE, podNamePattern.toString());
        }

        return foundPod;
    }

    /**
     * Finds the node objects that matches a label specified.
     *
     * @param nodeLabelKey The key of the label to look for.
     * @param nodeLabelValue The value of the label to match.
     * @return The list of Node objects found.
     */
    public List<Node> findNode(String nodeLabelKey, String nodeLabelValue) {

        String labelAsString = nodeLabelKey + "=" + nodeLabelValue;
        // A single key=value matchLabels selector; only nodes carrying exactly that label value
        // are returned.
        LabelSelector selector = new LabelSelectorBuilder().withMatchLabels(Collections.singletonMap(nodeLabelKey, nodeLabelValue)).build();

        List<Node> nodeList = this.kubernetesClient.nodes()
                .withLabelSelector(selector)
                .list()
                .getItems();

        // An empty result is treated as an error rather than returned as an empty list.
        if (nodeList.isEmpty()) {
            handleNoSuchElement(NODE_WITH_LABEL_NOT_FOUND_MESSAGE, labelAsString);
        }

        return nodeList;
    }

    /**
     * Returns null only for a null pod; the public overloads never pass one since their lookups
     * throw first.
     */
    private LocalPortForward openPortForward(int localPort, int targetPort, String namespace, Pod pod, Boolean testPortForward) {
        if (pod == null) {
            return null;
        } else {
            String parsedPodName = pod.getMetadata().getName();
            if (openPortForwards.get(pod) == null) {
                openPortForwards.put(pod, new Hashtable<>());
                LoggingHelper.info(NEW_PORT_FORWARD_LIST_MESSAGE + parsedPodName);
            }
            // Note the argument order: the pod port comes first, then the local port.
            LocalPortForward portForward = this.kubernetesClient.pods().inNamespace(namespace).withName(parsedPodName).portForward(targetPort, localPort);
            openPortForwards.get(pod).put(localPort, portForward);

            // getLocalPort() is logged rather than localPort, so the actual bound port appears in
            // the log.
            LoggingHelper.info(PORT_FORWARDED_MESSAGE + parsedPodName + " " + PORT_FORWARD_BASE_URL + portForward.getLocalPort());

            if (testPortForward) {
                // Blocks for up to 60 seconds until an HTTP GET through the forward succeeds.
                testPortForward(portForward);
            }
            return  portForward;
        }
    }

    private void testPortForward(LocalPortForward portForward) {

        try {
            Awaitility.await()
                    .atMost(KUBERNETES_API_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                    .with()
                    .pollInterval(KUBERNETES_API_POLLING_IN_SECONDS, TimeUnit.SECONDS)
                    .until(() -> testPortForwardCallback(portForward));
        } catch (ConditionTimeoutException e) {
            LoggingHelper.error("Failed portForward is not alive yet.", e);
            //rethrow the ConditionTimeoutException
            throw e;
        }
    }

    /**
     * Any completed HTTP response counts as alive, whatever its status code; only an exception
     * means not ready.
     */
    protected boolean testPortForwardCallback(LocalPortForward portForward) {
        ResponseBody responseBody = null;
        try {
            LoggingHelper.info("Check forwarded port.");
            OkHttpClient client = new OkHttpClient();
            // Requests the root path over plain HTTP on the forwarded local port.
            Request request = new Request.Builder().get().url(PORT_FORWARD_BASE_URL + portForward.getLocalPort()).build();
            responseBody = client.newCall(request).execute().body();
            if (responseBody != null) {
                LoggingHelper.info(String.format("Response: %s", responseBody.string()));
            } else {
                LoggingHelper.info(String.format("Response: %s", "[Empty Body]"));
            }
        }
        catch (Exception e){
            LoggingHelper.error("Failed to check forwarded port.", e);
            return false;
        }
        return true;
    }

    public void closePortForward(Pod pod, int localPort) throws Throwable {
        // Throws NullPointerException if nothing was ever forwarded for this pod or this port.
        LocalPortForward localPortForward = openPortForwards.get(pod).get(localPort);

        // Closed before removal, so if close throws, the entry stays in the map.
        localPortForward.close();
        openPortForwards.get(pod).remove(localPort);
        LoggingHelper.info(String.format("Close forwarded port [%s] on [%s].", localPort, pod.getMetadata().getName()));
    }

    public String getConfigMapValue(String key, String configMapName, String namespace) {
        ConfigMap configMap = this.kubernetesClient.configMaps().inNamespace(namespace).withName(configMapName).get();
        // A missing ConfigMap, or one without string data, is reported like a missing key.
        Map<String,String> configMapData = configMap == null ? null : configMap.getData();
        String value = configMapData == null ? null : configMapData.get(key);
        if (value == null) {
            handleNoSuchElement(KEY_NOT_FOUND_IN_CONFIGMAP, key);
        }
        return value;
    }
}
