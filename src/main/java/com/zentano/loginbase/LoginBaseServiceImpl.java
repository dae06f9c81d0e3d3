/*
 * Implements ILoginBaseService by creating one login, register, report and SMS implementation per
 * service object when it is constructed. Each getter returns the same stored instance every time,
 * so all callers of one service object share those four implementations and any state they hold.
 */
package com.zentano.loginbase;

import com.zentano.loginbase.login.ILoginInterface;
import com.zentano.loginbase.login.LoginInterfaceImp;
import com.zentano.loginbase.register.IRegisterInterface;
import com.zentano.loginbase.register.RegisterInterfaceImp;
import com.zentano.loginbase.report.IReportInterface;
import com.zentano.loginbase.report.ReportInterfaceImp;
import com.zentano.loginbase.sms.ISmsInterface;
import com.zentano.loginbase.sms.SmsInterfaceImp;

public class LoginBaseServiceImpl implements ILoginBaseService {
    /**
     * LoginInterfaceImp creates its own LoginApiImp in its constructor, so each service object
     * also carries one API client for login calls.
     */
    private ILoginInterface loginInterface = new LoginInterfaceImp();
    private IRegisterInterface registerInterface = new RegisterInterfaceImp();
    private IReportInterface reportInterface = new ReportInterfaceImp();
    private ISmsInterface smsInterface = new SmsInterfaceImp();

    @Override
    public ILoginInterface getLoginInterface() {
        return loginInterface;
    }

    @Override
    public IRegisterInterface getRegisterInterface() {
        return registerInterface;
    }

    @Override
    public IReportInterface getReportInterface() {
        return reportInterface;
    }

    @Override
    public ISmsInterface getSmsInterface() {
        return smsInterface;
    }
}
