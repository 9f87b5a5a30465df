package org.calnenor.pmjay.kiazala;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.calnenor.pmjay.R;
import org.calnenor.pmjay.activity.utility.DefaultSetLocale;
import org.calnenor.pmjay.activity.utility.SharedPreferenceData;

/**
 * Shows Utility.caseForm: each question's text, its image, and a field or a choice for its answer.
 * Submit keeps the answers in the form and returns "submitted" and the form's "actionId".
 */
public class CaseFormActivity extends AppCompatActivity {
    /** One answer view a question: an EditText or a RadioGroup. */
    private final List<View> answerViews = new ArrayList<>();
    private final List<TextView> questionViews = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language, as in SuspiciousCasesActivity.
        String lang = SharedPreferenceData.getInstance(newBase).getString("current_language", "");
        super.attachBaseContext(DefaultSetLocale.setLocale(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_form);
        LinearLayout questionLayout = findViewById(R.id.questionLayout);
        for (Question question : Utility.caseForm.getQuestions()) {
            TextView text = new TextView(this);
            text.setText(question.getText());
            questionLayout.addView(text);
            questionViews.add(text);
            if (question.getImage() != null) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(BitmapFactory.decodeFile(question.getImage().getPath()));
                image.setAdjustViewBounds(true);
                questionLayout.addView(image);
            }
            View answer;
            if (question.getType() == Question.Type.OPTION) {
                RadioGroup group = new RadioGroup(this);
                for (String option : question.getOptions()) {
                    RadioButton button = new RadioButton(this);
                    button.setText(option);
                    group.addView(button);
                    button.setChecked(option.equals(question.getAnswer()));
                }
                answer = group;
            } else {
                EditText field = new EditText(this);
                field.setText(question.getAnswer());
                answer = field;
            }
            questionLayout.addView(answer);
            answerViews.add(answer);
        }
        findViewById(R.id.submitBtn).setOnClickListener(view -> submit());
    }

    private void submit() {
        List<Question> questions = Utility.caseForm.getQuestions();
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            View view = answerViews.get(i);
            String answer;
            if (view instanceof RadioGroup) {
                RadioButton checked = view.findViewById(((RadioGroup) view).getCheckedRadioButtonId());
                answer = checked == null ? "" : checked.getText().toString();
            } else {
                answer = ((EditText) view).getText().toString().trim();
            }
            if (answer.isEmpty()) {
                questionViews.get(i).setError(getString(R.string.answerRequired));
                questionViews.get(i).requestFocus();
                return;
            }
            questionViews.get(i).setError(null);
            answers.add(answer);
        }
        for (int i = 0; i < questions.size(); i++) {
            questions.get(i).setAnswer(answers.get(i));
        }
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("submitted", true)
                .putExtra("actionId", Utility.caseForm.getActionId()));
        finish();
    }
}
