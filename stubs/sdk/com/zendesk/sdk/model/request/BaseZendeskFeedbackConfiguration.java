// Stand-in for the Zendesk SDK's contact configuration, which no registry here serves.
package com.zendesk.sdk.model.request;

public abstract class BaseZendeskFeedbackConfiguration {

	public abstract String getRequestSubject();
}
