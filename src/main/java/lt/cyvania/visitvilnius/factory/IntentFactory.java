package lt.cyvania.visitvilnius.factory;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Builds the Intents for calls, web pages, mail and sharing. Each one comes wrapped in a chooser
 * with the given title, ready for startActivity.
 */
public class IntentFactory
{
	/**
	 * Opens the dialer with the number filled in; the user places the call.
	 */
	public static Intent makePhoneCall(String phoneNo, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
		return Intent.createChooser(intent, chooserTitle);
	}

	public static Intent openBrowser(String url, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return Intent.createChooser(intent, chooserTitle);
	}

	/**
	 * A mailto: Intent, so only mail apps answer it.
	 */
	public static Intent sendMail(String[] to, String subject, String body, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", TextUtils.join(",", to), null));
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return Intent.createChooser(intent, chooserTitle);
	}

	/**
	 * Shares the image file with a text. type is the image type, e.g. "jpeg" for image/jpeg;
	 * fileName is the name file already has.
	 */
	public static Intent shareIntent(File file, String fileName, String type, String title,
			String subject, String text, String chooserTitle)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/" + type);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(intent, chooserTitle);
	}
}
