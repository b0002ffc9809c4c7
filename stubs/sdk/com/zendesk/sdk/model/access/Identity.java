// Stand-in for the Zendesk SDK's user identity, which no registry here serves.
package com.zendesk.sdk.model.access;

public interface Identity {
}
