/*
 * Receives the result of a catalog load: the built catalog on success, or an error message.
 */
package com.dravoro.apiomniapps.common.interfaces;

import com.dravoro.mobilesdk.models.catalog.Catalog;

public interface ICatalogInitCallback {
    void onCatalogInitializationSuccess(Catalog catalog);
    void onCatalogInitializationFailure(String error);
}
