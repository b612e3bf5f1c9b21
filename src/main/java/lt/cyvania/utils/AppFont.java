package lt.cyvania.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the app's fonts. They are the platform's sans-serif faces, so no font file is read from
 * the assets.
 */
public class AppFont {

	private static final String FAMILY_DEFAULT = "sans-serif";
	private static final String FAMILY_LIGHT = "sans-serif-light";

	/**
	 * Walks the view tree from view and gives every TextView (buttons and edit texts too) the
	 * default font, keeping its bold or italic style. A null view is ignored.
	 */
	public static void setCustomFont(View view, AssetManager assets) {
		if (view instanceof TextView) {
			setFont((TextView) view, FAMILY_DEFAULT);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setCustomFont(group.getChildAt(i), assets);
			}
		}
	}

	/**
	 * Gives one TextView the named font: "light" is the light face, any other name the default
	 * one. A null view is ignored.
	 */
	public static void setCustomFont(TextView textView, AssetManager assets, String font) {
		if (textView != null) {
			setFont(textView, "light".equals(font) ? FAMILY_LIGHT : FAMILY_DEFAULT);
		}
	}

	private static void setFont(TextView textView, String family) {
		Typeface current = textView.getTypeface();
		int style = current != null ? current.getStyle() : Typeface.NORMAL;
		textView.setTypeface(Typeface.create(family, style));
	}
}
