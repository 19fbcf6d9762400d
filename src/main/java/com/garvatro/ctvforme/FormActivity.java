/*
 * Collects a name, email, phone and zip code, checks each field as it is typed and again on
 * submit, and posts them with the stored quiz answers and the device's IPv4 address to the answer
 * endpoint. FieldTextWatcher rewrites the phone text into "(xxx) xxx-xxxx" form and re-runs the
 * check for the field it watches. submitForm runs the four checks in order, then sends a
 * form-encoded POST whose body getParams builds from the SharedPreferences file "MyFile", which
 * MainActivity writes before opening this screen. A success status hides the form and shows the
 * success text; every other outcome shows a toast.
 */
package com.garvatro.ctvforme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.TimeoutError;

public class FormActivity extends AppCompatActivity {

    private TextInputLayout nameLayout, emailLayout, phoneLayout, zipcodeLayout;
    private EditText nameField, emailField, phoneField, zipcodeField;
    private Button submitButton;
    private Toolbar toolbar;
    TextView successText;
    LinearLayout mainLayout;

    private Context context = this;
    String answerUrl = "https://www.quiz-host.example/api/api.php?request=add_answer";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

      // focusAndShowKeyboard sets the always-visible soft input mode only if the toolbar takes
      // focus; hideKeyboard then hides the keyboard for whatever view holds focus.
      toolbar= findViewById(R.id.toolbar);
        focusAndShowKeyboard(toolbar);
        hideKeyboard();
        nameLayout = findViewById(R.id.tilname);
        emailLayout = findViewById(R.id.tilemail);
        phoneLayout = findViewById(R.id.tilphone);
        zipcodeLayout = findViewById(R.id.tilzipcode);

        nameField = findViewById(R.id.edname);
        emailField = findViewById(R.id.edemail);
        phoneField = findViewById(R.id.edphone);
        zipcodeField = findViewById(R.id.edzipcode);
        submitButton = findViewById(R.id.btnsubmit);
       successText=findViewById(R.id.tvsuccess);
        mainLayout=findViewById(R.id.lnmain);


        nameField.addTextChangedListener(new FieldTextWatcher(nameField));
        emailField.addTextChangedListener(new FieldTextWatcher(emailField));
        phoneField.addTextChangedListener(new FieldTextWatcher(phoneField));
        zipcodeField.addTextChangedListener(new FieldTextWatcher(zipcodeField));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
    }

    /**
     * Per-field listener. Its phone formatting step ignores target and always reads and rewrites
     * phoneField, so edits in any watched field run it; its validation step uses target to pick
     * the one check to run.
     */
    class FieldTextWatcher implements TextWatcher {
        private View target;

        private FieldTextWatcher(View view) {
            this.target = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Formats the phone number as "(xxx) xxx-xxxx" while typing
            String number = phoneField.getText().toString();
            int length = phoneField.getText().length();
            Log.e("length", String.valueOf(length));
            // Backspacing "(555) 1" to "(555) " would otherwise hit the length-6 branch; a value
            // ending in a space is returned untouched.
            if (number.endsWith(" ")){
                return;
            }
            // Each branch inserts the separator just before the last typed digit, and setText
            // fires this listener again. Example: typing 5 into an empty field gives "5" (length
            // 1), which becomes "(5"; the re-entry sees length 2 and returns. From "(555", typing
            // 1 gives "(5551" (length 5), which becomes "(555)1"; the re-entry at length 6 inserts
            // the space, giving "(555) 1"; the next re-entry at length 7 returns. "(555) 1234" at
            // length 10 becomes "(555) 123-4".
            if (length == 1) {
                // The contains checks stop a second insertion when a length is reached by
                // deleting: backspacing "(5" to "(" gives length 1, but "(" is already present, so
                // it returns.
                if (number.contains("(")){
                    return;
                }
                phoneField.setText(new StringBuilder(number).insert(number.length() - 1, "(").toString());
            } else if (length == 5) {
                if (number.contains(")")){
                    return;
                }
                phoneField.setText(new StringBuilder(number).insert(number.length() - 1, ")").toString());
            } else if (length == 6) {
                if (number.contains(" ")){
                    return;
                }
                phoneField.setText(new StringBuilder(number).insert(number.length() - 1, " ").toString());
            } else if (length == 10) {
                if (number.contains("-")){
                    return;
                }
                phoneField.setText(new StringBuilder(number).insert(number.length() - 1, "-").toString());
            } else {
                return;
            }
            // setText resets the cursor to the start, so it is moved to the end to keep new digits
            // appending.
            phoneField.setSelection(phoneField.getText().length());
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs only the check for the edited field; a failing check also requests focus for
            // that field. The setText calls from phone formatting land here too, for the phone
            // field.
            switch (target.getId()) {
                case R.id.edname:
                    validateName();
                    break;
                case R.id.edphone:
                    validatePhone();
                    break;
                case R.id.edemail:
                    validateEmail();
                    break;
                case R.id.edzipcode:
                    validateZipcode();
                    break;

            }
        }
    }
    /**
     * Checks run in the order name, email, phone, zip and stop at the first failure, so only that
     * field shows its error and takes focus. The "Thank You" toast appears before the request is
     * sent, whatever the server then answers.
     */
    private void submitForm() {
        if (!validateName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }
        if (!validatePhone()) {
            return;
        }
        if (!validateZipcode()) {
            return;
        }
        showToast("Thank You");
        final String name = nameField.getText().toString().trim();
        final String email = emailField.getText().toString().trim();
        final String phone = phoneField.getText().toString().trim();
        final String zipcode = zipcodeField.getText().toString().trim();

        // setCancelable(false) keeps back presses from closing the spinner; each listener
        // dismisses it first.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        dialog.setCancelable(false);
        StringRequest request = new StringRequest(Request.Method.POST, answerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                JSONObject object = null;
                // A reply that is not JSON, or lacks "status" or "message", lands in the catch,
                // which shows "Server error!" and leaves the form as it was.
                try {
                    object = new JSONObject(response);
                    String status = object.getString("status");
                    String message = object.getString("message");
                    // Only the exact string "1" counts as success. Any other status shows the
                    // server's own message as a toast and leaves the fields filled in.
                    if (status.equals("1")) {
                        mainLayout.setVisibility(View.GONE);
                        successText.setVisibility(View.VISIBLE);


                    } else {
                        showToast(message);
                    }
                    Log.e("success", message);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Server error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Checks run from most to least specific: NoConnectionError first, then an exact
                // TimeoutError class match, then ServerError; anything else shows the error's
                // toString.
                if (error instanceof NoConnectionError) {
                    showToast("No connection available");
                } else if (error.getClass().equals(TimeoutError.class)) {
                    showToast("Oops. Timeout error!");
                } else if (error instanceof ServerError) {
                    showToast("Server error!");
                } else {
                    showToast(error.toString());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                // The question ids and answers are List.toString output stored by MainActivity; a
                // missing key sends the default "". Example: "[12, 15, 19]" becomes "12, 15, 19"
                // once both brackets are removed.
                SharedPreferences preferences = getSharedPreferences("MyFile", Context.MODE_PRIVATE);
                String ans = preferences.getString("answer", "");
                String que = preferences.getString("question", "");
                String ip = FormActivity.this.getIpAddress2();
                Log.e("ip", ip);
                String question = que.toString().replace("[", "").replace("]", "");
                String answer = ans.toString().replace("[", "").replace("]", "");
                map.put("name", name);
                map.put("email", email);
                map.put("phone", phone);
                map.put("zipcode", zipcode);
                map.put("questions", question);
                map.put("answers", answer);
                map.put("ip", ip);

                return map;

            }
        };

        Volley.newRequestQueue(this.context).add(request);


    }


    /**
     * Each validate method passes only when its trimmed text is non-empty (for email, it must also
     * match the address pattern). On failure it sets the error text and focuses the field; on
     * success it disables the error on that layout.
     */
    private boolean validateName() {
        if (nameField.getText().toString().trim().isEmpty()) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.err_msg_name));
            focusAndShowKeyboard(nameField);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateEmail() {
        String email = emailField.getText().toString().trim();

        if (email.isEmpty() || !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.err_msg_email));
            focusAndShowKeyboard(emailField);
            return false;
        } else {
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only emptiness is checked, so any non-blank text passes, including a partly formatted "(55".
     */
    private boolean validatePhone() {
        String phone = phoneField.getText().toString().trim();
        if (phone.isEmpty()) {
            phoneLayout.setError(getString(R.string.err_msg_phone));
            focusAndShowKeyboard(phoneField);
            return false;
        } else {
            phoneLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validateZipcode() {
        String zipcode = zipcodeField.getText().toString().trim();
        if (zipcode.isEmpty()) {
            zipcodeLayout.setError(getString(R.string.err_msg_zipcode));
            focusAndShowKeyboard(zipcodeField);
            return false;
        } else {
            zipcodeLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * requestFocus returns false when the view cannot take focus, and the soft input mode is then
     * left as it was. Once set, the mode stays ALWAYS_VISIBLE for this window.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        }
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void showToast(String text) {
        Toast.makeText(FormActivity.this, text, Toast.LENGTH_SHORT).show();
    }

    private void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private String getIpAddress2() {
        String ipAddress = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                ipAddress = getWifiIpAddress();
            }
        }
        if (TextUtils.isEmpty(ipAddress)) {
            ipAddress = getLocalIpAddress();
        }

        if (TextUtils.isEmpty(ipAddress)) {
            ipAddress = "127.0.0.1";
        }

        return ipAddress;
    }

    private String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Returns null when Wi-Fi is off or the manager is unavailable, which sends getIpAddress2
        // on to getLocalIpAddress.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "."
                    + (ipAddress >> 24 & 0xff);
            return ip;

        } else {
            return null;
        }


    }

    /**
     * Returns the first address, in enumeration order, that is IPv4 and not loopback, so interface
     * order decides the winner when several qualify. Any exception is logged and yields null.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        String ip = inetAddress.getHostAddress();
                        if (!TextUtils.isEmpty(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", "getLocalIpAddress", e);
        }
        return null;
    }


}
