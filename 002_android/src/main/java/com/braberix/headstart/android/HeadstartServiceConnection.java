/*
 * Binds to HeadstartService through the application context, optionally starting it first, and
 * exposes the local service object once the system delivers it. The constructors trigger the bind.
 * onServiceConnected then stores the service taken from the local binder and notifies the optional
 * listener, after which getService returns it. doUnbindService reverses the bind and, when asked,
 * also stops the service.
 */
package com.braberix.headstart.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class HeadstartServiceConnection implements ServiceConnection {
	public interface BindListener {
		public void onBindCompleted();
	};

	private Context ctx;
	private HeadstartService mService;
	boolean isBound;
	BindListener listener;

	/**
	 * Binds at once; with no listener, a caller must check isBinded before calling getService.
	 */
	public HeadstartServiceConnection(Context ctx, boolean start) {
		this.ctx = ctx;
		doBindService(start);
	}

	public HeadstartServiceConnection(Context ctx, boolean start, BindListener listener) {
		this.ctx = ctx;
		this.listener = listener;
		doBindService(start);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the local binder handed back by HeadstartService in the same
		// process.
		mService = ((HeadstartService.LocalBinder)service).getService();
		if (listener != null) {
			listener.onBindCompleted();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	private void doBindService(boolean start) {
		Intent i = new Intent(ctx, HeadstartService.class);
		if (start) {
			// Start, bind, unbind and stop all go through the application context, since Android
			// requires unbinding on the same context that bound.
			ctx.getApplicationContext().startService(i);
		}
		ctx.getApplicationContext().bindService(i, this, Context.BIND_AUTO_CREATE);
		// This records only that a bind was requested; mService stays null until
		// onServiceConnected runs.
		isBound = true;
	}                

	/**
	 * Pass the same start flag used at construction, so stopService pairs with the earlier
	 * startService.
	 */
	public void doUnbindService(boolean start) {
		if (isBound) {
			ctx.getApplicationContext().unbindService(this);
			isBound = false;
			// No callback tells of our own unbind: the service is dropped here.
			mService = null;
			if (start) {
				Intent i = new Intent(ctx, HeadstartService.class);
				ctx.getApplicationContext().stopService(i);
			}
		}
	}

	/**
	 * True only between the connection callback and a later disconnect or unbind.
	 */
	public boolean isBinded() {
		if (mService != null) {
			return true;
		}
		return false;
	}

	public HeadstartService getService() {
		if (mService == null) {
			// Reached when called before the connection callback or after an unbind or disconnect.
			throw new IllegalStateException("Bind is not compeleted");
		}
		return mService;
	}  
}
