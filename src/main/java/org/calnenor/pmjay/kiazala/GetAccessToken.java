package org.calnenor.pmjay.kiazala;

import android.app.Activity;
import android.os.AsyncTask;

import org.calnenor.pmjay.activity.utility.Logger;
import org.calnenor.pmjay.activity.utility.SharedPreferenceData;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Asks the token API for both API tokens with the stored login, and keeps them in Utility. */
public class GetAccessToken extends AsyncTask<Void, Void, Integer> {
    private static final String TOKEN_URL = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/generateToken";
    private final LoginProcess loginProcess;
    private final SharedPreferenceData sharedPreferenceData;

    public GetAccessToken(LoginProcess loginProcess, Activity activity) {
        this.loginProcess = loginProcess;
        this.sharedPreferenceData = SharedPreferenceData.getInstance(activity);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            JSONObject login = new JSONObject()
                    .put("loginId", sharedPreferenceData.getString(Utility.LOGIN_ID, ""))
                    .put("password", sharedPreferenceData.getString(Utility.PASSWORD, ""));
            StringBuilder reply = new StringBuilder();
            int code = Utility.post(TOKEN_URL, login.toString(), reply);
            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject tokens = new JSONObject(reply.toString());
                Utility.accessToken = tokens.getString("accessToken");
                Utility.userToken = tokens.getString("userToken");
            }
            return code;
        } catch (Exception e) {
            Logger.e("GetAccessToken", e.getMessage());
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        if (code == HttpURLConnection.HTTP_OK) {
            loginProcess.loginSuccess();
        } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            loginProcess.loginUnAuthorised();
        } else {
            loginProcess.loginFailure();
        }
    }
}
