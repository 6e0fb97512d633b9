/*
 * Thin layer over the AWS SSM client, authenticated with credentials from a named profile,
 * offering parameter get, put and delete. Each operation logs failures before rethrowing them. For
 * reads, the caller chooses whether a missing parameter becomes null or an exception.
 */
package com.draletra.scoobydoo.configuration;

import com.draletra.scoobydoo.LoggingHelper;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.DeleteParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterRequest;
import software.amazon.awssdk.services.ssm.model.GetParameterResponse;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;
import software.amazon.awssdk.services.ssm.model.PutParameterRequest;

public class SsmClientWrapper {
  private final SsmClient ssmClient;

  public SsmClientWrapper(String awsProfile) {
    LoggingHelper.info("Creating SSM client.");
    ssmClient = SsmClient.builder().credentialsProvider(ProfileCredentialsProvider.create(awsProfile)).build();
  }

  /**
   * withDecryption asks SSM to return SecureString values decrypted. ParameterNotFoundException is
   * caught before the general handler, so only it can become null when canBeNull is set; every
   * other error is logged and rethrown.
   */
  public String getParameter(String key, boolean encryption, boolean canBeNull) {
    if (key == null) {
      IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Key is null.");
      LoggingHelper.error("Error getting parameter.", illegalArgumentException);
      throw illegalArgumentException;
    }

    GetParameterRequest getParameterRequest =
        GetParameterRequest.builder().name(key).withDecryption(encryption).build();

    try {
      LoggingHelper.info("Getting ssm parameter with key [" + key + "].");
      GetParameterResponse response = ssmClient.getParameter(getParameterRequest);
      return response.parameter().value();
    } catch (ParameterNotFoundException parameterNotFoundException) {
      if (canBeNull) {
        LoggingHelper.debug("Parameter not found on SSM parameters store. Returning null.");
        return null;
      } else {
        LoggingHelper.error("Parameter not found on SSM parameters store.", parameterNotFoundException);
        throw parameterNotFoundException;
      }
    } catch (Exception e) {
      LoggingHelper.error("Error getting parameter.", e);
      throw e;
    }
  }

  /**
   * Rejects null or empty key and value before calling SSM; secure must be non-null because it is
   * unboxed when the request is built.
   */
  public void putParameter(String key, String value, Boolean secure) {
    if (key == null || value == null || key.isEmpty() || value.isEmpty()) {
      var illegalArgumentException = new IllegalArgumentException("Key or value is null.");
      LoggingHelper.error("Error setting SSM parameter.", illegalArgumentException);
      throw illegalArgumentException;
    }
    LoggingHelper.info("Setting key [" + key + "] with secure boolean [" + secure + "] in SSM.");
    PutParameterRequest putParameterRequest = getPutParameterRequest(key, value, secure);
    try {
      ssmClient.putParameter(putParameterRequest);
    } catch (Exception e) {
      LoggingHelper.error("Error setting parameter.", e);
      throw e;
    }
  }

  /**
   * Deleting a parameter that does not exist is logged and rethrown, not ignored.
   */
  public void deleteParameter(String key) {
    LoggingHelper.info("Deleting key [" + key + "].");
    try {
      DeleteParameterRequest deleteParameterRequest = DeleteParameterRequest.builder().name(key).build();
      ssmClient.deleteParameter(deleteParameterRequest);
    } catch (ParameterNotFoundException parameterNotFoundException) {
      LoggingHelper.error("Error getting parameter. Parameter not found on SSM parameters store.", parameterNotFoundException);
      throw parameterNotFoundException;
    } catch (Exception e) {
      LoggingHelper.error("Error getting parameter.", e);
      throw e;
    }
  }

  /**
   * A secure value is stored as SecureString, otherwise as plain String; overwrite is set, so an
   * existing parameter with the same name is replaced rather than causing an error.
   */
  private PutParameterRequest getPutParameterRequest(String key, String value, Boolean secure) {
    PutParameterRequest.Builder putParameterRequest = PutParameterRequest.builder().name(key).value(value);
    if (secure) {
      putParameterRequest.type("SecureString");
    } else {
      putParameterRequest.type("String");
    }
    putParameterRequest.overwrite(true);
    return putParameterRequest.build();
  }
}
