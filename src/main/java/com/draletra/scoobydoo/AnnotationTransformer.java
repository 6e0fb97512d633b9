/*
 * Sets the Retry class as the retry analyzer of every TestNG test annotation it transforms; as a
 * ReportPortal TestNG listener it also reports the run.
 */
package com.draletra.scoobydoo;

import com.epam.reportportal.testng.ReportPortalTestNGListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.testng.IAnnotationTransformer;
import org.testng.annotations.ITestAnnotation;

public class AnnotationTransformer extends ReportPortalTestNGListener implements IAnnotationTransformer {

    public void transform(ITestAnnotation iTestAnnotation, Class aClass, Constructor constructor, Method method) {
        iTestAnnotation.setRetryAnalyzer(Retry.class);
    }
}
