/*
 * Enumerates the HTTP request verbs GET, POST, PUT and DELETE.
 */
package com.dravoro.mobilesdk;

public enum RequestMethod {
	GET,
	POST,
	PUT,
	DELETE
}
