package com.calvotro.bp.support.helpers;

import com.calvotro.bp.tracker.aha.R;

/**
 * Finds the app's drawables by name.
 */
public class ImageHelper {

	/**
	 * @return the drawable's id, or 0 when the app has none of that name
	 */
	public static int getResId(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
