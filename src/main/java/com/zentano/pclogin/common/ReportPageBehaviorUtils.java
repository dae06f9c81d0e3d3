/*
 * Forwards a page name to the report interface of the default LoginManager, passing null as the
 * second argument.
 */
package com.zentano.pclogin.common;

import com.zentano.loginbase.LoginManager;

public class ReportPageBehaviorUtils {

    public static void reportPageBehavior(String pageName) {
        LoginManager.getDefault().getReportInterface().reportPageBehavior(pageName, null);
    }
}
