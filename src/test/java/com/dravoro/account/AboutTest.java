/*
 * Opens About from the account settings and checks that it shows the app's name and the version
 * the build declares.
 */
package com.dravoro.account;

import static org.junit.Assert.assertTrue;

import com.dravoro.apiomniapps.R;
import com.dravoro.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AboutTest extends AccountScreens {

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        openSettings();
        click(R.id.btnAbout);

        // Read from the package manager, so the expected text follows the build's versionName
        // rather than a fixed string.
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
        awaitText("Version " + version);
        assertTrue(AppHost.texts().contains("Dravoro"));
    }
}
