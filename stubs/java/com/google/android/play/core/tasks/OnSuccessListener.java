/*
 * Stand-in for the app store library's OnSuccessListener: onSuccess(result) is called on the main
 * thread with the result of the task it was added to.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {

    void onSuccess(ResultT result);
}
