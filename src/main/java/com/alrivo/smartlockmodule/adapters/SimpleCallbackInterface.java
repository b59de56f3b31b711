/*
 * A single callback that receives a result and an error together.
 */
package com.alrivo.smartlockmodule.adapters;

public interface SimpleCallbackInterface<CB,Err>{
    public void call(CB result, Err err);
}
