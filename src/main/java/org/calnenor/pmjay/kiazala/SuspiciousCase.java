package org.calnenor.pmjay.kiazala;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/** A suspicious case to investigate, one action on it, and how far that action has gone. */
@Entity
public class SuspiciousCase {
    public enum CaseStatus {PENDING, EXPIRED, EXPIRED_NO_ACTION, ALREADY_ASSIGNED, INITIATED, SUBMITTED}

    @PrimaryKey
    @NonNull
    private final String actionId;
    private final String suspiciousId, caseId, patientId, patientName, cardNo, hospitalName, patientState;
    /** Epoch millis: the last day to initiate the case, and (once assigned to this user) to submit it. */
    private final long cardExpiry;
    private long actionExpiry;
    /** The server's message when the case was assigned to another user. */
    private String assignedToOther;
    private boolean submitted;
    /** The case form as cached JSON, so an assigned case opens offline. */
    private String caseFormString;

    public SuspiciousCase(@NonNull String actionId, String suspiciousId, String caseId, String patientId,
                          String patientName, String cardNo, String hospitalName, String patientState, long cardExpiry) {
        this.actionId = actionId;
        this.suspiciousId = suspiciousId;
        this.caseId = caseId;
        this.patientId = patientId;
        this.patientName = patientName;
        this.cardNo = cardNo;
        this.hospitalName = hospitalName;
        this.patientState = patientState;
        this.cardExpiry = cardExpiry;
    }

    public CaseStatus getCaseStatus() {
        long now = System.currentTimeMillis();
        if (submitted) {
            return CaseStatus.SUBMITTED;
        }
        if (assignedToOther != null && !assignedToOther.isEmpty()) {
            return CaseStatus.ALREADY_ASSIGNED;
        }
        if (actionExpiry > 0) {
            return now < actionExpiry ? CaseStatus.INITIATED : CaseStatus.EXPIRED;
        }
        return now < cardExpiry ? CaseStatus.PENDING : CaseStatus.EXPIRED_NO_ACTION;
    }

    /** The form in a question-list reply; null unless the reply is "assigned" "YES" and holds a question. */
    public CaseForm parseJSON(String reply, Context context) throws JSONException {
        if (!"YES".equals(new JSONObject(reply).optString("assigned"))) {
            return null;
        }
        CaseForm caseForm = new GsonBuilder()
                .registerTypeAdapter(Question.class, new QuestionAdapter())
                .registerTypeAdapter(ImageData.class, new ImageDataAdapter(context))
                .create().fromJson(reply, CaseForm.class);
        return caseForm.getQuestions() == null || caseForm.getQuestions().isEmpty() ? null : caseForm;
    }

    @NonNull
    public String getActionId() {
        return actionId;
    }

    public String getSuspiciousId() {
        return suspiciousId;
    }

    public String getCaseId() {
        return caseId;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getPatientState() {
        return patientState;
    }

    public long getCardExpiry() {
        return cardExpiry;
    }

    public long getActionExpiry() {
        return actionExpiry;
    }

    public void setActionExpiry(long actionExpiry) {
        this.actionExpiry = actionExpiry;
    }

    public String getAssignedToOther() {
        return assignedToOther;
    }

    public void setAssignedToOther(String assignedToOther) {
        this.assignedToOther = assignedToOther;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public String getCaseFormString() {
        return caseFormString;
    }

    public void setCaseFormString(String caseFormString) {
        this.caseFormString = caseFormString;
    }
}
