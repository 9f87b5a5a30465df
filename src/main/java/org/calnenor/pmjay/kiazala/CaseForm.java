package org.calnenor.pmjay.kiazala;

import java.util.List;

/** The questions to answer for one action on a case. */
public class CaseForm {
    private String caseId, actionId;
    private List<Question> questions;

    public String getActionId() {
        return actionId;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
