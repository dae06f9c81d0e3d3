/*
 * Asynchronous message calls keyed by seller id, each emitting a single Integer.
 */
package com.zentano.sutang.base.msg;

import io.reactivex.Observable;

public interface IMsgInterface {
    Observable<Integer> reportCheckSellerPage(long sellerId);

    Observable<Integer> sendGreetingMsg(long sellerId);
}
