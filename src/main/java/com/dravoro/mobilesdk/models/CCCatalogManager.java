/*
 * Declares an empty class with no fields or methods.
 */
package com.dravoro.mobilesdk.models;

public class CCCatalogManager {
}
