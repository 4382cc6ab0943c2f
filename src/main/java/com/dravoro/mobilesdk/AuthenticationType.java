package com.dravoro.mobilesdk;

/**
 * PRE: calls made before the customer logs in (only the API keys are required).
 * POST: calls made after login, with the customer's auth token.
 */
public enum AuthenticationType {
	PRE,
	POST
}
