/*
 * Reports an outcome: onSuccess takes an S value and onError takes an E value.
 */
package com.alrivo.smartlockmodule.adapters;

public interface CallbackInterface<S, E> {

    public void onError(E result);

    public void onSuccess(S result);
}
