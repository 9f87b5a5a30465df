/*
 * Robolectric tests of the suspicious-case list, its case form, question parsing and LogWorker,
 * run against a StubServer started for each test. setUp resets the static auth state, sets the
 * signed-in user and stores credentials the stub accepts. kase builds cases whose deadlines are
 * offsets from now, open puts them in Utility.suspiciousCases and builds the screen, and row lays
 * the list out so its rows can be read. Replies arrive on the main looper, so tests click and then
 * wait with Await.until.
 */
package org.calnenor.pmjay.kiazala;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.calnenor.pmjay.Await;
import org.calnenor.pmjay.R;
import org.calnenor.pmjay.activity.db.PMJAYDB;
import org.calnenor.pmjay.activity.utility.EnumConstant;
import org.calnenor.pmjay.activity.utility.SharedPreferenceData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SuspiciousCasesActivityTest {
    /**
     * One day in milliseconds, the unit of kase's deadline offsets.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * A cached form with an OPTION question offering Yes and No, then a TEXT question; the form
     * screen shows it as four views: label, radio group, label, text field.
     */
    private static final String FORM = "{\"caseId\":\"CASE-1\",\"actionId\":\"ACT-2\",\"questions\":["
            + "{\"id\":\"Q1\",\"text\":\"Admitted?\",\"type\":\"OPTION\",\"options\":\"Yes,No\"},"
            + "{\"id\":\"Q2\",\"text\":\"Remarks\",\"type\":\"TEXT\",\"options\":\"\"}]}";
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh stub for each test; tearDown stops it, and some tests stop it early to go
        // offline.
        server = StubServer.start(443);
        // clearAuth, given a throwaway activity, and the fixed user put every test on the same
        // static Utility state, whatever the previous test left.
        Utility.clearAuth(Robolectric.buildActivity(Activity.class).get());
        // Asha Verma is the name the rows show for whoever initiated or submitted an action.
        Utility.userDetail = new UserDetail("inv01", "Asha Verma", false);
        // secret1 is the password the stub accepts; the refused-login test swaps in another.
        login("inv01", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(String id, String password) {
        // commit() writes at once, unlike apply(), so the screen opened next reads these values.
        app.getSharedPreferences(SharedPreferenceData.PREFERENCES, 0).edit()
                .putString(Utility.LOGIN_ID, id).putString(Utility.PASSWORD, password).commit();
    }

    /**
     * A negative offset lies in the past, and an action expiry of 0 stays 0, marking a case with
     * no action yet; for example, kase("A3", 5 * DAY, -DAY) has a live card but an action deadline
     * a day ago, and its row shows Card Expired.
     */
    private static SuspiciousCase kase(String actionId, long cardExpiry, long actionExpiry) {
        SuspiciousCase c = new SuspiciousCase(actionId, "S-" + actionId, "CASE-1", "P-1", "Meena Devi",
                "CARD-77", "City Hospital", "DL", System.currentTimeMillis() + cardExpiry);
        c.setActionExpiry(actionExpiry == 0 ? 0 : System.currentTimeMillis() + actionExpiry);
        return c;
    }

    private static SuspiciousCasesActivity open(SuspiciousCase... cases) {
        Utility.suspiciousCases = new ArrayList<>(Arrays.asList(cases));
        // setup() runs create, start and resume, so the list is bound from the cases set just
        // before.
        return Robolectric.buildActivity(SuspiciousCasesActivity.class).setup().get();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView makes it create its rows; 10000 pixels of
        // height fit every row the tests read, so the view holder lookup finds one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message of the latest alert dialog, or null when none has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void rowsShowEachStatusInTheStoredLanguage() {
        SuspiciousCase submitted = kase("A6", DAY, 3 * DAY), other = kase("A5", DAY, 0);
        submitted.setSubmitted(true);
        other.setAssignedToOther("Case already assigned to Ravi Kumar");
        // One row for each status: open, initiated, action deadline past, card expired, taken by
        // someone else, submitted.
        Activity a = open(kase("A1", 5 * DAY, 0), kase("A2", 5 * DAY, 3 * DAY), kase("A3", 5 * DAY, -DAY),
                kase("A4", -DAY, 0), other, submitted);
        assertEquals("Meena Devi", text(a, 0, R.id.patientNameTextView));
        assertEquals("CARD-77", text(a, 0, R.id.e_CardTextView));
        assertEquals("CASE-1", text(a, 0, R.id.caseIdTextView));
        assertEquals("City Hospital", text(a, 0, R.id.hospitalNameTextView));
        assertTrue(text(a, 0, R.id.expiry_date_tv).startsWith("Last date to initiate case: "));
        assertEquals("Take Action", text(a, 0, R.id.button));
        assertTrue(text(a, 1, R.id.expiry_date_tv).startsWith("Last date to submit case: "));
        assertEquals("Action initiated by Asha Verma", text(a, 1, R.id.button));
        assertEquals("Card Expired", text(a, 2, R.id.button));
        assertEquals("Card Expired", text(a, 3, R.id.button));
        // An already expired card shows no deadline line.
        assertEquals(View.GONE, row(a, 3).findViewById(R.id.expiry_date_tv).getVisibility());
        assertEquals("Case already assigned to Ravi Kumar", text(a, 4, R.id.button));
        assertEquals("Action submitted by Asha Verma", text(a, 5, R.id.button));

        // Both the language code and the LOCALE_HINDI flag are stored before the next open, whose
        // labels then come in Hindi.
        app.getSharedPreferences(SharedPreferenceData.PREFERENCES, 0).edit().putString("current_language", "hi")
                .putBoolean(EnumConstant.LOCALE_HINDI.name(), true).commit();
        Activity hindi = open(kase("A1", 5 * DAY, 0), kase("A2", 5 * DAY, 3 * DAY));
        assertEquals("कार्रवाई करें", text(hindi, 0, R.id.button));
        assertEquals("Asha Verma द्वारा कार्रवाई शुरू की गई", text(hindi, 1, R.id.button));
    }

    @Test
    public void emptyListAlertsAndCloses() {
        Activity a = open();
        assertEquals("No active case found", alert());
        assertTrue(a.isFinishing());
    }

    @Test
    public void takeActionFetchesTokensAssignsLoadsQuestionsAndOpensTheForm() throws Exception {
        SuspiciousCasesActivity a = open(kase("ACT-1", 5 * DAY, 0));
        // Take Action fetches tokens, assigns the case and loads its questions; the test waits
        // until the form activity is started.
        row(a, 0).findViewById(R.id.button).performClick();
        Await.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertFalse(Utility.getAccessToken().isEmpty());
        assertEquals(CaseFormActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The stub's reply yields three questions, the third with an image written to a non-empty
        // file.
        assertEquals(3, Utility.caseForm.getQuestions().size());
        assertTrue(new java.io.File(Utility.caseForm.getQuestions().get(2).getImage().getPath()).length() > 0);
        // Once the case is assigned, the row switches from the initiate deadline to the submit
        // deadline.
        assertTrue(text(a, 0, R.id.expiry_date_tv).startsWith("Last date to submit case: "));
        // The database write can finish after the form starts, so this polls the SuspiciousCase
        // table until caseFormString holds the stub's remark text.
        Await.until(() -> {
            try (Cursor c = PMJAYDB.getPMJAY_DBInstance(a.getApplication()).getOpenHelper().getReadableDatabase()
                    .query("SELECT caseFormString FROM SuspiciousCase WHERE actionId = ?", new Object[]{"ACT-1"})) {
                return c.moveToFirst() && c.getString(0).contains("Remarks from the hospital visit");
            }
        });
        // Take_Action and Fetch_Question replies, and the offline miss before the fetch
        assertEquals(3, WorkManager.getInstance(a).getWorkInfosByTag(LogWorker.class.getName()).get().size());
    }

    @Test
    public void caseOfAnotherUserShowsTheServersMessage() throws Exception {
        Activity a = open(kase("ACT-9", 5 * DAY, 0));
        row(a, 0).findViewById(R.id.button).performClick();
        // For ACT-9 the stub answers that another user holds the case, and the button shows that
        // message as it stands.
        Await.until(() -> text(a, 0, R.id.button).equals("Case already assigned to Ravi Kumar"));
    }

    @Test
    public void cachedFormOpensOfflineAndItsSubmitMarksTheCase() throws Exception {
        // With the server stopped first, the form can only come from the cached caseFormString.
        server.stop();
        SuspiciousCase initiated = kase("ACT-2", 5 * DAY, 3 * DAY);
        initiated.setCaseFormString(FORM);
        SuspiciousCasesActivity a = open(initiated);
        row(a, 0).findViewById(R.id.button).performClick();
        Await.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent formIntent = shadowOf(a).getNextStartedActivity();
        assertEquals("ACT-2", Utility.caseForm.getActionId());

        // Only current_language is set here, and the form's labels still come in Hindi.
        app.getSharedPreferences(SharedPreferenceData.PREFERENCES, 0).edit().putString("current_language", "hi").commit();
        CaseFormActivity form = Robolectric.buildActivity(CaseFormActivity.class, formIntent).setup().get();
        LinearLayout questions = form.findViewById(R.id.questionLayout);
        assertEquals("जमा करें", ((Button) form.findViewById(R.id.submitBtn)).getText().toString());
        form.findViewById(R.id.submitBtn).performClick();
        // An unanswered first question keeps the form open and puts an error on its label, child
        // 0.
        assertFalse(form.isFinishing());
        assertEquals("कृपया इस प्रश्न का उत्तर दें", ((TextView) questions.getChildAt(0)).getError().toString());
        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(1)).setChecked(true);
        form.findViewById(R.id.submitBtn).performClick();
        // Choosing the second radio button, No, clears that error and moves it to the TEXT
        // question's label.
        assertNull(((TextView) questions.getChildAt(0)).getError());
        assertNotNull(((TextView) questions.getChildAt(2)).getError());
        ((EditText) questions.getChildAt(3)).setText("Seen on ward 4");
        form.findViewById(R.id.submitBtn).performClick();
        // With both questions answered the form finishes, and the chosen option's text is stored
        // as the answer.
        assertTrue(form.isFinishing());
        assertEquals("No", Utility.caseForm.getQuestions().get(0).getAnswer());

        // Robolectric does not pass results between activities, so the form's result is fed to the
        // list by hand; the row then shows the case as submitted.
        shadowOf(a).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Action submitted by Asha Verma", text(a, 0, R.id.button));
    }

    @Test
    public void refusedLoginClearsItAndClosesAndAServerDownIsAConnectionError() throws Exception {
        // A wrong password makes the stub refuse the token request, and the stored login id is
        // removed.
        login("inv01", "wrong");
        Activity a = open(kase("ACT-3", 5 * DAY, 0));
        row(a, 0).findViewById(R.id.button).performClick();
        Await.until(a::isFinishing);
        assertEquals("Unauthorised request. Please log in again.", alert());
        assertFalse(SharedPreferenceData.getInstance(a).containsKey(Utility.LOGIN_ID));

        // A stopped server, with good credentials, gives the connection error alert instead.
        server.stop();
        login("inv01", "secret1");
        Activity b = open(kase("ACT-3", 5 * DAY, 0));
        row(b, 0).findViewById(R.id.button).performClick();
        Await.until(() -> "Connection error. Please check your internet connection.".equals(alert()));
    }

    @Test
    public void questionListParsesOnlyWhenAssignedAndTheCachedFormKeepsTheImageByName() throws Exception {
        SuspiciousCase c = kase("ACT-4", DAY, 0);
        String reply = "{\"assigned\":\"YES\",\"actionId\":\"ACT-4\",\"questions\":[{\"id\":\"Q1\",\"text\":\"Seen?\","
                + "\"type\":\"OPTION\",\"options\":\"Yes, No\",\"image\":{\"name\":\"p.jpg\",\"data\":\"/9j/AA==\"}}]}";
        // A reply whose assigned is NO, or one with no actionId and no questions, parses to null.
        assertNull(c.parseJSON(reply.replace("YES", "NO"), app));
        assertNull(c.parseJSON("{\"assigned\":\"YES\",\"questions\":[]}", app));
        CaseForm form = c.parseJSON(reply, app);
        // The options string "Yes, No" is split at the comma and trimmed.
        assertEquals(Arrays.asList("Yes", "No"), form.getQuestions().get(0).getOptions());
        // Base64 carries 3 bytes in 4 characters, less one byte for each = pad: 8 characters with
        // 2 pads give 6 - 2 = 4 bytes, written to p.jpg in the files folder.
        assertEquals(4, new java.io.File(app.getFilesDir(), "p.jpg").length());

        // Gson with the Question and ImageData adapters; the ImageData one is given the context
        // for the files folder.
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().registerTypeAdapter(Question.class, new QuestionAdapter())
                .registerTypeAdapter(ImageData.class, new ImageDataAdapter(app)).create();
        String cached = gson.toJson(form);
        // The cached JSON carries no Base64 data, yet reading it back gives the same image path
        // and options.
        assertFalse(cached.contains("/9j/"));
        Question back = gson.fromJson(cached, CaseForm.class).getQuestions().get(0);
        assertEquals(form.getQuestions().get(0).getImage().getPath(), back.getImage().getPath());
        assertEquals(Arrays.asList("Yes", "No"), back.getOptions());
    }

    @Test
    public void logWorkerSendsItsEntryWhichTheServerKeeps() throws Exception {
        Data entry = new Data.Builder().putString("caseId", "CASE-1").putString("userAction", "Take_Action").build();
        WorkManager workManager = WorkManager.getInstance(app);
        OneTimeWorkRequest refused = new OneTimeWorkRequest.Builder(LogWorker.class).setInputData(entry).build();
        workManager.enqueue(refused); // no tokens yet: refused, so it is kept for a retry
        // One run attempt followed by a return to ENQUEUED means the worker asked WorkManager for
        // a retry; the stub has logged nothing.
        Await.until(() -> state(workManager, refused).getRunAttemptCount() == 1
                && state(workManager, refused).getState() == WorkInfo.State.ENQUEUED);
        assertTrue(server.logs.isEmpty());

        // doInBackground runs directly on the test thread, so the tokens are stored before the
        // second worker runs.
        new GetAccessToken(null, Robolectric.buildActivity(Activity.class).get()).doInBackground();
        OneTimeWorkRequest sent = new OneTimeWorkRequest.Builder(LogWorker.class).setInputData(entry).build();
        workManager.enqueue(sent);
        Await.until(() -> state(workManager, sent).getState() == WorkInfo.State.SUCCEEDED);
        // The stub keeps each log body it receives, and the first one holds the entry's
        // userAction.
        assertTrue(server.logs.get(0).contains("\"userAction\":\"Take_Action\""));
    }

    /**
     * Wraps the future's checked exceptions in AssertionError, so the helper can be used inside
     * Await.until's BooleanSupplier lambdas.
     */
    private static WorkInfo state(WorkManager workManager, OneTimeWorkRequest request) {
        try {
            return workManager.getWorkInfoById(request.getId()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
