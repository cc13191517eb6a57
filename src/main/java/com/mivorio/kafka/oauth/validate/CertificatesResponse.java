/*
 * Declares an empty type with no fields or methods.
 */
package com.mivorio.kafka.oauth.validate;

public class CertificatesResponse {

}
