/*
 * Tests KubernetesWrapper against the fabric8 mock API server in CRUD mode, which stores created
 * objects so later lookups see them. Before any test, one namespace gets three pods (two labelled
 * app=web, one app=db), a worker node and a config map. The tests check pod lookups by name, label
 * and name pattern, the errors when no pod or several pods match, and node and config map lookups.
 * They also open and close a port forward through a spy that exposes the open forwards.
 */
package com.draletra.scoobydoo.kubernetes;

import com.draletra.scoobydoo.WebSupport;

import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.NodeBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.LocalPortForward;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.awaitility.core.ConditionTimeoutException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

public class KubernetesWrapperTest {

    private static final String NAMESPACE = "scoobydoo";

    private KubernetesMockServer cluster;
    private KubernetesClient client;
    private KubernetesWrapper kubernetesWrapper;

    @BeforeClass
    public void startCluster() {
        // The CRUD dispatcher keeps created resources in memory; the final false turns off HTTPS
        // for the mock server.
        cluster = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        cluster.init();
        client = cluster.createClient();
        createPod("web-1", "web");
        createPod("web-2", "web");
        createPod("db-1", "db");
        client.nodes().resource(new NodeBuilder().withNewMetadata().withName("node-1")
                .addToLabels("role", "worker").endMetadata().build()).create();
        client.configMaps().inNamespace(NAMESPACE).resource(new ConfigMapBuilder().withNewMetadata()
                .withName("settings").endMetadata().addToData("mode", "mystery").build()).create();
        kubernetesWrapper = new KubernetesWrapper(client);
    }

    private void createPod(String name, String app) {
        client.pods().inNamespace(NAMESPACE).resource(new PodBuilder().withNewMetadata().withName(name)
                .addToLabels("app", app).endMetadata().withNewSpec().endSpec().build()).create();
    }

    @AfterClass(alwaysRun = true)
    public void stopCluster() {
        client.close();
        cluster.destroy();
    }

    @Test
    public void findsPodsByNameLabelAndRegex() {
        assertEquals(kubernetesWrapper.findPod("web-2", NAMESPACE).getMetadata().getName(), "web-2");
        assertEquals(kubernetesWrapper.findPod("app", "db", NAMESPACE).getMetadata().getName(), "db-1");
        assertEquals(kubernetesWrapper.findPod(Pattern.compile("^db-"), NAMESPACE).getMetadata().getName(), "db-1");

        // A pattern matching no pod and one matching both web pods each throw, so a regex lookup
        // needs exactly one match.
        assertThrows(NoSuchElementException.class, () -> kubernetesWrapper.findPod(Pattern.compile("^cache-"), NAMESPACE));
        assertThrows(NoSuchElementException.class, () -> kubernetesWrapper.findPod(Pattern.compile("^web-"), NAMESPACE));
    }

    @Test
    public void logsAPodNotFoundByNameWithinTheTimeout() throws Exception {
        // The lookup by name waits for the pod, then times out and logs the name it searched for.
        String log = WebSupport.captureLog(() -> assertThrows(ConditionTimeoutException.class,
                () -> kubernetesWrapper.findPod("no-such-pod", NAMESPACE)));
        assertTrue(log.contains("Could not find pod by name [no-such-pod]."), log);
    }

    @Test
    public void findsNodesByLabelAndConfigMapValues() {
        // findNode returns a list; node-1 is the only node created, so it comes first.
        assertEquals(kubernetesWrapper.findNode("role", "worker").get(0).getMetadata().getName(), "node-1");

        assertEquals(kubernetesWrapper.getConfigMapValue("mode", "settings", NAMESPACE), "mystery");
        assertThrows(NoSuchElementException.class, () -> kubernetesWrapper.getConfigMapValue("missing", "settings", NAMESPACE));
    }

    @Test
    public void opensAndClosesTestedPortForwards() throws Throwable {
        int localPort;
        // Binding port 0 yields a free local port; the socket is closed so the forward can bind
        // that port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            localPort = freePort.getLocalPort();
        }
        KubernetesWrapperSpy spy = new KubernetesWrapperSpy(client);

        // The last argument asks for the forward to be tested; the open forward is stored by pod
        // and then by local port.
        Pod pod = spy.openPortForward("db-1", NAMESPACE, localPort, 5432, true);
        LocalPortForward portForward = spy.getOpenPortForwards().get(pod).get(localPort);
        assertEquals(portForward.getLocalPort(), localPort);
        assertTrue(portForward.isAlive());

        spy.closePortForward(pod, localPort);
        assertFalse(portForward.isAlive());
        // Closing removes the forward but leaves an empty map under the pod.
        assertEquals(spy.getOpenPortForwards().get(pod), Map.of());
    }
}
