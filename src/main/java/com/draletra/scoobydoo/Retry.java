/*
 * Decides whether TestNG reruns a failed test. Retries are capped by the RETRY_NUMBER environment
 * variable, or by ANALYSIS_RETRY_NUMBER for methods annotated with WaitForAnalysis. Methods
 * annotated with ShouldNotBeRetried are not rerun. Both limits are read once per instance, which
 * also holds the count of retries granted so far.
 */
package com.draletra.scoobydoo;

import java.lang.annotation.Annotation;
import java.util.Optional;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

public class Retry implements IRetryAnalyzer {

    private final int analysisMaxTries;
    private final int maxTries;
    /**
     * One counter serves both limits and never resets within an instance.
     */
    private int count = 0;

    public Retry() {
        // An unset or blank variable means 0, so no retries. A non-integer value is logged and its
        // NumberFormatException escapes the constructor.
        this.analysisMaxTries = getRetryNumber("ANALYSIS_RETRY_NUMBER").orElse(0);
        this.maxTries = getRetryNumber("RETRY_NUMBER").orElse(0);
    }

    /**
     * This method will be called by TestNG for every @Test case.<br>
     * If a test fails, it can be re-executed if there are retries remaining.
     *
     * @param result The result of the test.
     * @return true if the test should be re-executed; false otherwise.
     */
    @Override
    public boolean retry(ITestResult result) {
        if (result.isSuccess()) {
            result.setStatus(ITestResult.SUCCESS);
            return false;
        } else if (hasShouldNotBeRetriedAnnotation(result)){
            return false;
        } else {
            // Example: with RETRY_NUMBER=2 a failing test is rerun twice, and its third failure
            // returns false.
            int targetMaxTries = hasWaitForAnalysisAnnotation(result) ? analysisMaxTries : this.maxTries;
            if (count < targetMaxTries) {
                count++;
                return true;
            } else {
                return false;
            }
        }
    }

    private Optional<Integer> getRetryNumber(String envVarName) {
        String envValue = System.getenv(envVarName);
        if (envValue == null || envValue.isBlank()) {
            return Optional.empty();
        } else {
            try {
                return Optional.of(Integer.parseInt(envValue));
            } catch (NumberFormatException e) {
                String errorMessage = "Value [" + envValue + "] for key '" + envVarName +
                        "' is not valid. It as to be an integer.";
                LoggingHelper.error(errorMessage, e);
                throw e;
            }
        }
    }

    private boolean hasShouldNotBeRetriedAnnotation(ITestResult result) {
        return hasAnnotation(result, ShouldNotBeRetried.class);
    }

    private boolean hasWaitForAnalysisAnnotation(ITestResult result) {
        return hasAnnotation(result, WaitForAnalysis.class);
    }

    /**
     * Checks the test method itself, not its class.
     */
    private boolean hasAnnotation(ITestResult result, Class<? extends Annotation> annotation) {
        return result.getMethod().getConstructorOrMethod().getMethod().isAnnotationPresent(annotation);
    }
}
