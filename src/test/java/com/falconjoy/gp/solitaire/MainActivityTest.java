/*
 * Starts MainActivity under Robolectric and checks that onCreate publishes itself and a new Avatar
 * in the static fields, and that a permission answer reaches that Avatar.
 */
package com.falconjoy.gp.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startInitialisesAvatarAndForwardsPermissionAnswer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.app);
        assertNotNull(MainActivity.avatar);

        // A denied storage answer with code 1 can only produce the Avatar's toast if MainActivity
        // forwarded it.
        activity.onRequestPermissionsResult(1,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("sorry, this need storage permission", ShadowToast.getTextOfLatestToast());
    }
}
