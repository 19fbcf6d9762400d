package com.garvatro.ctvforme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows the image with a fade, full screen, for three seconds, then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {
    RelativeLayout splashLayout;
  private Context context=this;
    Intent launchIntent;
    /* Creating View Variable to set the system UI visibility*/
    View decorView;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashLayout = findViewById(R.id.lnsplash);

        ImageView centerImage=findViewById(R.id.centerImage);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        centerImage.startAnimation(animation);
        decorView =getWindow().getDecorView();
        hideSystemUi();
        // The Handler is created in onCreate, so it runs on the main thread. finish() removes the
        // splash so back does not return to it. Exceptions here are ignored. onDestroy drops the
        // pending hand-off, so leaving the splash early opens nothing.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    launchIntent=new Intent(context,MainActivity.class);
                    startActivity(launchIntent);
                    finish();

                } catch (Exception e) {
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * The LAYOUT_ flags lay content out behind the bars so it does not shift when they hide.
     * IMMERSIVE keeps the bars hidden until the user swipes from an edge.
     */
    private void hideSystemUi() {
        /* Hiding the status and navigation bars to show the splash fullscreen.*/
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }
}
