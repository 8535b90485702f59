package com.falconjoy.gp.solitaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.common.Avatar;

/**
 * The app's start: keeps itself as the app's Context and the one Avatar, and forwards the
 * activity and permission results to that Avatar.
 */
public class MainActivity extends Activity {
    public static MainActivity app;
    public static Avatar avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        avatar = new Avatar();
        Avatar.init(new Handler(Looper.getMainLooper()), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        avatar.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        avatar.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
