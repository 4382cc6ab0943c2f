/*
 * Builds the cross-links of a menu catalog from five flat lists. It fills each modifier group with
 * its modifiers and each category with its items. It then replaces each item's modifier-group
 * references with per-item copies that carry the item's selection-range overrides. The constructor
 * and rebuild() both run setup(), whose three passes must keep their order because the third skips
 * groups the first left empty. Setters only swap a list, so rebuild() is needed before the links
 * reflect it; the lookups scan items linearly and return null when nothing matches.
 */
package com.dravoro.mobilesdk.models.catalog;

import com.dravoro.mobilesdk.models.order.Section;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Catalog implements Serializable {

	private List<Category> categories;
	private List<Section> sections;
	private List<Item> items;
	private List<ModifierGroup> modifierGroups;
	private List<Modifier> modifiers;

	public Catalog(List<Category> categories, List<Section> sections, List<Item> items, List<ModifierGroup> modifierGroups, List<Modifier> modifiers) {
		this.categories = categories;
		this.sections = sections;
		this.items = items;
		this.modifierGroups = modifierGroups;
		this.modifiers = modifiers;
		setup();
	}

	/**
	 * Mutates the passed-in objects in place, so every list given to the constructor must be
	 * non-null.
	 */
	private void setup() {
		for (ModifierGroup group : modifierGroups) {
			// Clearing first lets repeated runs start over; a group whose first channel mod has
			// isExcluded() equal to 1 is left with no modifiers at all, which later drops it from
			// every item.
			group.getModifiers().clear();
			for (Modifier modifier : modifiers) {
				if (group.getId() == modifier.getGroupId()) {
					if (!group.getChannelModList().isEmpty() && group.getChannelModList().get(0).isExcluded() == 1) continue;
					group.getModifiers().add(modifier);
				}
			}
		}

		//Add items to their categories
		for (Category category : categories) {
			for (Item item : items) {
				if (item.isBelongToCategory(category)) {
					// getItemById stops duplicates, since this pass never clears a category's item
					// list before a rebuild adds items again.
					if (category.getItemById(item.getId()) == null) {
						if (!item.getChannelModList().isEmpty() && item.getChannelModList().get(0).isExcluded() == 1) continue;
						category.getItems().add(item);
					}
				}
			}
		}

		// Get min/max overrides of item mod group selection range
		for (Item item : items) {
			// The result follows the catalog's group order, not the order of the item's own
			// entries, and omits groups the item does not reference.
			List<ModifierGroup> modifierGroupList = new ArrayList<>();
			for (ModifierGroup group : modifierGroups) {
				if (item.isValidModifierGroup(group)) {
					if (!group.getChannelModList().isEmpty() && group.getChannelModList().get(0).isExcluded() == 1) continue;
					if (group.getModifiers().isEmpty()) continue;

					// The item's entries serve here only as override holders: a catalog group with
					// min 0 and max 3, matched by an entry with max 1 and min 0, yields a copy
					// with max 1 and min 0, because a zero override never replaces the catalog
					// value.
					for (ModifierGroup modifierGroup : item.getModifierGroups()) {
						if (modifierGroup.getId() == group.getId()) {
							// the item's own copy of the group, so its overrides don't reach other items sharing it
							ModifierGroup own = new ModifierGroup(group.getId(), group.getName(), group.getModifiers());
							// The copy shares the catalog group's modifiers and channel-mod lists
							// by reference, so only the min and max values are per item.
							own.setAccountId(group.getAccountId());
							own.setExternalId(group.getExternalId());
							own.setChannelModList(group.getChannelModList());
							own.setMinRequired(group.getMinRequired());
							own.setMaxAllowed(group.getMaxAllowed());
							group = own;
							if (modifierGroup.getMaxAllowed() != 0) {
								group.setMaxAllowed(modifierGroup.getMaxAllowed());
							}
							if (modifierGroup.getMinRequired() != 0) {
								group.setMinRequired(modifierGroup.getMinRequired());
							}
						}
					}
					modifierGroupList.add(group);
				}
			}
			// On a later rebuild these copies become the override source, so overrides already
			// applied carry over.
			item.setModifierGroups(modifierGroupList);
		}
	}

	public void rebuild() {
		setup();
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public List<ModifierGroup> getModifierGroups() {
		return modifierGroups;
	}

	public void setModifierGroups(List<ModifierGroup> modifierGroups) {
		this.modifierGroups = modifierGroups;
	}

	public List<Modifier> getModifiers() {
		return modifiers;
	}

	public void setModifiers(List<Modifier> modifiers) {
		this.modifiers = modifiers;
	}

	/**
	 * Returns the last item whose external id equals the argument, or null; each item's external
	 * id must be non-null.
	 */
	public Item getItemFromExternalId(String externalId) {
        Item result = null;
        for (int i = 0; i < items.size(); i++)
        {
            Item item = items.get(i);
            if (item.getExternalId().equals(externalId)) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Same last-match scan, comparing numeric ids.
     */
    public Item getItemFromCatalogId(long id) {
        Item result = null;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.getId() == id) {
                result = item;
            }
        }
        return result;
    }

    /**
     * Same last-match scan by SKU; each item's SKU must be non-null.
     */
    public Item getItemFromCatalogSku(String itemSku) {
		Item result = null;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			if (item.getSku().equals(itemSku)) {
				result = item;
			}
		}
		return result;
	}

}
