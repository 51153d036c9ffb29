/*
 * Base activity that exits the app when MyApplication reports it is not initialized, and ignores
 * back and key presses while instance state is saved. mStateSaved becomes true in
 * onSaveInstanceState (API 11 and up) or onStop, and false again in onCreate, onStart and
 * onResume; onBackPressed and onKeyDown read it. It also wraps DialogUtils prompt dialogs,
 * including one whose runnable finishes the activity.
 */
package com.chinaums.mposplugin.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.chinaums.mposplugin.DialogUtils;
import com.chinaums.mposplugin.app.MyApplication;

public abstract class BaseActivity extends Activity {

    private boolean mStateSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so an uninitialized app is finished and exited before any
        // framework setup for this activity.
        doCrashDetection();
        super.onCreate(savedInstanceState);
        mStateSaved = false;
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Below API 11 the flag is not set here, and only onStop sets it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) mStateSaved = true;
	}

    protected void doCrashDetection() {
        if (!MyApplication.isInitialized()) {
            this.finish();
            MyApplication.exitApp(0);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
        mStateSaved = false;
	}

	@Override
	protected void onResume() {
        doCrashDetection();
		super.onResume();
        mStateSaved = false;
	}

    @Override
    protected void onStop() {
        super.onStop();
        mStateSaved = true;
    }

	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

    protected void setHelpImage(int resourceId) {
    }

	protected void showDialog(String msg, Runnable runnable) {
		DialogUtils.showPromptDialog(this, msg, runnable);
	}
	
	protected void showDialog(int msgId, Runnable runnable) {
		DialogUtils.showPromptDialogById(this, msgId, runnable);
	}

	protected void showMsgAndFinish(String msg) {
		DialogUtils.showPromptDialog(this, msg, new Runnable() {
			@Override
			public void run() {
				BaseActivity.this.finish();
			}
		});
	}

	protected void showMsgAndFinish(int msgId) {
		showMsgAndFinish(MyApplication.getResString(msgId));
	}

    @Override
    public void onBackPressed() {
        if (!mStateSaved)
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While state is saved, returning true consumes the key so the framework takes no action
        // on it.
        return !mStateSaved ? super.onKeyDown(keyCode, event) : true;
    }
}
