package com.garvatro.ctvforme;

import static com.garvatro.ctvforme.AppTestSupport.startMain;
import static com.garvatro.ctvforme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garvatro.ctvforme.AppTestSupport.StubServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app from its launcher activity: the splash, then the quiz against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuizFlowTest {
    @Rule
    public final StubServer server = new StubServer();

    /** Launches what the manifest names as launcher and returns the intent it starts 3 s later. */
    private Intent launchApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        Activity splash = controller.get();
        assertEquals(SplashActivity.class, launcher);
        assertNotNull(splash.findViewById(R.id.centerImage).getAnimation());
        controller.start().resume().visible();

        int flags = splash.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensMainActivityAfterThreeSeconds() throws Exception {
        assertEquals(MainActivity.class.getName(), launchApp().getComponent().getClassName());
    }

    @Test
    public void answeringEveryQuestionSavesTheChoicesAndOpensTheForm() throws Exception {
        final MainActivity main = startMain(launchApp(), server.stub.url("getquestions")).get();
        final TextView question = main.findViewById(R.id.tvquestion);
        waitFor(() -> question.getText().length() > 0);

        int[] choices = {R.id.btnoptwo, R.id.btnopone, R.id.btnopthree, R.id.btnopone};
        String[] chosen = new String[choices.length];
        for (int i = 0; i < choices.length; i++) {
            Button option = main.findViewById(choices[i]);
            chosen[i] = option.getText().toString();
            option.performClick();
        }
        assertEquals(View.GONE, main.findViewById(R.id.lnmain).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lnanswer).getVisibility());
        assertEquals(chosen[0], ((TextView) main.findViewById(R.id.tvprimary)).getText().toString());
        assertEquals(chosen[1], ((TextView) main.findViewById(R.id.tvdownload)).getText().toString());
        assertEquals(chosen[2], ((TextView) main.findViewById(R.id.tvprovider)).getText().toString());

        waitFor(main::isFinishing);
        SharedPreferences saved = main.getSharedPreferences("MyFile", Context.MODE_PRIVATE);
        assertEquals("[12, 15, 17, 21]", saved.getString("question", null));
        assertEquals("[2, 1, 3, 1]", saved.getString("answer", null));
        assertEquals(FormActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
