package com.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.falconjoy.gp.solitaire.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Stand-in for the Android host and the player, and the game's side of asking for an avatar:
 * launches MainActivity in Robolectric, asks for an avatar at -Davatar.path as the game would,
 * grants the storage-permission prompt and prints what the player then sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarLauncher {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.avatar.setPermission(System.getProperty("avatar.path"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("dialog: " + shadowOf(dialog).getTitle());
        for (CharSequence item : shadowOf(dialog).getItems()) {
            System.out.println("  " + item);
        }
    }
}
