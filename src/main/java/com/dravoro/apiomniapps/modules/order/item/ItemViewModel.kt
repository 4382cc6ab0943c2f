/*
 * Holds the editing state for one order item: its displayed quantity and the modifiers picked in
 * each modifier group. The screen observes quantity and modifiers, calls the quantity methods and
 * onModifierSelected as the user acts, and then calls save. Selections live in _appliedModifiers,
 * keyed by the group id as a string, and every change reposts that same map to modifiers. Nothing
 * is written back to the item or passed to CCOrderManager until save passes validation.
 */
package com.dravoro.apiomniapps.modules.order.item

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.catalog.Modifier
import com.dravoro.mobilesdk.models.catalog.ModifierGroup
import com.dravoro.mobilesdk.models.order.OrderItem

/**
 * isUpdating decides how init seeds the selections and whether save updates the item or adds it.
 */
class ItemViewModel(
    val orderItem: OrderItem,
    val isUpdating: Boolean = false,
    application: Application
): BaseViewModel(application) {

    /**
     * Selections are kept in pick order, because a group that is full drops index 0 first.
     */
    private val _appliedModifiers: MutableMap<String, List<Modifier>> = mutableMapOf()

    val isItemUploaded = MutableLiveData<Boolean>()
    val quantity = MutableLiveData<String>()
    val modifiers = MutableLiveData<Map<String, List<Modifier>>>()

    init {
        if(isUpdating) {
            orderItem.appliedModifiersGroups.forEach {
                _appliedModifiers[it.id.toString()] = it.modifiers
            }
        } else {
            applyPreCheckedModifiers()
        }
        // Per-unit items show the quantity as it is, so 1.5 stays "1.5". Other items are
        // truncated, so 2.7 shows as "2". Every quantity update below uses the same rule.
        if(orderItem.item.pricingType == "per_unit") {
            quantity.postValue(orderItem.displayQuantity().toString())
        } else {
            quantity.postValue(orderItem.displayQuantity().toInt().toString())
        }

        modifiers.postValue(_appliedModifiers)
    }

    private fun applyPreCheckedModifiers() {

        // Goes through onModifierSelected so the maxAllowed limits still apply. With maxAllowed 1
        // and two pre-checked modifiers, only the last one stays selected.
        orderItem.item.modifierGroups.forEach { modifierGroup ->
            modifierGroup.modifiers.filter { it.isPreChecked }.forEach { modifier ->
                onModifierSelected(modifierGroup, modifier, true)
            }
        }

    }

    fun refreshQuantity() {
        if(orderItem.item.pricingType == "per_unit") {
            quantity.postValue(orderItem.displayQuantity().toString())
        } else {
            quantity.postValue(orderItem.displayQuantity().toInt().toString())
        }

    }

    fun incrementQuantity() {
        // A stock-dependent item stops growing once its displayed quantity reaches stockCount. The
        // quantity is reposted even when it did not change.
        if(orderItem.item.isStockDependent) {
            if(orderItem.displayQuantity() < orderItem.item.stockCount) {
                orderItem.incrementQuantity()
            }
        } else {
            orderItem.incrementQuantity()
        }

        if(orderItem.item.pricingType == "per_unit") {
            quantity.postValue(orderItem.displayQuantity().toString())
        } else {
            quantity.postValue(orderItem.displayQuantity().toInt().toString())
        }
    }

    fun decrementQuantity() {
        orderItem.decrementQuantity()
        if(orderItem.item.pricingType == "per_unit") {
            quantity.postValue(orderItem.displayQuantity().toString())
        } else {
            quantity.postValue(orderItem.displayQuantity().toInt().toString())
        }
    }

    fun onModifierSelected(group: ModifierGroup, modifier: Modifier, isSelected: Boolean) {
        val mutableList = _appliedModifiers[group.id.toString()]?.toMutableList() ?: mutableListOf()

        if(isSelected) {
            // maxAllowed 1 acts as a single choice, so the new pick replaces the old one. A larger
            // limit that is already reached drops the oldest pick: with max 2, [A, B] plus C gives
            // [B, C]. maxAllowed 0 sets no limit here.
            if(group.maxAllowed == 1) {
                mutableList.clear()
            } else if(group.maxAllowed != 0 && group.maxAllowed == mutableList.size) {
                if(mutableList.size > 0)
                    mutableList.removeAt(0)
            }

            mutableList.add(modifier)
        } else {
            // Removes every entry with this id. A group emptied this way stays in the map as an
            // empty list.
            mutableList.removeAll { it.id == modifier.id }
        }
        _appliedModifiers[group.id.toString()] = mutableList
        modifiers.postValue(_appliedModifiers)
    }

    fun save(instructions: String, recommendedDiscount: String): Boolean {

        if(!validateModifiers()) {
            return false
        }

        val finalModifierGroups = mutableListOf<ModifierGroup>()

        // Keeps only ids that match one of the item's catalog groups. Empty selections still
        // become groups.
        for ((id, list) in _appliedModifiers) {
            orderItem.item.modifierGroups.find { it.id.toString() == id }?.let {
                finalModifierGroups.add(ModifierGroup(it.id, it.name ?: "", list))
            }
        }

        orderItem.appliedModifiersGroups = finalModifierGroups
        orderItem.instruction = instructions

        if(isUpdating) {
            CCOrderManager.shared.updateItem(orderItem)
        } else {
            CCOrderManager.shared.addItem(orderItem)
        }

        return true
    }

    private fun validateModifiers(): Boolean {
        var isValidated = true
        for (modifierGroup in orderItem.item?.modifierGroups ?: listOf()) {
            val modifierGroupId = modifierGroup.id
            var groupSelectedModifiers = _appliedModifiers[modifierGroupId.toString()] ?: listOf()

            // A required group below minRequired reports that and skips the max check. Every
            // failure posts to the same LiveData, so an observer may see only the last message.
            if(modifierGroup.isRequired) {
                if(groupSelectedModifiers.size < modifierGroup.minRequired) {
                    isValidated = false
                    getTitleAndMessage().postValue(Pair("Required", "You must select atleast ${modifierGroup.minRequired} modifier(s) from the ${modifierGroup.displayName() ?: ""} group."))
                    continue
                }
            }


            if(modifierGroup.maxAllowed != 0 && modifierGroup.maxAllowed < groupSelectedModifiers.size) {
                isValidated = false
                getTitleAndMessage().postValue(Pair("Max Allowed", "You cannot select more than ${modifierGroup.maxAllowed} modifier(s) from the ${modifierGroup.displayName() ?: ""} group."))
            }
        }

        return isValidated
    }

    fun onSetQuantity(value: String) {
        orderItem.quantity = value.toDouble()
        refreshQuantity()
    }

}
