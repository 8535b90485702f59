/*
 * Lets the game pick an avatar from the gallery or camera, crop it to a 200x200 square with the
 * system crop activity, save it as a PNG at a path the game supplies, and report the outcome
 * through GameJniHelper.nativeSetAvatar. init must run first, because mContext and the other
 * static fields are shared by every instance. setPermission checks storage permission and either
 * asks for it (answered in onRequestPermissionsResult) or calls
 * GameJniHelper.showAvatarDialogCallBack. showAvatarDialog records the target file and launches
 * the gallery or camera. The host activity must forward onActivityResult, which passes gallery and
 * camera results to startPhotoZoom and the crop result to getImageToView and saveMyBitmap.
 */
package com.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.falconjoy.gp.solitaire.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Avatar {
    private static final String TAG = "Avatar";
    /**
     * Destination path for the saved PNG, set by showAvatarDialog and read by saveMyBitmap; being
     * static, the most recent dialog call decides where the file goes.
     */
    public static String avaterFile = "";

    /**
     * The camera writes its photo under this name in the external storage root, and the camera
     * branch of onActivityResult rebuilds the same path to find it.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";
    /**
     * These codes tell the three activity results apart in onActivityResult and must stay
     * distinct; the permission request code 1 arrives through onRequestPermissionsResult instead,
     * so sharing a value with CAMERA_REQUEST_CODE does not clash.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESULT_REQUEST_CODE = 2;

    private static Activity mContext;
    private static Handler mHandler;
    /**
     * Set by setPermission and read by onRequestPermissionsResult, which makes sure the folder
     * holding this path exists.
     */
    public static String avatarPath;

    private final static String ZH = "zh";
    private final static String ZHT = "zht";

    /**
     * Item order is fixed: index 0 opens the gallery and index 1 the camera, matching the switch
     * in the dialog's onClick. tp_items starts as the simplified list and only showAvatarDialog
     * changes it.
     */
    private String[] items = new String[] { "选择本地图片", "立即拍照" };
    private String[] items_TW = new String[] { "選擇本地圖片", "立即拍照" };
    private String[] tp_items=items;

    public static void init(Handler handler, Activity context) {
        mHandler = handler;
        mContext = context;
    }

    /**
     * Only a MEDIA_MOUNTED state counts, so storage mounted read-only is treated as absent.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "zh" picks the simplified labels and "zht" the traditional labels and title; any other code
     * keeps the simplified title and whichever list tp_items last held.
     */
    public void showAvatarDialog(String path) {
        avaterFile = path;
        Log.d(TAG, "-----avatar getCurLang = "+GameJniHelper.getCurLanguage());
        String language = GameJniHelper.getCurLanguage();
        String title = "设置您的头像";
        if(ZH.equals(language)){
            tp_items = items;
        }else{
            if (ZHT.equals(language)) {
                tp_items = items_TW;
                title = "設置您的頭像";
            }
        }
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setItems(tp_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // which is the index into tp_items, so case 0 is the gallery and case 1
                        // the camera.
                        switch (which) {
                            case 0:
                                // 打开系统图库
                                Log.d(TAG, "-----选择本地图片");
                                Intent intentFromGallery = new Intent(
                                        Intent.ACTION_PICK, null);
                                // 设置图片格式
                                intentFromGallery.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        "image/*");
                                mContext.startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
                                break;
                            case 1:
                                // 调用系统的拍照功能
                                Log.d(TAG, "-----立即拍照"+ " hasSdcard = "+hasSdcard());
                                Log.d(TAG, "-----立即拍照"+ " SDK_INT = "+Build.VERSION.SDK_INT + " N = "+Build.VERSION_CODES.N);
                                // 判断android版本N是Android 7.0 对应的API是24
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri imageUri;
                                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Without mounted storage no EXTRA_OUTPUT is set and the
                                    // camera is still launched.
                                    if(hasSdcard()){
                                        intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        File imageFile = new File (Environment
                                                .getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
                                        //从文件中创建uri
                                        imageUri = FileProvider.getUriForFile(MainActivity.app, "com.falconjoy.gp.solitaire.fileprovider", imageFile );
                                        Log.d(TAG, "-----立即拍照 imageUri = "+imageUri);
                                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    }
                                    // 启动相机
                                    mContext.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                                } else { // android版本没有达到24
                                    // Below API 24 a plain file URI can be passed to the camera
                                    // directly.
                                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    if(hasSdcard()){
                                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(new File(Environment
                                                        .getExternalStorageDirectory(),
                                                        IMAGE_FILE_NAME)));
                                    }
                                    mContext.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                                }
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling, a missing SD card and a crop that isn't saved report 1 to the
                        // game. Only a saved crop reports 2.
                        GameJniHelper.nativeSetAvatar(1);

                    }
                })
                .show();
    }

    /*
        *设置权限
        */
    public void setPermission(String path){
        Log.d(TAG, "-----setPermission");
        Log.d(TAG, "-----SDK_INT = "+Build.VERSION.SDK_INT);
        avatarPath = path;
        // Both permissions are requested together, but only the write permission is checked.
        String[] mPermissionList = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Below API 23 permissions are granted at install time, so the dialog callback runs
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check = ContextCompat.checkSelfPermission(mContext, mPermissionList[0]);
            Log.d(TAG, "-----check = "+check);
            if (check != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult, which the host activity
                // must forward; request code 1 is the one that method checks.
                mContext.requestPermissions(mPermissionList, 1);
            } else {
                GameJniHelper.showAvatarDialogCallBack();
            }
        } else {
            GameJniHelper.showAvatarDialogCallBack();
        }
    }

    @SuppressLint("SdCardPath")
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "-----Avatar onActivityResult requestCode = "+requestCode + " resultCode = "+resultCode + " data = "+data);
        // Cancelling any step ends the chain here without calling nativeSetAvatar.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:
                    if(data != null){
                        // The crop is launched from a background thread after a 100 ms pause; any
                        // exception is swallowed, so a failure here reports nothing to the game.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    Uri u=data.getData();
                                    Log.d(TAG, "-----Uri = "+u);
                                    startPhotoZoom(u);
                                }catch (Exception e){
                                }
                            }
                        }).start();
                    }
                    break;
                case CAMERA_REQUEST_CODE:
                    // The camera result is found through the file it wrote, not through data, and
                    // the URI is rebuilt exactly as it was when the camera was launched.
                    if (hasSdcard()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                    Uri imgUri;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        imgUri = FileProvider.getUriForFile(
                                                MainActivity.app,
                                                "com.falconjoy.gp.solitaire.fileprovider",
                                                new File(Environment.getExternalStorageDirectory() + "/"
                                                        + IMAGE_FILE_NAME));
                                        Log.d(TAG, "-----拍照回调 imageUri = "+imgUri);
                                    }
                                    else{
                                        File f = new File(Environment.getExternalStorageDirectory() + "/"
                                                + IMAGE_FILE_NAME);
                                        Log.d(TAG, "-----Uri = "+f.toString());
                                        imgUri = Uri.fromFile(f);
                                    }
                                    startPhotoZoom(imgUri);
                                }catch (Exception e){
                                }
                            }
                        }).start();
                    } else {
                        Toast.makeText(mContext, "no found SD card", Toast.LENGTH_LONG).show();
                        GameJniHelper.nativeSetAvatar(1);
                    }
                    break;
                // A null data intent from the crop step reports nothing to the game.
                case RESULT_REQUEST_CODE:
                    Log.d(TAG, "---RESULT_REQUEST_CODE = "+data);
                    if (data != null) {
                        getImageToView(data);
                    }
                    break;
            }
        }
    }

    public void startPhotoZoom(Uri uri) {
        Log.d(TAG, "-----startPhotoZoom uri = "+uri);
        // A null uri is only logged; the crop intent is still built and started.
        if (uri == null) {
            Log.d(TAG, "-----The uri is not exist.");
        }
        // The crop asks for a 1:1 aspect and a 200x200 output, and return-data true makes the crop
        // activity put the bitmap in the "data" extra that getImageToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        Log.d(TAG, "-----startPhotoZoom intent = "+intent);
        mContext.startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    // 保存剪裁后的图片并通知游戏
    private void getImageToView(Intent data) {

        // Null extras skip the nativeSetAvatar call.
        Bundle extras = data.getExtras();
        Log.d(TAG, "-----getImageToView extras = "+extras);
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            Log.d(TAG, "-----getImageToView photo = "+photo);
            // A null bitmap short-circuits to saved = false, so the game gets 1 and no file is
            // written.
            boolean saved = photo != null && saveMyBitmap("texasImage", photo);
            // 通知game上层回调
            GameJniHelper.nativeSetAvatar(saved ? 2 : 1);

        }
    }

    /**
     * Writes the PNG to avaterFile and ignores bitName. It returns false only when the output
     * stream cannot be opened; failures in createNewFile, compress, flush or close are logged or
     * ignored, and the result is still true.
     */
    public boolean saveMyBitmap(String bitName, Bitmap photo) {
        Log.d(TAG, "-----saveMyBitmap bitName = "+bitName + " photo = "+photo);
        Log.d(TAG, "-----saveMyBitmap avaterFile = "+avaterFile);
        File f = new File(avaterFile);
        try {
            // A failure here is only logged; opening the FileOutputStream below creates the file
            // anyway when its folder exists.
            f.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 1 is the request code used by setPermission.
        if (requestCode == 1) {
            // Only the first result, the write permission, decides the outcome.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                File path = new File(avatarPath);
                if (!path.exists()){
                    // Removes every occurrence of the avatar file name to leave the folder, for
                    // example "/sdcard/game/avatar.png" minus "avatar.png" gives "/sdcard/game/".
                    // When the name does not occur, objects[0] is the integer -1, so the folder
                    // checked is the relative path "-1".
                    Object[] objects = deleteSubString(path.toString(), GameJniHelper.getAvatarName());
                    File file = new File(objects[0].toString());
                    // isDirectory short-circuits for an existing folder; otherwise mkdirs creates
                    // it along with any missing parents.
                    if (file.isDirectory() || file.mkdirs()) {
                        GameJniHelper.showAvatarDialogCallBack();
                    } else {
                        Toast.makeText(mContext, "sorry, storage path is null",
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    GameJniHelper.showAvatarDialogCallBack();
                }

            } else {
                Toast.makeText(mContext, "sorry, this need storage permission", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Removes subString repeatedly until no match remains and returns {remaining string, count},
     * or {-1, -1} when there was no match. A removal can create a new match: "aabb" minus "ab"
     * becomes "ab", then "", with count 2. subString must be non-empty, because indexOf("")
     * returns 0 and deleting zero characters never ends the loop.
     */
    public Object[] deleteSubString(String oriStr, String subString){
        int count = 0;
        int len = subString.length();
        StringBuffer sb = new StringBuffer(oriStr);
        while(true) {
            int i = sb.indexOf(subString);
            if (i == -1) {
                break;
            }
            count++;

            sb.delete(i, i + len);
        }
        Object[] objects = new Object[2];
        if (count != 0){
            objects[0] = sb.toString();
            objects[1] = count;
        } else {
            objects[0] = -1;
            objects[1] = -1;
        }
        return objects;
    }
}
