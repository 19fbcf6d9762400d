/*
 * Runs a multiple-choice quiz. loadQuestions fetches the questions with a GET, parses them into
 * Question objects and shows the first one; each option click records the chosen option number and
 * text, then calls goToNextQuestion. questionIndex is the shared cursor: showQuestion displays the
 * question at that index and then advances it. After the last answer, the quiz view is swapped for
 * a summary of the first three answers, and a background thread waits two seconds, saves the
 * question ids and option numbers to the SharedPreferences file "MyFile", and opens FormActivity,
 * which sends them. When permission results arrive, newer API levels also get sent to the
 * system-settings write screen.
 */
package com.garvatro.ctvforme;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import unnamed.PermissionHelper;
import unnamed.Question;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.TimeoutError;

public class MainActivity extends AppCompatActivity {
    TextView questionText;
    Button optionOneButton, optionTwoButton, optionThreeButton, optionFourButton;
    LinearLayout optionOneLayout, optionTwoLayout, optionThreeLayout, optionFourLayout, answerLayout, mainLayout;
    PermissionHelper permissionHelper;
    ProgressDialog progressDialog;
    /**
     * selectedOptionNumbers and selectedOptionTexts grow in step, one entry per click: the first
     * gets "1" to "4", the second the trimmed button text. questionIds is filled during parsing,
     * in response order.
     */
    List<String> selectedOptionNumbers,selectedOptionTexts,questionIds;

    private Context context = this;
    String questionsUrl = "https://www.quiz-host.example/api/api.php?request=getquestions";
    private List<Object> responseList;
    private List<Question> questions;
    private List<String> optionTexts;
    /**
     * Index of the next question to show; while question k is on screen it already holds k + 1.
     */
    int questionIndex = 0;

    private void showToast(final String text) {
        Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
    }



    /**
     * Example with three questions: loading shows question 0 and sets the index to 1; the first
     * two clicks show questions 1 and 2, leaving the index at 3; the third click finds 3 > 3 false
     * and ends the quiz with three answers recorded.
     */
    private void goToNextQuestion() {

        if (questions.size() > questionIndex) {
            showQuestion();
        } else {

            answerLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
           showSummary();



                // The sleep runs on a separate thread so it does not block the main thread while
                // the summary animates. commit writes synchronously before FormActivity starts.
                // The stored values look like "[12, 15]", and FormActivity removes the brackets.
                // If the sleep is interrupted, nothing is saved and no screen opens.
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            sleep(2000);
                            SharedPreferences.Editor editor= getSharedPreferences("MyFile",MODE_PRIVATE).edit();
                            editor.putString("question", questionIds.toString());
                            editor.putString("answer",selectedOptionNumbers.toString());
                            editor.commit();
                            Intent intent = new Intent(context, FormActivity.class);
                            startActivity(intent);
                            finish();
                            super.run();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

        }

    }

    /**
     * Shows at most three answers: the first, second and third selected texts go into the three
     * title/value pairs, and later answers are not displayed. One Animation instance is started on
     * all six views.
     */
    private void showSummary() {
        TextView primaryTitle=findViewById(R.id.tvprimarytitle);
        TextView primaryValue=findViewById(R.id.tvprimary);
        TextView downloadTitle=findViewById(R.id.tvdownloadtitle);
        TextView downloadValue=findViewById(R.id.tvdownload);
        TextView providerTitle=findViewById(R.id.tvprovidertitle);
        TextView providerValue=findViewById(R.id.tvprovider);

        //prepare the animation
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_effect);


        for (int i=0;i<selectedOptionTexts.size();i++){
           if (i==0){
               primaryValue.setText(selectedOptionTexts.get(i));
               primaryTitle.setVisibility(View.VISIBLE);
               primaryValue.setVisibility(View.VISIBLE);
                primaryTitle.startAnimation(animation);
                primaryValue.startAnimation(animation);

           }
           else if (i==1){
               downloadValue.setText(selectedOptionTexts.get(i));
               downloadTitle.setVisibility(View.VISIBLE);
               downloadValue.setVisibility(View.VISIBLE);
                downloadTitle.startAnimation(animation);
                downloadValue.startAnimation(animation);
           }
           else if (i==2){
               providerValue.setText(selectedOptionTexts.get(i));
               providerTitle.setVisibility(View.VISIBLE);
               providerValue.setVisibility(View.VISIBLE);
                providerTitle.startAnimation(animation);
                providerValue.startAnimation(animation);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Volley delivers responses on the main thread, so the loadQuestions callbacks cannot run
        // before onCreate returns; by then the views, questions, optionTexts and progressDialog
        // are all set.
        responseList=new ArrayList<>();
        questionIds=new ArrayList<>();
        selectedOptionNumbers=new ArrayList<>();
        selectedOptionTexts=new ArrayList<>();
        loadQuestions();

        questionText = findViewById(R.id.tvquestion);
        optionOneButton = findViewById(R.id.btnopone);
        optionTwoButton = findViewById(R.id.btnoptwo);
        optionThreeButton = findViewById(R.id.btnopthree);
        optionFourButton = findViewById(R.id.btnopfour);
        optionOneLayout = findViewById(R.id.lnopone);
        optionTwoLayout = findViewById(R.id.lnoptwo);
        optionThreeLayout = findViewById(R.id.lnopthree);
        optionFourLayout = findViewById(R.id.lnopfour);
        answerLayout = findViewById(R.id.lnanswer);
        mainLayout = findViewById(R.id.lnmain);
        questions = new ArrayList<Question>();
        optionTexts = new ArrayList<>();

        // The dialog stays up until showQuestion fills in an option or the request or parsing fails.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.setCancelable(false);



        // Each button records its fixed position number. showQuestion hides any button without an
        // option, so a visible button's number is its option's index in the Options array plus
        // one.
        optionOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionNumbers.add("1");
                selectedOptionTexts.add(optionOneButton.getText().toString().trim());
                goToNextQuestion();
            }
        });

        optionTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionNumbers.add("2");
                selectedOptionTexts.add(optionTwoButton.getText().toString().trim());
                goToNextQuestion();
            }
        });

        optionThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionNumbers.add("3");
                selectedOptionTexts.add(optionThreeButton.getText().toString().trim());
                goToNextQuestion();
            }
        });
        optionFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedOptionNumbers.add("4");
                selectedOptionTexts.add(optionFourButton.getText().toString().trim());

                goToNextQuestion();
            }
        });
        // Runs after the fetch is queued, so loading does not wait for the permission result.
        requestPermissions();
    }

    /**
     * Each element of "response" must carry ID, Question, Active, Question_order and Options, and
     * each option must carry an "option" key. A missing key ends parsing there, skips showQuestion
     * and shows "Server error!"; an empty array shows "No questions available". The ID is added
     * before the other fields are read, so questionIds can then hold one more entry than questions.
     */
    private void loadQuestions() {
        responseList.clear();
        StringRequest request = new StringRequest(Request.Method.GET, questionsUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("response");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        int id = o.getInt("ID");
                        questionIds.add(String.valueOf(id));
                        String question = o.getString("Question");
                        String active = o.getString("Active");
                        String question_order = o.getString("Question_order");
                        JSONArray options = o.getJSONArray("Options");

                        // Cleared for every element, so after the loop it holds only the last
                        // question's options; each Question keeps its own array.
                        optionTexts.clear();
                        String[] optionArray=new String[options.length()];
                        for (int j = 0; j < options.length(); j++) {
                            JSONObject option = options.getJSONObject(j);
                            optionArray[j]=option.getString("option");
                            optionTexts.add(option.getString("option"));
                        }


                        // Questions keep response order. Active and Question_order must be present
                        // because they are read, but they affect neither order nor filtering.
                        Question entry= new Question(question, optionArray);
                        questions.add(entry);

                    }
                    if (questions.isEmpty()) {
                        progressDialog.dismiss();
                        showToast("No questions available");
                    } else {
                      showQuestion();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showToast("Server error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
             Log.e("error", String.valueOf(error));
                progressDialog.dismiss();
                // Same order as in FormActivity: no connection, exact TimeoutError class,
                // ServerError, then the raw error text.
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
        });

        Volley.newRequestQueue(this.context).add(request);
    }

    /**
     * Hides all four buttons before showing one per option, so buttons left over from a longer
     * previous question do not stay visible. Options past the fourth are ignored. The index
     * advances even when a question has no options.
     */
    private void showQuestion() {

        optionOneButton.setVisibility(View.GONE);
        optionTwoButton.setVisibility(View.GONE);
        optionThreeButton.setVisibility(View.GONE);
        optionFourButton.setVisibility(View.GONE);
        // Throws IndexOutOfBoundsException if questionIndex is at or past the end;
        // goToNextQuestion checks the size before calling.
        Question question = this.questions.get(questionIndex);
        questionText.setText(question.getText());
        String[] data = question.getOptions();
        Log.e("data", data.toString());

        for (int i = 0; i < data.length; i++) {
            String text = data[i];
            if (i == 0) {
                optionOneButton.setText(text);
                optionOneButton.setVisibility(View.VISIBLE);
            } else if (i == 1) {
                optionTwoButton.setText(text);
                optionTwoButton.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                optionThreeButton.setText(text);
                optionThreeButton.setVisibility(View.VISIBLE);

            } else if (i == 3) {
                optionFourButton.setText(text);
                optionFourButton.setVisibility(View.VISIBLE);
            }
            progressDialog.dismiss();
        }
        questionIndex++;
    }


    private void requestPermissions() {
        // Gives the helper three network permissions and the toast text for a refusal and for a
        // permanent refusal; the helper is kept in a field for onRequestPermissionsResult.
        permissionHelper = new PermissionHelper() {
            @Override
            public List<String> getPermissions() {
                List<String> perms = new ArrayList<>();
                perms.add(Manifest.permission.INTERNET);
                perms.add(Manifest.permission.ACCESS_NETWORK_STATE);
                perms.add(Manifest.permission.ACCESS_WIFI_STATE);
                return perms;
            }

            @Override
            public void onPermissionDenied(Activity activity) {
                showToast("Restart app to allow permission");
            }

            @Override
            public void onPermissionPermanentlyDenied(Activity activity) {
                showToast("Please grant permission manually");
            }
        };

        permissionHelper.request(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        // The result is forwarded before getResults is read. get(0) requires at least one Result,
        // and both of its lists are logged under the tag "granted".
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<PermissionHelper.Result> permissionsList = permissionHelper.getResults();

        ArrayList<String> granted = permissionsList.get(0).granted;
        ArrayList<String> denied = permissionsList.get(0).denied;

        for (String permission: granted) {
            Log.e("granted", permission);
        }

        for (String permission: denied) {
            Log.e("granted", permission);
        }

        // Settings.System.canWrite needs API 23. When this app cannot yet write system settings,
        // the settings screen for this package opens with FLAG_ACTIVITY_NEW_TASK, and this check
        // repeats on every permission result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(MainActivity.this.context)) {
                // Already allowed to write system settings.
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
}
