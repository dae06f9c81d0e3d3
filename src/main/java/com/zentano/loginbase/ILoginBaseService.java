package com.zentano.loginbase;

import com.zentano.loginbase.login.ILoginInterface;
import com.zentano.loginbase.register.IRegisterInterface;
import com.zentano.loginbase.report.IReportInterface;
import com.zentano.loginbase.sms.ISmsInterface;

/**
 * Groups the login, register, report and SMS interfaces behind one service. LoginBaseServiceImpl
 * returns the same instance from each getter on every call.
 */
public interface ILoginBaseService {
    /**
     * get login interface
     *
     * @return login interface
     */
    ILoginInterface getLoginInterface();

    /**
     * get register interface
     *
     * @return register interface
     */
    IRegisterInterface getRegisterInterface();

    /**
     * get report interface
     *
     * @return report interface
     */
    IReportInterface getReportInterface();

    /**
     * get sms interface
     *
     * @return sms interface
     */
    ISmsInterface getSmsInterface();
}
