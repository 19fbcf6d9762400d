package com.garvatro.ctvforme;

import static com.garvatro.ctvforme.AppTestSupport.deadUrl;
import static com.garvatro.ctvforme.AppTestSupport.startMain;
import static com.garvatro.ctvforme.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.garvatro.ctvforme.AppTestSupport.StubServer;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import quizapi.QuizApiStub;
import unnamed.PermissionHelper;

/** Loading the quiz and the permissions MainActivity asks for. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    private static final int[] OPTIONS = {R.id.btnopone, R.id.btnoptwo, R.id.btnopthree, R.id.btnopfour};

    @Rule
    public final StubServer server = new StubServer();

    private MainActivity openQuiz(String url) {
        return startMain(new Intent(), url).get();
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheFirstQuestionWithOneButtonPerOption() throws Exception {
        MainActivity main = openQuiz(server.stub.url("getquestions"));
        TextView question = main.findViewById(R.id.tvquestion);
        waitFor(() -> question.getText().length() > 0);

        assertEquals("What do you mostly use the internet for?", question.getText().toString());
        String[] expected = {"Streaming TV", "Gaming", "Working from home"};
        for (int i = 0; i < OPTIONS.length; i++) {
            TextView option = main.findViewById(OPTIONS[i]);
            assertEquals(i < expected.length ? View.VISIBLE : View.GONE, option.getVisibility());
            if (i < expected.length) {
                assertEquals(expected[i], option.getText().toString());
            }
        }
        assertFalse(main.progressDialog.isShowing());
    }

    @Test
    public void loadErrorsAreToldApart() throws Exception {
        MainActivity main = openQuiz(deadUrl("getquestions"));
        waitForToast("No connection available");
        assertFalse(main.progressDialog.isShowing());

        openQuiz(server.stub.url("unknown"));
        waitForToast("Server error!");

        QuizApiStub empty = new QuizApiStub(0, Files.createTempFile("questions", ".tsv"));
        try {
            main = openQuiz(empty.url("getquestions"));
            waitForToast("No questions available");
            assertFalse(main.progressDialog.isShowing());
        } finally {
            empty.stop();
        }
    }

    @Test
    public void asksForMissingPermissionsAndHandlesARecoverableDenial() {
        MainActivity main = openQuiz(server.stub.url("getquestions"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[2], true);
        // As after install: the write-settings op is at its default and the permission not granted.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_DEFAULT);
        main.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        PermissionHelper.Result result = main.permissionHelper.getResults().get(0);
        assertEquals(Arrays.asList(PERMISSIONS[0], PERMISSIONS[1]), result.granted);
        assertEquals(Arrays.asList(PERMISSIONS[2]), result.denied);
        assertEquals("Restart app to allow permission", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.garvatro.ctvforme", settings.getDataString());
    }

    @Test
    public void aDenialThatMayNotBeAskedAgainAsksForAManualGrant() {
        MainActivity main = openQuiz(server.stub.url("getquestions"));
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant permission manually", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingEveryPermissionAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity main = openQuiz(server.stub.url("getquestions"));
        assertNull(shadowOf(main).getLastRequestedPermission());

        main.onRequestPermissionsResult(1, PERMISSIONS, new int[3]);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
