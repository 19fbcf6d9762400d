package com.garvatro.ctvforme;

import static com.garvatro.ctvforme.AppTestSupport.deadUrl;
import static com.garvatro.ctvforme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garvatro.ctvforme.AppTestSupport.StubServer;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Typing into the contact form and submitting it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
    @Rule
    public final StubServer server = new StubServer();
    private FormActivity form;

    @Before
    public void setUp() {
        ActivityController<FormActivity> controller = Robolectric.buildActivity(FormActivity.class);
        controller.get().answerUrl = server.stub.url("add_answer");
        form = controller.setup().get();
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) form.findViewById(id)).getError();
    }

    private void fillIn(String name, String email, String phone, String zipcode) {
        field(R.id.edname).setText(name);
        field(R.id.edemail).setText(email);
        field(R.id.edphone).setText(phone);
        field(R.id.edzipcode).setText(zipcode);
    }

    private void saveQuiz(String questions, String answers) {
        form.getSharedPreferences("MyFile", Context.MODE_PRIVATE).edit()
                .putString("question", questions).putString("answer", answers).commit();
    }

    private void submit() {
        form.findViewById(R.id.btnsubmit).performClick();
    }

    @Test
    public void typingFormatsThePhoneAndChecksEachField() {
        EditText phone = field(R.id.edphone);
        for (char digit : "5551234567".toCharArray()) {
            phone.getText().insert(phone.getSelectionEnd(), String.valueOf(digit));
        }
        assertEquals("(555) 123-4567", phone.getText().toString());

        fillIn("Ann", "ann@example", "5", "1");
        assertEquals(form.getString(R.string.err_msg_email), error(R.id.tilemail));
        fillIn("", "ann@example.com", "", "");
        assertEquals(form.getString(R.string.err_msg_name), error(R.id.tilname));
        assertNull(error(R.id.tilemail));
        assertEquals(form.getString(R.string.err_msg_phone), error(R.id.tilphone));
        assertEquals(form.getString(R.string.err_msg_zipcode), error(R.id.tilzipcode));
    }

    @Test
    public void submitSendsTheFormWithTheSavedAnswers() throws Exception {
        saveQuiz("[12, 15]", "[2, 1]");
        fillIn("Ann", "ann@example.com", "(555) 123-4567", "90210");
        submit();
        assertEquals("Thank You", ShadowToast.getTextOfLatestToast());

        waitFor(() -> form.successText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.mainLayout.getVisibility());
        Map<String, String> sent = server.stub.submissions.get(0);
        assertEquals("Ann", sent.get("name"));
        assertEquals("ann@example.com", sent.get("email"));
        assertEquals("(555) 123-4567", sent.get("phone"));
        assertEquals("90210", sent.get("zipcode"));
        assertEquals("12, 15", sent.get("questions"));
        assertEquals("2, 1", sent.get("answers"));
        assertFalse(sent.get("ip").isEmpty());
    }

    @Test
    public void submitStopsAtTheFirstBadField() {
        fillIn("Ann", "ann@", "5", "");
        field(R.id.edzipcode).requestFocus();
        submit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(form.getString(R.string.err_msg_email), error(R.id.tilemail));
        assertTrue(field(R.id.edemail).hasFocus());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(server.stub.submissions.isEmpty());
    }

    @Test
    public void aRefusalOrNoServerIsToldAndTheFormStays() throws Exception {
        fillIn("Ann", "ann@example.com", "5", "90210");
        submit();
        waitFor(() -> "No answers were given".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, form.mainLayout.getVisibility());
        assertTrue(server.stub.submissions.isEmpty());

        form.answerUrl = deadUrl("add_answer");
        submit();
        waitFor(() -> "No connection available".equals(ShadowToast.getTextOfLatestToast()));
    }
}
