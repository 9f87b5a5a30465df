package org.calnenor.pmjay.activity.utility;

import org.calnenor.pmjay.PMJAYApplication;
import org.calnenor.pmjay.operator.utils.Utility;

/** Whether the app has a network, for code that holds no context. */
public class ConnectivityReceiver {

    public static boolean isConnected() {
        return Utility.isConnected(PMJAYApplication.getInstance());
    }
}
