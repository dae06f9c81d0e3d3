/*
 * Contract each login channel implements: start authorization from an activity or a fragment, and
 * release the held listener.
 */
package com.zentano.pclogin.service;

import android.app.Activity;
import android.support.v4.app.Fragment;

interface ILoginService {
    void requestAuth(Activity activity, ILoginListener loginListener);
    void requestAuth(Fragment fragment, ILoginListener loginListener);
    void clear();
}
