package com.draletra.scoobydoo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Using this annotation indicates that the test performs validations based on the analysis results.<br>
 * In case such a test fails, it is re-executed up to the number of times given by the ANALYSIS_RETRY_NUMBER
 * environment variable instead of RETRY_NUMBER.
 * <br><br>
 * This annotation is an augmentation of the {@link Retry} retry logic.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface WaitForAnalysis {
}
