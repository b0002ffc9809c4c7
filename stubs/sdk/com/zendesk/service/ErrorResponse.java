// Stand-in for the Zendesk SDK's error description, which no registry here serves.
package com.zendesk.service;

public interface ErrorResponse {

	int getStatus();

	String getResponseBody();

	String getResponseBodyType();

	boolean isHTTPError();

	boolean isConversionError();

	boolean isNetworkError();
}
