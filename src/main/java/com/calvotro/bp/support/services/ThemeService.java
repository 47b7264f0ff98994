package com.calvotro.bp.support.services;

import com.calvotro.bp.support.helpers.ImageHelper;

/**
 * ThemeService is a singleton instance that helps us apply per-client branding (like images or panel arrangements)
 * without polluting the codebase with conditionals.
 */
public class ThemeService {

	// Static access only
	private static ThemeService ourInstance = new ThemeService();

	/**
	 * The instance is created when the class loads, so every call returns the same object.
	 */
	public static synchronized ThemeService getInstance() {
		return ourInstance;
	}

	private ThemeService() {
	}

	// Handle overrides here.
	public boolean showBrandingFooter() {
		// Always false, whatever getBrandingFooter returns.
		return false;
	}

	public int getBrandingLogo() {
		return ImageHelper.getResId("heka_brand");
	}

	public int getBrandingFooter() {
		return ImageHelper.getResId("heka_footer");
	}

	public int getBraceletImage() {
		return ImageHelper.getResId("and651");
	}

	public String getBraceletTitle() {
		return "A&D";
	}

	// Return the paths for various content libraries like FAQs and Feedback Forms
	public String getFaqPath() {
		return "walkfaq";
	}
	public String getFeedbackPath() {
		return "walkfeedback";
	}
}
