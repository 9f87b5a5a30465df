package com.nha.pmam.utils.faceauthPidData;

/** Requests to the Face RD app. */
public class Utils {

    /** The PidOptions that the Face RD app takes for an authentication capture of one face. */
    public static String createPidOptionForAuth(String txnId) {
        return "<PidOptions ver=\"1.0\" env=\"P\">"
                + "<Opts fCount=\"\" fType=\"\" iCount=\"\" iType=\"\" pCount=\"\" pType=\"\" format=\"\" pidVer=\"2.0\""
                + " timeout=\"\" otp=\"\" wadh=\"\" posh=\"\"/>"
                + "<CustOpts><Param name=\"txnId\" value=\"" + txnId + "\"/>"
                + "<Param name=\"purpose\" value=\"auth\"/><Param name=\"language\" value=\"en\"/></CustOpts>"
                + "</PidOptions>";
    }
}
