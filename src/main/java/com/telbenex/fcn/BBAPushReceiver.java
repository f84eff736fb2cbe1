/*
 * This receiver ignores every broadcast; onReceive leaves the context and intent untouched.
 */
package com.telbenex.fcn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BBAPushReceiver extends BroadcastReceiver 
{
	@Override 
	public void onReceive(Context context, Intent intent) 
	{ 
	} 
}
