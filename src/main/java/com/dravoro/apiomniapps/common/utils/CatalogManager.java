/*
 * Keeps one process-wide product catalog and loads it from the data service. initialize starts a
 * background task that pages through every category and catalog section, then caches the new
 * Catalog and hands it to the callback on the main thread; its items, modifier groups and
 * modifiers begin empty. The fetch methods run synchronously on the caller's thread, throw service
 * errors to the caller, and append what they load into the cached catalog when one exists,
 * rebuilding it afterwards.
 */
package com.dravoro.apiomniapps.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dravoro.apiomniapps.common.interfaces.ICatalogInitCallback;
import com.dravoro.mobilesdk.CCDataService;
import com.dravoro.mobilesdk.models.catalog.Catalog;
import com.dravoro.mobilesdk.models.catalog.Category;
import com.dravoro.mobilesdk.models.catalog.Item;
import com.dravoro.mobilesdk.models.catalog.Modifier;
import com.dravoro.mobilesdk.models.catalog.ModifierGroup;
import com.dravoro.mobilesdk.models.order.Section;
import com.dravoro.mobilesdk.models.pagination.CategoriesResponse;
import com.dravoro.mobilesdk.models.pagination.ItemsResponse;
import com.dravoro.mobilesdk.models.pagination.ModifierGroupsResponse;
import com.dravoro.mobilesdk.models.pagination.SectionsResponse;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogManager {

    private final String TAG = "CatalogManager";
    private final String channel = "Mobile";
    private int mLimit = 500;
    /**
     * Null until the first successful load completes in onPostExecute; every fetch method checks
     * for null before appending to it.
     */
    private Catalog mCatalog;

    private static  CatalogManager mInstance;
    private CatalogManager () {
    }
    public static CatalogManager shared() {
        if (mInstance == null) {
            mInstance = new CatalogManager();
        }
        return mInstance;
    }

    //region Catalog

    public void initialize(long companyId, Context context, ICatalogInitCallback callback) {
        // Only exceptions thrown while starting the task land here; failures inside the background
        // work reach the callback through onPostExecute instead.
        try {
            fetchCatalog(companyId, callback);
        } catch (Exception e) {
            String msg = String.format("Fatal error while initializing product catalog. Reason: %s", e.getMessage());
            CCUtils.logClientException(context, msg, e);
            Log.e(TAG, msg, e);
            if (callback != null) {
                callback.onCatalogInitializationFailure(msg);
            }
        }
    }


    public Catalog getCatalog() {
        return mCatalog;
    }

    private void setCatalog(Catalog catalog) {
        mCatalog = catalog;
    }



    @SuppressLint("StaticFieldLeak")
    private void fetchCatalog(long companyId, ICatalogInitCallback callback) {
        new AsyncTask<Void, Void, Catalog>(){
            // Written on the background thread when loading fails and read in onPostExecute, which
            // runs after doInBackground returns.
            String error;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Catalog doInBackground(Void... voids) {
                Catalog catalog;

                List<Category> allCategories = new ArrayList<>();
                List<Section> allSections = new ArrayList<>();
                List<Item> allItems = new ArrayList<>();
                List<ModifierGroup> allModifierGroups = new ArrayList<>();
                List<Modifier> allModifiers = new ArrayList<>();

                // Each loop starts at offset 0 and follows getNextOffset until the response
                // reports its last page; for example, 1200 categories served 500 per page take
                // three requests.
                try {
                    CategoriesResponse categoriesResponse = CCDataService.shared().getCategories(companyId, 0, mLimit);
                    allCategories.addAll(categoriesResponse.getData());
                    while (!categoriesResponse.hasReachedLastPage()) {
                        categoriesResponse = CCDataService.shared().getCategories(
                                companyId, categoriesResponse.getNextOffset(), mLimit);
                        allCategories.addAll(categoriesResponse.getData());
                    }

                    SectionsResponse sectionsResponse = CCDataService.shared()
                            .getCatalogSections(companyId, 0, mLimit);
                    allSections.addAll(sectionsResponse.getData());
                    while (!sectionsResponse.hasReachedLastPage()) {
                        sectionsResponse = CCDataService.shared().getCatalogSections(
                                companyId, sectionsResponse.getNextOffset(), mLimit);
                        allSections.addAll(sectionsResponse.getData());
                    }

                    // The item, modifier group and modifier lists are passed in empty; fetchItems
                    // and fetchModifiers fill them later.
                    catalog = new Catalog(allCategories, allSections, allItems, allModifierGroups, allModifiers);
                } catch (Exception e) {
                    // Any failure during paging discards what was gathered so far, so a partial
                    // catalog is never delivered.
                    error = e.getLocalizedMessage();
                    catalog = null;
                }
                return catalog;
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                super.onPostExecute(catalog);
                // A null result means doInBackground failed, so any previously cached catalog is
                // kept and only the error message is reported.
                if (catalog != null) {
                    setCatalog(catalog);
                    callback.onCatalogInitializationSuccess(catalog);
                } else {
                    callback.onCatalogInitializationFailure(error);
                }
            }
        }.execute();
    }

    public List<Item> fetchItems(long companyId, Category category) throws Exception {
        // A single request with no paging, unlike the SKU overload below.
        ItemsResponse response = CCDataService.shared().getItems(companyId, category.getId());
        // Copied into a new list, so the caller gets a list of its own.
        List<Item> items = new ArrayList<>(response.getData());
        if (getCatalog() != null) {
            // Items are appended as returned, with no check against items the catalog already
            // holds.
            getCatalog().getItems().addAll(items);
            getCatalog().rebuild();
        }
        return items;
    }

    public List<ModifierGroup> fetchModifiers(long companyId, Item item) throws Exception {
        ModifierGroupsResponse response = CCDataService.shared()
                .getModifierGroups(companyId, item.getId());
        List<ModifierGroup> modifierGroups = new ArrayList<>(response.getData());
        if (getCatalog() != null) {
            getCatalog().getModifierGroups().addAll(modifierGroups);
            // Groups are appended whole, while their modifiers are merged into the catalog's flat
            // list by ID: a group with A, B, C where B is already known adds A, stops at B and
            // never checks C. Each added modifier goes straight into that list, so a later group
            // containing A sees it as known.
            groups:
            for (ModifierGroup modifierGroup : modifierGroups) {
                for (int j = 0; j < modifierGroup.getModifiers().size(); j++) {
                    for (int k = 0; k < getCatalog().getModifiers().size(); k++) {
                        if (getCatalog().getModifiers().get(k).getId() == modifierGroup.getModifiers().get(j).getId()) {
                            // once a modifier of this group is already known, the rest of the group is skipped
                            continue groups;
                        }
                    }
                    getCatalog().getModifiers().add(modifierGroup.getModifiers().get(j));
                }
            }
            getCatalog().rebuild();
        }
        return modifierGroups;
    }

    public List<Item> fetchItems(long companyId, Category category, List<String> skus) throws Exception {
        List<Long> categoriesIds = new ArrayList<>();
        // A null category sends an empty ID list, leaving the SKUs and the empty keyword as the
        // only filters.
        if (category != null) {
            categoriesIds.add(category.getId());
        }
        ItemsResponse response = CCDataService.shared()
                .getItems(companyId, 0, mLimit, categoriesIds, skus, "");
        List<Item> allItems = new ArrayList<>(response.getData());
        // Pages to the last page so every matching item is returned.
        while (!response.hasReachedLastPage()) {
            response = CCDataService.shared().getItems(companyId, response.getNextOffset(), mLimit,
                    categoriesIds, skus, "");
            allItems.addAll(response.getData());
        }
        if (getCatalog() != null) {
            getCatalog().getItems().addAll(allItems);
            getCatalog().rebuild();
        }
        return allItems;
    }

    /**
     * Returns only the first page, at most mLimit results, and does not add them to the cached
     * catalog.
     */
    public List<Item> searchItems(long companyId, String keyword) throws Exception {
        return CCDataService.shared()
                .getItems(companyId, 0, mLimit, new ArrayList<Long>(), new ArrayList<String>(), keyword)
                .getData();
    }
    //endregion
}
