/*
 * Opens CameraFragmentMainActivity as soon as it is created, then finishes itself so it does not
 * stay on the back stack.
 */
package com.drarelor.speak;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

@Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, CameraFragmentMainActivity.class);
    startActivity(intent);
    finish();
    }


}
