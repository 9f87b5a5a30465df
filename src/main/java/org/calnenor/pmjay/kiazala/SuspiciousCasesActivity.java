/*
 * Lists the suspicious cases held in Utility.suspiciousCases and lets the user act on each one.
 * Tapping a row's button calls checkEligibility, which gets the access and user tokens first, then
 * either claims the case through assignCase or opens its question form. The form comes from a copy
 * stored on the case (FetchLocalQuestion) or, when that copy is absent, from the server
 * (fetchQuestions). The form is handed to CaseFormActivity through the static Utility.caseForm,
 * and onActivityResult marks the case submitted when that screen reports a submission. Each
 * network call and each local form load also queues a delayed LogWorker job that records the
 * outcome for the case.
 */
package org.calnenor.pmjay.kiazala;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.calnenor.pmjay.R;
import org.calnenor.pmjay.activity.db.PMJAYDB;
import org.calnenor.pmjay.activity.utility.CustomActionBar;
import org.calnenor.pmjay.activity.utility.DefaultSetLocale;
import org.calnenor.pmjay.activity.utility.EnumConstant;
import org.calnenor.pmjay.activity.utility.Logger;
import org.calnenor.pmjay.activity.utility.SharedPreferenceData;
import org.calnenor.pmjay.activity.utility.volley.SingletonRequestQueue;

/**
 * Holds the screen's shared state: the DAO for saving cases, the list view refreshed after every
 * status change, and the tokens that checkEligibility stores for the request headers.
 */
public class SuspiciousCasesActivity extends AppCompatActivity {
    private static final String TAG = "SuspiciousCasesActivity";
    private PMJAYDB pmjaydb;
    private SuspiciousCaseDao suspiciousCaseDao;
    private RecyclerView recyclerView;
    private CustomActionBar customActionBar;
    private SharedPreferenceData sharedPreferenceData;
    /**
     * Filled by checkEligibility before any request is built, and read later by both getHeaders
     * overrides, so the network methods must only be reached through checkEligibility.
     */
    private String accessToken, userToken;
    /**
     * assignCase picks between this and ASSIGN_CASE_URL according to Utility.isTestUser.
     */
    private final String TEST_ASSIGN_CASE_URL = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/assignSuspiciousCase";
    private final String ASSIGN_CASE_URL = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/assignSuspiciousCase";
    /**
     * fetchQuestions picks between this and GET_QUESTION_LIST according to Utility.isTestUser.
     */
    private final String TEST_GET_QUESTION_LIST = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/getQuestionList";
    private final String GET_QUESTION_LIST = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/getQuestionList";
    /**
     * Passed to startActivityForResult when CaseFormActivity is opened, and matched again in
     * onActivityResult to pick out that screen's reply.
     */
    private final int REQUEST_CODE = 1;
    /**
     * Lets the anonymous listeners, lambdas and inner classes reach the activity without qualified
     * this references.
     */
    private Activity activity = this;
    /**
     * Used both for the expiry labels and by getDateDifference, whose whole-day count depends on
     * this pattern having day precision and no time of day.
     */
    String dateFormat = "MMM dd, yyyy";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the language saved under "current_language" before any
        // resources load, so every getResources().getString call on this screen returns text in
        // that language.
        String lang = SharedPreferenceData.getInstance(newBase).getString("current_language", "");
        super.attachBaseContext(DefaultSetLocale.setLocale(newBase, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspicious_cases);
        customActionBar = new CustomActionBar(this);
        customActionBar.kiazalaSuspiciousCaseActivityAct();
        sharedPreferenceData = SharedPreferenceData.getInstance(getApplicationContext());
        pmjaydb = PMJAYDB.getPMJAY_DBInstance(getApplication());
        suspiciousCaseDao = pmjaydb.suspiciousCaseDao();

        // With no cases there is nothing to list, so the screen shows an alert, goes back and
        // returns before the RecyclerView is set up.
        if (Utility.suspiciousCases == null || Utility.suspiciousCases.size() == 0) {
            Utility.showAlert(getResources().getString(R.string.noActiveCaseFound), activity);
            onBackPressed();
            return;
        }

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter has no list of its own and reads Utility.suspiciousCases on every bind, so
        // changing a case object and calling notifyDataSetChanged is enough to redraw it.
        CaseAdapter caseAdapter = new CaseAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(caseAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to the reply from CaseFormActivity that was started with REQUEST_CODE, and
        // only when it returns RESULT_OK with "submitted" set to true.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                boolean submitted = data.getBooleanExtra("submitted", false);
                if (submitted) {
                    String actionId = data.getStringExtra("actionId");

                    // Finds the case whose actionId matches the one sent back, marks it submitted
                    // and redraws the list; the break stops at the first match.
                    for (SuspiciousCase suspiciousCase: Utility.suspiciousCases) {
                        if (suspiciousCase.getActionId().equals(actionId)) {
                            suspiciousCase.setSubmitted(true);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server to give this case to the current user. On success the case's action expiry
     * is stored and control goes back into checkEligibility with isAssigned set to true, which
     * goes on to load the questions.
     */
    private void assignCase(SuspiciousCase suspiciousCase) {
        boolean isTestUser = Utility.isTestUser();
        String url;
        url = isTestUser ? TEST_ASSIGN_CASE_URL : ASSIGN_CASE_URL;

        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("suspiciousId", suspiciousCase.getSuspiciousId());
            jsonObject.put("caseId",suspiciousCase.getCaseId());
            jsonObject.put("patientState",suspiciousCase.getPatientState());
            jsonObject.put("actionId", suspiciousCase.getActionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog cannot be dismissed by the user; both the success and the error listener
        // close it.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Logger.i(TAG,"Request for server "+jsonObject+" and url "+url);
        // The body carries the case's suspiciousId, caseId, patientState and actionId, and the
        // listeners run once Volley delivers the parsed reply.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            progressDialog.dismiss();
                            Logger.e(TAG,response.toString(3));
                            // optString returns an empty string for a missing key, so a reply
                            // without "result" or "assigned" falls into the else branch rather
                            // than throwing.
                            String result = response.optString("result");
                            String assigned = response.optString("assigned");


                            // Only the pair result SUCCESS and assigned YES counts as a successful
                            // claim. investExpiry falls back to 0 when it is absent, which leaves
                            // the INITIATED row with no deadline label because getDateDifference
                            // is then not positive.
                            if(result.equals("SUCCESS") && assigned.equals("YES")){
                                long investExpiry = response.optLong("investExpiry", 0);
                                suspiciousCase.setActionExpiry(investExpiry);

                                recyclerView.getAdapter().notifyDataSetChanged();
                                // Passing true sends checkEligibility to fetchLocalQuestion rather
                                // than back into assignCase, so a successful claim leads directly
                                // to the form.
                                checkEligibility(suspiciousCase, true);
                            } else {
                                // When the server reports the case as held by the current user's
                                // own login id, nothing else happens here and the row keeps its
                                // current state.
                                String assignedLoginId = response.optString("assignedLoginId");
                                if(!assignedLoginId.equals(Utility.getUserDetail().getLoginId())) {
                                    JSONArray error = response.optJSONArray("error");
                                    if (error != null && error.length() > 0) {
                                        JSONObject jsonObject1 = error.optJSONObject(0);
                                        // Takes the first error message and removes the "
                                        // (loginId)" suffix. For example, if assignedLoginId is
                                        // abc and errMsg ends in " (abc)", that suffix is dropped
                                        // before the text is stored with setAssignedToOther, which
                                        // the ALREADY_ASSIGNED branch of the adapter shows as
                                        // button text.
                                        String message = jsonObject1.optString("errMsg").replace(" (" + assignedLoginId + ")", "");
                                        suspiciousCase.setAssignedToOther(message);
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // An AuthFailureError gets the unauthorised message, and every other
                        // Volley error gets the generic one.
                        if (error instanceof AuthFailureError) {
                            Utility.showAlert(getResources().getString(R.string.unauthorisedRequest), activity);
                        } else {
                            Utility.showAlert(getResources().getString(R.string.someThingWentWrong), activity);
                        }
                    }
                }
        ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs while Volley parses the reply and records its HTTP status for the case
                // before handing the reply to the default JSON parsing.
                int statusCode = response.statusCode;

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                Data workerData = new Data.Builder()
                        .putString("caseId", suspiciousCase.getCaseId())
                        .putString("date", Utility.getCurrentTime())
                        .putString("serverresponse", "Status_"+statusCode+"(Online)")
                        .putString("userAction", "Take_Action")
                        .putString("userViewStatus", "SuspiciousCaseActivity")
                        .build();

                OneTimeWorkRequest firstRequest = new OneTimeWorkRequest.Builder(LogWorker.class)
                        .setInputData(workerData)
                        .setConstraints(constraints)
                        .setInitialDelay(1 , TimeUnit.MINUTES)
                        .build();

                // The log job waits one minute and needs a network connection, so WorkManager
                // sends it later and the request is not held up.
                WorkManager.getInstance(activity).enqueue(firstRequest);

                // The default parsing is still required, because the listener above depends on it
                // to receive the JSONObject.
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Reads the token fields when Volley sends the request, so they must already have
                // been filled by checkEligibility.
                HashMap<String,String> headerMap = new HashMap<>();
                headerMap.put("Content-Type","application/json; charset=utf-8");
                headerMap.put("Authorization", "Bearer "+accessToken);
                headerMap.put("user-token" , userToken);
                return headerMap;
            }
        };

        // Uses the app-wide queue from SingletonRequestQueue rather than making a new queue for
        // each call.
        SingletonRequestQueue.getInstance(activity).getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Central entry point for every row action: it makes sure tokens exist, then sends the case to
     * the right step. Expired cases only refresh the list, already-assigned cases load the form,
     * and unassigned cases are claimed through assignCase.
     */
    private void checkEligibility(SuspiciousCase suspiciousCase, boolean isAssigned) {
        accessToken = Utility.getAccessToken();
        userToken = Utility.getUserToken();
        // If either token is empty, the app must log in again through GetAccessToken before any
        // request; otherwise it goes straight to the routing below.
        if(accessToken.isEmpty() || userToken.isEmpty()){
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // GetAccessToken reports back through three callbacks, each of which closes the dialog
            // first.
            new GetAccessToken(new LoginProcess() {
                @Override
                public void loginSuccess() {
                    progressDialog.dismiss();
                    // Calls itself again after a successful login so that the fresh tokens are
                    // read at the top and the else branch does the routing.
                    checkEligibility(suspiciousCase, isAssigned);
                }

                @Override
                public void loginFailure() {
                    progressDialog.dismiss();
                    // If login fails, an expired case only has its row redrawn. An assigned case
                    // still opens the form from the local copy, because FetchLocalQuestion needs
                    // no network, while an unassigned case cannot be claimed and gets a connection
                    // error instead.
                    if (suspiciousCase.getCaseStatus() == SuspiciousCase.CaseStatus.EXPIRED ||
                            suspiciousCase.getCaseStatus() == SuspiciousCase.CaseStatus.EXPIRED_NO_ACTION) {
                        Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                        return;
                    }

                    if (isAssigned) {
                        fetchLocalQuestion(suspiciousCase);
                    } else {
                        Utility.showAlert(getResources().getString(R.string.connectionError), activity);
                    }
                }

                @Override
                public void loginUnAuthorised() {
                    progressDialog.dismiss();
                    Utility.showAlert(getResources().getString(R.string.unauthorisedRequest), activity);
                    Utility.clearAuth(activity);
                    finish();
                }
            }, this).execute();
        } else {
            // Expired cases get no network call; redrawing the row brings up the "card expired"
            // button, which has no click action.
            if (suspiciousCase.getCaseStatus() == SuspiciousCase.CaseStatus.EXPIRED ||
                    suspiciousCase.getCaseStatus() == SuspiciousCase.CaseStatus.EXPIRED_NO_ACTION) {
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                return;
            }

            // isAssigned is true for INITIATED and SUBMITTED rows and after a successful claim; it
            // is false only for the PENDING "take action" button.
            if (isAssigned) {
                fetchLocalQuestion(suspiciousCase);
            } else {
                assignCase(suspiciousCase);
            }
        }
    }

    /**
     * Binds each case to a row whose button label and click action depend on getCaseStatus.
     */
    class CaseAdapter extends RecyclerView.Adapter<CaseAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.case_list_item, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // The position indexes straight into the shared static list, so that list must not
            // shrink without a refresh, or getItemCount and this lookup will disagree.
            SuspiciousCase suspiciousCase = Utility.suspiciousCases.get(i);

            viewHolder.patientNameTextView.setText(suspiciousCase.getPatientName());
            viewHolder.e_CardTextView.setText(suspiciousCase.getCardNo());
            viewHolder.caseIdTextView.setText(suspiciousCase.getCaseId());
            viewHolder.hospitalNameTextView.setText(suspiciousCase.getHospitalName());
            // The address field always shows the same resource string, not data from the case.
            viewHolder.hospitalAddressTextView.setText(getResources().getString(R.string.notComingFromApi));
            // Hidden by default because view holders are reused; only the PENDING and INITIATED
            // branches turn it back on when a deadline is still ahead.
            viewHolder.expiryDateTv.setVisibility(View.GONE);

            switch (suspiciousCase.getCaseStatus()) {
                case PENDING:
                    // The deadline label shows only while the card expiry is at least one whole
                    // day away. A result of 0 or less, including same day or past, hides the label
                    // again.
                    int difference = (int) getDateDifference(suspiciousCase.getCardExpiry());
                    viewHolder.expiryDateTv.setVisibility(View.VISIBLE);
                    if (difference > 0) {
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                        String date = formatter.format(suspiciousCase.getCardExpiry());
                        viewHolder.expiryDateTv.setText(getResources().getString(R.string.lastDateToInitiatecase) + date);
                    } else {
                        viewHolder.expiryDateTv.setVisibility(View.GONE);
                    }

                    viewHolder.button.setText(getResources().getString(R.string.takeActionBtn));
                    // PENDING rows start the claim: checkEligibility with false ends in
                    // assignCase.
                    viewHolder.button.setOnClickListener(view -> checkEligibility(suspiciousCase, false));
                    break;
                case EXPIRED:
                case EXPIRED_NO_ACTION:
                    viewHolder.button.setText(getResources().getString(R.string.cardExpired));
                    // Clearing the listener matters because holders are recycled: without it, an
                    // expired row could keep the click action of a case bound earlier to the same
                    // view.
                    viewHolder.button.setOnClickListener(null);
                    break;
                case ALREADY_ASSIGNED:
                    // The text shown comes from the server error stored by assignCase.
                    viewHolder.button.setText(suspiciousCase.getAssignedToOther());
                    viewHolder.button.setOnClickListener(null);
                    break;
                case INITIATED:
                    viewHolder.expiryDateTv.setVisibility(View.VISIBLE);
                    int diff = (int) getDateDifference(suspiciousCase.getActionExpiry());
                    if (diff > 0) {
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                        String date = formatter.format(suspiciousCase.getActionExpiry());
                        viewHolder.expiryDateTv.setText(getResources().getString(R.string.lastDateSubmitCase) + date);
                    } else {
                        viewHolder.expiryDateTv.setVisibility(View.GONE);
                    }
                    // When the LOCALE_HINDI preference is set and true, the user's name goes
                    // before the label instead of after it, to match that language's word order;
                    // when the preference is missing, the name goes after the label.
                    if(sharedPreferenceData.containsKey(EnumConstant.LOCALE_HINDI.name())) {
                        if(sharedPreferenceData.getBoolean(EnumConstant.LOCALE_HINDI.name())) {
                            viewHolder.button.setText(Utility.getUserDetail().getName() + getResources().getString(R.string.actionInitiatedBy));
                        }else {
                            viewHolder.button.setText(getResources().getString(R.string.actionInitiatedBy) + Utility.getUserDetail().getName());
                        }
                    }else {
                        viewHolder.button.setText(getResources().getString(R.string.actionInitiatedBy) + Utility.getUserDetail().getName());
                    }
                    // An initiated case goes back into checkEligibility with true, which reopens
                    // its form from the local copy or from the server.
                    viewHolder.button.setOnClickListener(view -> checkEligibility(suspiciousCase, true));
                    break;
                case SUBMITTED:
                    if(sharedPreferenceData.containsKey(EnumConstant.LOCALE_HINDI.name())) {
                        if(sharedPreferenceData.getBoolean(EnumConstant.LOCALE_HINDI.name())) {
                            viewHolder.button.setText(Utility.getUserDetail().getName() + getResources().getString(R.string.actionSubmittedBy));
                        }else {
                            viewHolder.button.setText(getResources().getString(R.string.actionSubmittedBy) + Utility.getUserDetail().getName());
                        }
                    }else {
                        viewHolder.button.setText(getResources().getString(R.string.actionSubmittedBy) + Utility.getUserDetail().getName());
                    }
                    // Submitted cases can still be opened, going the same way as initiated ones.
                    viewHolder.button.setOnClickListener(view -> checkEligibility(suspiciousCase, true));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared static list, which onCreate has already checked is neither null
            // nor empty.
            return Utility.suspiciousCases.size();
        }


        /**
         * Looks up every view of a row once, so binding does not repeat findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView patientNameTextView, e_CardTextView, caseIdTextView, hospitalNameTextView, hospitalAddressTextView, expiryDateTv;
            public Button button;

            public ViewHolder(View itemView) {
                super(itemView);
                patientNameTextView = itemView.findViewById(R.id.patientNameTextView);
                e_CardTextView = itemView.findViewById(R.id.e_CardTextView);

                caseIdTextView = itemView.findViewById(R.id.caseIdTextView);
                hospitalNameTextView = itemView.findViewById(R.id.hospitalNameTextView);
                hospitalAddressTextView = itemView.findViewById(R.id.hospitalAddressTextView);
                expiryDateTv = itemView.findViewById(R.id.expiry_date_tv);

                button = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Returns how many whole days the given time lies after today. Both times are first formatted
     * to dateFormat and parsed back, which strips the time of day. For example, a time later today
     * gives 0, and one three calendar days ahead gives 3.
     */
    private long getDateDifference(long dbDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        String currentDate = simpleDateFormat.format(new Date());
        String selectedDate = simpleDateFormat.format(dbDate);

        try {
            // Despite the variable names, currentDates holds the given date and selectedDates
            // holds today, so the difference is positive when the given date is in the future.
            Date currentDates = simpleDateFormat.parse(selectedDate);
            Date selectedDates = simpleDateFormat.parse(currentDate);
            long difference = currentDates.getTime() - selectedDates.getTime();
            // TimeUnit.DAYS.convert drops any part of a day, so the result counts whole days only.
            return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A parse failure is only printed, and the method returns 0, which callers treat as "no
        // deadline to show".
        return 0;
    }

    /**
     * Goes through FetchLocalQuestion so the stored form is parsed off the main thread; that task
     * falls back to fetchQuestions when there is no usable copy.
     */
    private void fetchLocalQuestion(SuspiciousCase suspiciousCase) {
        new FetchLocalQuestion(suspiciousCase).execute();
    }

    /**
     * Downloads the question list for the case, stores the parsed form on the case and in the
     * database, then opens CaseFormActivity. It is reached only when FetchLocalQuestion finds no
     * stored form.
     */
    private void fetchQuestions(SuspiciousCase suspiciousCase) {
        boolean isTestUser = Utility.isTestUser();

        String url;
        url = isTestUser ? TEST_GET_QUESTION_LIST : GET_QUESTION_LIST;

        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("suspiciousId", suspiciousCase.getSuspiciousId());
            jsonObject.put("caseId",suspiciousCase.getCaseId());
            jsonObject.put("patientState",suspiciousCase.getPatientState());
            jsonObject.put("patientId",suspiciousCase.getPatientId());
            jsonObject.put("actionId", suspiciousCase.getActionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonObject,
                response -> {
                    try {
                        // Adds "assigned":"YES" to the reply before handing it to parseJSON, which
                        // receives the reply as a string.
                        response.put("assigned", "YES");
                        // parseJSON returns null when it cannot build a form, and that case shows
                        // the generic error instead of opening the form screen.
                        CaseForm caseForm = suspiciousCase.parseJSON(response.toString(), activity);

                        if (caseForm != null) {
                            GsonBuilder gson = new GsonBuilder();
                            gson.registerTypeAdapter(Question.class, new QuestionAdapter());
                            gson.registerTypeAdapter(ImageData.class, new ImageDataAdapter(activity));
                            // Serialises the form with the same Question and ImageData adapters
                            // that FetchLocalQuestion uses to read it back, so both sides must
                            // register matching adapters.
                            String caseFormString = gson.create().toJson(caseForm);
                            suspiciousCase.setCaseFormString(caseFormString);


                            // The insert runs on a background thread because the DAO is not called
                            // on the main thread, and the form screen opens without waiting for
                            // the write to finish.
                            AsyncTask.execute(() -> suspiciousCaseDao.insertReplace(suspiciousCase));

                            progressDialog.dismiss();
                            // OPEN CASE FORM ACTIVITY
                            Intent intent = new Intent(activity, CaseFormActivity.class);
                            // CaseFormActivity receives the form through this static field rather
                            // than through the Intent, so it has to be set before the activity
                            // starts.
                            Utility.caseForm = caseForm;
                            startActivityForResult(intent, REQUEST_CODE);
                        } else {
                            progressDialog.dismiss();
                            Utility.showAlert(getResources().getString(R.string.someThingWentWrong), activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if (error instanceof AuthFailureError) {
                            Utility.showAlert(getResources().getString(R.string.unauthorisedRequest), activity);
                        } else {
                            Utility.showAlert(getResources().getString(R.string.somethingWentWrongRetry), activity);
                        }
                    }
                }
        ) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                int statusCode = response.statusCode;

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                Data workerData = new Data.Builder()
                        .putString("caseId", suspiciousCase.getCaseId())
                        .putString("date", Utility.getCurrentTime())
                        .putString("serverresponse", "Status_"+statusCode+"(Online)")
                        .putString("userAction", "Fetch_Question")
                        .putString("userViewStatus", "SuspiciousCaseActivity")
                        .build();

                OneTimeWorkRequest firstRequest = new OneTimeWorkRequest.Builder(LogWorker.class)
                        .setInputData(workerData)
                        .setConstraints(constraints)
                        .setInitialDelay(1 , TimeUnit.MINUTES)
                        .build();

                WorkManager.getInstance(activity).enqueue(firstRequest);

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headerMap = new HashMap<>();
                headerMap.put("Content-Type","application/json; charset=utf-8");
                headerMap.put("Authorization", "Bearer "+accessToken);
                headerMap.put("user-token" , userToken);
                return headerMap;
            }
        };

        // Gives the server up to 10 * 60 * 1000 = 600000 ms, that is ten minutes, per attempt, far
        // more than assignCase allows, and keeps Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        SingletonRequestQueue.getInstance(activity).getRequestQueue().add(jsonObjectRequest);
    }
    
    /**
     * Rebuilds the case form from the JSON copy saved on the case, in the background. It opens the
     * form when that works and downloads the questions otherwise, logging which path was taken.
     */
    class FetchLocalQuestion extends AsyncTask<Void, Void, CaseForm> {
        private SuspiciousCase suspiciousCase;
        /**
         * Created when the task is constructed, using the activity as its context, and shown in
         * onPreExecute.
         */
        private ProgressDialog progressDialog = new ProgressDialog(activity);

        public FetchLocalQuestion(SuspiciousCase suspiciousCase) {
            this.suspiciousCase = suspiciousCase;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected CaseForm doInBackground(Void... voids) {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(Question.class, new QuestionAdapter());
            gson.registerTypeAdapter(ImageData.class, new ImageDataAdapter(activity));
            // Gson returns null for a null string, so a case with no stored form yields null here
            // and goes to the server fallback.
            return gson.create().fromJson(suspiciousCase.getCaseFormString(), CaseForm.class);
        }

        @Override
        protected void onPostExecute(CaseForm caseForm) {
            super.onPostExecute(caseForm);
            progressDialog.dismiss();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // No usable local form: the failure is logged as Offline_Failed and the questions are
            // downloaded with fetchQuestions.
            if (caseForm == null) {
                Data workerData = new Data.Builder()
                        .putString("caseId", suspiciousCase.getCaseId())
                        .putString("date", Utility.getCurrentTime())
                        .putString("serverresponse", "Offline_Failed")
                        .putString("userAction", "Fetch_Question")
                        .putString("userViewStatus", "SuspiciousCaseActivity")
                        .build();

                OneTimeWorkRequest firstRequest = new OneTimeWorkRequest.Builder(LogWorker.class)
                        .setInputData(workerData)
                        .setConstraints(constraints)
                        .setInitialDelay(1, TimeUnit.MINUTES)
                        .build();

                WorkManager.getInstance(activity).enqueue(firstRequest);
                // fetchQuestions shows its own progress dialog; this task's dialog has already
                // been dismissed above.
                fetchQuestions(suspiciousCase);

            }
            else {
                Data workerData = new Data.Builder()
                        .putString("caseId", suspiciousCase.getCaseId())
                        .putString("date", Utility.getCurrentTime())
                        .putString("serverresponse", "Offline_Success")
                        .putString("userAction", "Fetch_Question")
                        .putString("userViewStatus", "SuspiciousCaseActivity")
                        .build();

                OneTimeWorkRequest firstRequest = new OneTimeWorkRequest.Builder(LogWorker.class)
                        .setInputData(workerData)
                        .setConstraints(constraints)
                        .setInitialDelay(1, TimeUnit.MINUTES)
                        .build();

                WorkManager.getInstance(activity).enqueue(firstRequest);
                Intent intent = new Intent(activity, CaseFormActivity.class);
                // Same handoff as after a download: the static field is set before
                // CaseFormActivity starts, and its reply returns through onActivityResult.
                Utility.caseForm = caseForm;
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }
}
