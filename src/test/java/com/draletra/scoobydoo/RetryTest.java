/*
 * Runs RetriedChecks in a nested TestNG run with AnnotationTransformer as a listener, then checks
 * each test's run counter.
 */
package com.draletra.scoobydoo;

import java.util.List;

import org.testng.TestNG;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import static org.testng.Assert.assertEquals;

public class RetryTest {

    @Test
    public void annotationTransformerRetriesFailedTestsByTheirAnnotations() {
        XmlSuite suite = new XmlSuite();
        suite.setName("retries");
        suite.addListener(AnnotationTransformer.class.getName());
        new XmlTest(suite).setXmlClasses(List.of(new XmlClass(RetriedChecks.class)));
        // Passing false turns off TestNG's default listeners, so the nested run writes no reports.
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(List.of(suite));

        testng.run();

        // RETRY_NUMBER is 2 and ANALYSIS_RETRY_NUMBER is 3 in the build's test run.
        assertEquals(RetriedChecks.PLAIN_RUNS.get(), 3);
        // Each count is the first run plus its retries: 1+2 for the plain test, 1+3 for the one
        // waiting for analysis, and 1 for the one not retried.
        assertEquals(RetriedChecks.WAITING_FOR_ANALYSIS_RUNS.get(), 4);
        assertEquals(RetriedChecks.NOT_RETRIED_RUNS.get(), 1);
    }
}
