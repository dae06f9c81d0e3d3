/*
 * Narrows ICallback to a list of path strings, the type ResultContainer sends to path observers.
 */
package com.zentano.pcphotopicker.listener;

import java.util.List;

public interface PathCallback extends ICallback<List<String>> {
}
