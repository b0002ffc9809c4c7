// Stand-in for the Zendesk SDK's callback, which no registry here serves.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

	public abstract void onSuccess(T result);

	public abstract void onError(ErrorResponse error);
}
