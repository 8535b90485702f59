/*
 * Robolectric tests drive the avatar flow through MainActivity's static Avatar: setPermission with
 * a target path, the storage-permission answer, the choice dialog, then picker, camera and crop
 * results fed back as activity results. Helpers either grant permissions up front or answer the
 * prompt, poll for activities started off the main thread, and deliver results while idling the
 * main looper so posted work runs. What the game hears is read from ShadowGameJniHelper.results,
 * where each nativeSetAvatar value is appended; 1 and 2 carry the meanings GameJniHelper
 * documents.
 */
package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.falconjoy.gp.solitaire.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    /**
     * The order matters, since assertArrayEquals compares the requested permissions in this order.
     */
    private static final String[] STORAGE = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private String path;

    @Before
    public void start() {
        // The list is static and outlives each test, so it is emptied before MainActivity is
        // built.
        ShadowGameJniHelper.results.clear();
        // setup() runs onCreate, which replaces MainActivity.app and MainActivity.avatar, so each
        // test starts with a fresh Avatar.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        path = new File(tmp.getRoot(), "me.png").getPath();
    }

    private AlertDialog askWithPermission() {
        // Granted ahead of the call, so setPermission asks for nothing and goes straight on to the
        // dialog.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        MainActivity.avatar.setPermission(path);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void askAndGrant(File avatar) {
        MainActivity.avatar.setPermission(avatar.getPath());
        // Feeds the grant through MainActivity's forwarding, with the request code 1 that
        // setPermission uses and both entries granted in STORAGE order.
        activity.onRequestPermissionsResult(1, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult next() throws InterruptedException {
        // The crop is started from Avatar's worker thread about 100 ms after the answer.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Up to 300 tries of 10 ms, about three seconds, after which null is returned if nothing
        // started.
        for (int i = 0; next == null && i < 300; i++) {
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        return next;
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Delivers the result to the activity's onActivityResult, which passes it to the Avatar;
        // idling then runs what that posts to the main thread.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void askingOpensDialogWithPermissionElseRequestsBoth() {
        // Nothing is granted yet, so this only requests the permissions and no dialog follows.
        MainActivity.avatar.setPermission(path);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertNotNull(askWithPermission());
    }

    @Test
    public void grantedPermissionMakesMissingFolderThenOpensDialog() throws Exception {
        File folder = new File(tmp.getRoot(), "a/b");
        askAndGrant(new File(folder, "me.png"));
        assertTrue(folder.isDirectory());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The folder is there now, the avatar file not yet.
        askAndGrant(new File(folder, "me.png"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // A folder that can't be made: its parent is a file.
        askAndGrant(new File(tmp.newFile("blocked"), "me.png"));
        // The failed folder ends in this toast, and the count staying at 2 shows no dialog opened.
        assertEquals("sorry, storage path is null", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void dialogFollowsLanguageAndCancelTellsGameOne() {
        // Locale.setDefault changes the JVM-wide default that getCurLanguage reads, here giving
        // "zh".
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        AlertDialog dialog = askWithPermission();
        assertEquals("设置您的头像", shadowOf(dialog).getTitle().toString());
        assertEquals("[选择本地图片, 立即拍照]", Arrays.toString(shadowOf(dialog).getItems()));

        // Cancelling reports 1 to the game and nothing else.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(1), ShadowGameJniHelper.results);

        // TAIWAN has country TW, so the language becomes "zht" and the traditional texts appear.
        Locale.setDefault(Locale.TAIWAN);
        dialog = askWithPermission();
        assertEquals("設置您的頭像", shadowOf(dialog).getTitle().toString());
        assertEquals("[選擇本地圖片, 立即拍照]", Arrays.toString(shadowOf(dialog).getItems()));
    }

    @Test
    public void galleryPickIsCroppedAndSavedAsPng() throws Exception {
        // Item 0 is the gallery choice and item 1 the camera.
        shadowOf(askWithPermission()).clickOnItem(0);
        ShadowActivity.IntentForResult picker = next();
        assertEquals(0, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(picker, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = next();
        // The crop is requested with code 2 on the picked image's URI.
        assertEquals(2, crop.requestCode);
        assertEquals(picked, crop.intent.getData());

        // The crop answer carries a Bitmap under the "data" extra, which ends up written to path.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        byte[] png = Files.readAllBytes(new File(path).toPath());
        // In every PNG file, bytes 1 to 3 spell "PNG" after the first signature byte.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(Collections.singletonList(2), ShadowGameJniHelper.results);
    }

    @Test
    public void cropThatIsNotSavedTellsGameOne() {
        assertTrue(new File(path).mkdir()); // the avatar path is a folder, so it can't be written
        askWithPermission();
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Results are fed straight to the Avatar with crop code 2; askWithPermission is only
        // needed here to set the avatar path.
        MainActivity.avatar.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // An answer lacking the "data" extra is also reported as 1, giving two entries in all.
        MainActivity.avatar.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("x", 1));
        assertEquals(Arrays.asList(1, 1), ShadowGameJniHelper.results);
    }

    @Test
    public void cameraPhotoFromProviderGoesToCropper() throws Exception {
        // Marking storage mounted lets the camera answer go on to the crop; compare the next test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(askWithPermission()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = next();
        assertEquals(1, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to this content URI from the app's file provider, and the same URI is
        // later handed to the cropper.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.falconjoy.gp.solitaire.fileprovider", output.getAuthority());
        assertEquals("faceImage.jpg", output.getLastPathSegment());

        // The answer carries no Intent, yet the crop is still made on the output URI.
        answer(camera, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = next();
        assertEquals(2, crop.requestCode);
        assertEquals(output, crop.intent.getData());
    }

    @Test
    public void cameraWithoutStorageShowsToastAndTellsGameOne() throws Exception {
        // Storage is not marked mounted here, unlike the previous test.
        shadowOf(askWithPermission()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = next();
        assertEquals(1, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        answer(camera, Activity.RESULT_OK, null);
        assertEquals("no found SD card", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(1), ShadowGameJniHelper.results);
    }

    @Test
    public void cancelledResultEndsFlowWithoutCallingGame() throws Exception {
        shadowOf(askWithPermission()).clickOnItem(0);
        // The result is cancelled even though a URI is attached, so only resultCode stops the
        // crop.
        answer(next(), Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://x/1")));
        // This is longer than the worker's delay before a crop starts, so a crop started in error
        // would be seen.
        Thread.sleep(300);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowGameJniHelper.results.isEmpty());
    }

    @Test
    public void deleteSubStringRepeatsFromStartAndMarksNoMatch() {
        // "aabb" loses "ab" at index 1 and becomes "ab", then loses it again and becomes "", so
        // the count is 2.
        assertArrayEquals(new Object[] { "", 2 }, MainActivity.avatar.deleteSubString("aabb", "ab"));
        assertArrayEquals(new Object[] { -1, -1 }, MainActivity.avatar.deleteSubString("abc", "x"));
    }

    @Test
    public void curLanguageTellsTraditionalFromOtherChinese() {
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("zht", GameJniHelper.getCurLanguage());
        // A Hant script with no country also gives "zht".
        Locale.setDefault(Locale.forLanguageTag("zh-Hant"));
        assertEquals("zht", GameJniHelper.getCurLanguage());
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh", GameJniHelper.getCurLanguage());
        // Outside Chinese, the plain language code comes back.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", GameJniHelper.getCurLanguage());
    }
}
