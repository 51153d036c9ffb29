/*
 * Applies a screen orientation to the activity once per instance. onCreate calls applyOrientation
 * with ORIENTATION_UNDEFINED, which hands it to the subclass's setOrientation and sets
 * orientationApplied, so the later call from onConfigurationChanged finds the flag set and skips
 * setOrientation.
 */
package com.chinaums.mposplugin.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import com.chinaums.mposplugin.DebugLog;

/**
 * 开启Activity之前，用此设置横竖屏.
 */
public abstract class AutoOrientationActivity extends BaseActivity {
	/**
	 * Set on the first applyOrientation call and never cleared, so setOrientation runs at most
	 * once for each instance.
	 */
	private boolean orientationApplied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        DebugLog.debug("baseactivity onCreate");
		applyOrientation(Configuration.ORIENTATION_UNDEFINED);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	/**
	 * 设置横竖屏，只执行一次.
	 * 
	 * @param orientation 屏幕方向
	 */
	private void applyOrientation(int orientation) {
		if (!this.orientationApplied) {
			setOrientation(orientation);
			orientationApplied = true;
		}
	}

	/**
	 * 子类须实现此方法，设置横竖屏.
	 * 
	 * @param orientation 屏幕方向，取值同 Configuration#orientation
	 */
	protected abstract void setOrientation(int orientation);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.debug("baseactivity onDestroy");
    }
}
