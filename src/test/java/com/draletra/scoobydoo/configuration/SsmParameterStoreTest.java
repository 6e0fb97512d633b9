/*
 * Runs Configuration and SsmClientWrapper against SsmStub. The stub starts on the port of the
 * AWS_ENDPOINT_URL_SSM variable, where the SDK clients send their requests. The tests write plain
 * and secure parameters, read them back with and without decryption, and check the errors for
 * missing parameters and empty values.
 */
package com.draletra.scoobydoo.configuration;

import java.net.URI;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;

import ssm.SsmStub;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;

public class SsmParameterStoreTest {

    private SsmStub ssmStub;

    @BeforeClass
    public void startSsmStub() throws Exception {
        // Only the port is taken from the endpoint URL; the stub listens there for the whole
        // class.
        ssmStub = SsmStub.start(URI.create(System.getenv("AWS_ENDPOINT_URL_SSM")).getPort());
    }

    @AfterClass(alwaysRun = true)
    public void stopSsmStub() {
        ssmStub.stop();
    }

    @Test
    public void configurationReadsAndWritesSsmParameters() {
        Configuration config = new Configuration("test", "enabled");
        assertEquals(config.getProperty("awsParameterStore"), "enabled");

        config.setSsmParameter("/scoobydoo/from-ssm", "from the store", false);
        // getData resolves fromSsm through the store at read time, so the value put just before is
        // returned.
        assertEquals(config.getData("fromSsm"), "from the store");

        config.setSsmParameter("/scoobydoo/secure", "s3cret", true);
        assertEquals(config.getSsmParameter("/scoobydoo/secure", true), "s3cret");
        // Reading a secure parameter without decryption returns its stored form, not the plain
        // value.
        assertNotEquals(config.getSsmParameter("/scoobydoo/secure", false), "s3cret");

        // A value of the form ssm:<name> is looked up in the store, so a missing parameter fails
        // when read.
        config.addProperty("missingInStore", "ssm:/scoobydoo/missing");
        assertThrows(RuntimeException.class, () -> config.getData("missingInStore"));
    }

    @Test
    public void ssmClientWrapperPutsGetsAndDeletesParameters() {
        SsmClientWrapper ssmClientWrapper = new SsmClientWrapper(System.getenv("AWS_PROFILE"));
        ssmClientWrapper.putParameter("/scoobydoo/parameter", "first", false);
        ssmClientWrapper.putParameter("/scoobydoo/parameter", "second", true);
        assertEquals(ssmClientWrapper.getParameter("/scoobydoo/parameter", true, false), "second");

        ssmClientWrapper.deleteParameter("/scoobydoo/parameter");
        // With the last flag set, a missing parameter yields null; without it, the SDK's
        // ParameterNotFoundException propagates.
        assertNull(ssmClientWrapper.getParameter("/scoobydoo/parameter", false, true));
        assertThrows(ParameterNotFoundException.class,
                () -> ssmClientWrapper.getParameter("/scoobydoo/parameter", false, false));
        assertThrows(ParameterNotFoundException.class, () -> ssmClientWrapper.deleteParameter("/scoobydoo/parameter"));
        assertThrows(IllegalArgumentException.class, () -> ssmClientWrapper.putParameter("/scoobydoo/parameter", "", false));
    }
}
