package com.garvatro.ctvforme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import quizapi.QuizApiStub;

/** Starts the quiz API stand-in, and waits for replies that Volley delivers on the main looper. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static QuizApiStub startStub() throws IOException {
        return new QuizApiStub(0, Paths.get("stubs", "questions.tsv"));
    }

    /** The stand-in on a free port for the length of each test. */
    static class StubServer extends ExternalResource {
        QuizApiStub stub;

        @Override
        protected void before() throws IOException {
            stub = startStub();
        }

        @Override
        protected void after() {
            stub.stop();
        }
    }

    /** A URL of the stand-in's that nothing listens on any more. */
    static String deadUrl(String request) throws IOException {
        QuizApiStub stub = startStub();
        stub.stop();
        return stub.url(request);
    }

    static ActivityController<MainActivity> startMain(Intent intent, String questionsUrl) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.get().questionsUrl = questionsUrl;
        return controller.setup();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }
}
