/*
 * Narrows ICallback to a list of Uri values, the type ResultContainer sends to URI observers.
 */
package com.zentano.pcphotopicker.listener;

import android.net.Uri;

import java.util.List;

public interface UriCallback extends ICallback<List<Uri>>{
}
