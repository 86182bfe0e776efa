/*
 * Callback that receives a parsed JSON response and the view id it was requested for.
 */
package com.torlato;

import org.json.JSONObject;

public interface AsyncTaskCompleteListener {

	public void onComplete(JSONObject json,int viewid) ;

}
