/*
 * Opens the flex accounts from settings and checks that a seeded account is listed with its
 * balance.
 */
package com.dravoro.account;

import com.dravoro.apiomniapps.R;

import org.junit.Test;

public class FlexAccountsTest extends AccountScreens {

    @Test
    public void theCustomersFlexAccountsShowTheirBalances() {
        openSettings();
        await(() -> view(R.id.btnFlexAccounts).isShown());
        click(R.id.btnFlexAccounts);

        awaitText("Campus Meal Plan");
        rowShowing(R.id.recyclerView, "$100.00");
    }
}
