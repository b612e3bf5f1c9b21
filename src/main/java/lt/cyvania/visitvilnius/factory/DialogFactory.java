/*
 * Builds the app's dialogs and returns them unshown, so callers still have to call show(). Most
 * yes/no and single-button dialogs go through the private getDialog. It inflates one shared layout
 * and fills the title and an HTML-formatted description. It also makes visible only the buttons
 * whose text is non-empty, and gives a button without a listener a plain dismiss action. The
 * discount, login call-to-action, date picker and progress dialogs are built separately. Every
 * custom dialog here is sized to 90 percent of the screen width with wrap-content height.
 */
package lt.cyvania.visitvilnius.factory;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.BaseActivity;
import lt.cyvania.visitvilnius.activities.Login;
import lt.cyvania.visitvilnius.activities.PlaceDetails;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.Coupon;
import lt.cyvania.visitvilnius.model.Place;

public class DialogFactory
{
	/**
	 * Preference key in the app_preference file that the call-to-action checkbox toggles; when the
	 * key is absent, that listener reads it as true.
	 */
	public static final String IS_LOGIN_CTA_NO_SHOW = "is_login_cta_no_show";
	
	//##################################################################
	//confirm activation dialog
	//#################################
	public static Dialog confirmDialog(Activity activity, OnClickListener positiveListener, OnClickListener negativeListener)
	{
		// Two-button confirmation; a null listener on either side makes that button only dismiss
		// the dialog.
		return DialogFactory.getDialog( activity,
												 activity.getString(R.string.dialog_activation_title), 
												 activity.getString(R.string.dialog_activation_message),
												 activity.getString(R.string.dialog_activation_positive),
												 activity.getString(R.string.dialog_activation_negative),
												 positiveListener,
												 negativeListener);
	}
	//------------------------------------------------------------------
	
	//##################################################################
	//confirm delete dialog
	//#################################
	public static Dialog confirmDeleteDialog(Activity activity, OnClickListener positiveListener, OnClickListener negativeListener)
	{
		return DialogFactory.getDialog( activity,
				 activity.getString(R.string.dialog_delete_title), 
				 activity.getString(R.string.dialog_delete_message),
				 activity.getString(R.string.dialog_delete_positive),
				 activity.getString(R.string.dialog_delete_negative), 
				 positiveListener,
				 negativeListener);
	}
	//------------------------------------------------------------------
	
	//##################################################################
	//returns custom dialog
	//#################################
	private static Dialog getDialog(Activity activity, 
									String title, String description, String buttonYes, String buttonNo,
									OnClickListener positiveListener, OnClickListener negativeListener)
	{
		// A button whose text is null or empty is not made visible here, so its visibility stays
		// as the layout defines it. Passing null for buttonNo therefore yields a dialog without an
		// explicitly shown second button.
		final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);

		DisplayMetrics dm = new DisplayMetrics();
		// The screen width in pixels is read here and used at the end to size the window.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		
		View dv = LayoutInflater.from(activity).inflate(R.layout.relative_layout_dialog, null, false);
		AppFont.setCustomFont(dv, activity.getAssets());
		
		TextView textViewTitle = (TextView)dv.findViewById(R.id.textView_title);
		TextView textViewDescription = (TextView)dv.findViewById(R.id.textView_description);
		Button button_yes = (Button)dv.findViewById(R.id.button_yes);
		Button button_no = (Button)dv.findViewById(R.id.button_no);
		
		textViewTitle.setText(title);
		// Only the description goes through Html.fromHtml, so its string resources may carry HTML
		// tags, while the title is shown as plain text.
		textViewDescription.setText(Html.fromHtml(description));
		
		if(!TextUtils.isEmpty(buttonYes))
		{
			button_yes.setText(buttonYes);
			button_yes.setVisibility(View.VISIBLE);
			// A supplied listener replaces the default dismiss action entirely, so the caller's
			// listener must dismiss the dialog itself if it should close.
			if(positiveListener != null) button_yes.setOnClickListener(positiveListener);
			else button_yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}
		
		if(!TextUtils.isEmpty(buttonNo))
		{
			button_no.setText(buttonNo);
			button_no.setVisibility(View.VISIBLE);
			if(negativeListener != null) button_no.setOnClickListener(negativeListener);
			else button_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}
		
		// requestWindowFeature has to run before setContentView; Android throws if a feature is
		// requested after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dv);
		// On a 1080-pixel-wide screen the window becomes (int)(1080 * 0.9f) = 972 pixels wide,
		// with height fitting the content.
		dialog.getWindow().setLayout( (int)(width * 0.9f), LayoutParams.WRAP_CONTENT);
		
		return dialog;
	}
	//---------------------------------------------------------------------------------

	
	//##################################################################
	//returns purchase info dialog
	//#####################################
	public static Dialog purchaseInfoDialog(Activity activity)
	{
		// Only a positive button is given, and with no listener it just dismisses the dialog.
		return DialogFactory.getDialog( activity,
												 activity.getString(R.string.dialog_purchase_title), 
												 activity.getString(R.string.dialog_purchase_message),
												 activity.getString(R.string.dialog_purchase_positive),
												 null, null, null);
	}
	//---------------------------------------------------------------------------------
	
	
	//######################################################################
	//returns progress dialog
	//#####################################
	public static ProgressDialog getProgressDialog(Context context)
	{
		// The message comes from a string resource; the other ProgressDialog settings stay at
		// their defaults and the dialog is not shown here.
		ProgressDialog dialog = new ProgressDialog(context);
	 	dialog.setMessage(context.getString(R.string.progress_dialog_text));
	 	
	 	return dialog;
	}
	//---------------------------------------------------------------------------------
	
	//######################################################################
	//returns discount dialog
	//#####################################
	public static Dialog getDiscountDialog(final BaseActivity activity, Coupon coupon)
	{
		// Takes a BaseActivity because it needs that class's image loader. The close image always
		// dismisses the dialog, and the details button dismisses it after opening the place.
		final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		
		View dv = LayoutInflater.from(activity).inflate(R.layout.relative_layout_discount_dialog, null, false);
		AppFont.setCustomFont(dv, activity.getAssets());
		
		TextView textViewTitle = (TextView)dv.findViewById(R.id.textView_title);
		TextView textViewDiscount = (TextView)dv.findViewById(R.id.textView_discount);
		TextView textViewDescription = (TextView)dv.findViewById(R.id.textView_description);
		ImageView imageviewX = (ImageView)dv.findViewById(R.id.textView_x);
		Button buttonPlaceDetails = (Button)dv.findViewById(R.id.button_place_details);
		ImageView imageViewPlace = (ImageView)dv.findViewById(R.id.imageView_place);
		
		ImageLoader loader = activity.getImageLoaderInstance();
		
		textViewTitle.setText(coupon.placeTitle);
		// For a discountAmmount of 20 the text reads "20 " followed by the discount_general
		// string.
		textViewDiscount.setText(coupon.discountAmmount + " " + activity.getString(R.string.discount_general));
		textViewDescription.setText(coupon.discountText);
		// The image URL is built for the full screen width, and the large placeholder stays in the
		// view until the loader fills it.
		loader.get(coupon.getPlaceImageUrl(width, 0), imageViewPlace, R.drawable.image_placeholder_large);
		
		imageviewX.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		//place
		//###############################
		Uri placeUri = Place.languageUri(App.instance().locale, coupon.placeId);
		// The place is looked up through the content resolver using the app's current locale and
		// coupon.placeId; only the first row of the result is used.
		Cursor cursor = activity.getContentResolver().query(placeUri, null, null, null, null);
		// If the query returns null or no rows, the details button is hidden, so the dialog still
		// opens without place data.
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			final Place place = Place.newInstance(cursor);
			
			buttonPlaceDetails.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent detailsIntent = new Intent(activity, PlaceDetails.class);
					// The Place travels under the key "bundle_model", so the receiving screen has
					// to read it with that same key.
					detailsIntent.putExtra("bundle_model", place);
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing PlaceDetails instance
					// forward instead of stacking a new one.
					detailsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(detailsIntent);
					dialog.dismiss();
				}
			});
		}
		else buttonPlaceDetails.setVisibility(View.GONE);
		// Closing here is possible because the listener holds the Place built from the row, not
		// the cursor itself.
		if(cursor != null) cursor.close();
		//--------------------------------------------------------------------------------
		
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dv);
		dialog.getWindow().setLayout( (int)(width * 0.9f), LayoutParams.WRAP_CONTENT);
		
		return dialog;
	}
	//---------------------------------------------------------------------------------
	
	//####################################################################
	//returns DatePickerDialog
	//#########################################
	public static DatePickerDialog getDatePickerDialog(Context context, String date, DatePickerDialog.OnDateSetListener listener)
	{
		// A null or empty date opens the picker on today's date.
		int year = 0, month = 0, day = 0;
		
		if(TextUtils.isEmpty(date))
		{
			final Calendar c = Calendar.getInstance();
	        year = c.get(Calendar.YEAR);
	        month = c.get(Calendar.MONTH);
	        day = c.get(Calendar.DAY_OF_MONTH);
		}
		else
		{
			// A non-empty date must have at least three "-"-separated integer parts, otherwise
			// indexing or Integer.valueOf throws. The middle part goes to DatePickerDialog
			// unchanged, and like Calendar.MONTH above it is treated as 0-based, so a middle part
			// of 3 opens on the fourth month.
			String[] split = date.split("-");
			year = Integer.valueOf(split[0]);
			month = Integer.valueOf(split[1]);
			day = Integer.valueOf(split[2]);
		}

		return new DatePickerDialog(context, listener, year, month, day);
	}
	//---------------------------------------------------------------------------------
	
	//##################################################################
	//returns login dialog
	//#################################
	public static Dialog loginDialog(Activity activity, OnClickListener positiveListener, OnClickListener negativeListener)
	{
		// Two-button login prompt; null listeners make either button only dismiss the dialog.
		return DialogFactory.getDialog( activity,
												 activity.getString(R.string.dialog_login_title), 
												 activity.getString(R.string.dialog_login_message),
												 activity.getString(R.string.dialog_login_positive),
												 activity.getString(R.string.dialog_login_negative),
												 positiveListener,
												 negativeListener);
	}
	//------------------------------------------------------------------
	
	//##################################################################
	//confirm sms payment
	//#################################
	public static Dialog confirmSMSPaymentDialog(Activity activity, String title, String message, OnClickListener positiveListener, OnClickListener negativeListener)
	{
		// The caller supplies the title and message, and only the two button labels come from
		// fixed resources.
		return DialogFactory.getDialog( activity,
												 title,
												 message,
												 activity.getString(R.string.dialog_sms_confirm_positive),
												 activity.getString(R.string.dialog_sms_confirm_negative),
												 positiveListener,
												 negativeListener);
	}
	//------------------------------------------------------------------
	
	//##################################################################
	//sms error dialog
	//#################################
	public static Dialog errorSMSPaymentDialog(Activity activity, String title, String message, OnClickListener positiveListener)
	{
		// A null positiveListener makes the single button just dismiss.
		return DialogFactory.getDialog( activity, 
												 title, 
												 message,
												 activity.getString(R.string.dialog_sms_error_neutral),
												 null,
												 positiveListener,
												 null);
	}
	//-------------------------------------------------------------------
	
	//##################################################################
	//dialog no internet
	//#################################
	public static Dialog errorNoInternetDialog(Activity activity, OnClickListener positiveListener)
	{
		// Single-button notice; the second button text is null, so that button is not made
		// visible.
		return DialogFactory.getDialog( activity, activity.getString(R.string.dialog_no_internet_title),
												 activity.getString(R.string.dialog_no_internet_message),
												 activity.getString(R.string.dialog_no_internet_neutral),
												 null,
												 positiveListener,
												 null);
	}
	//-------------------------------------------------------------------
	
	

	//##################################################################
	//returns call to action login dialog
	//#################################
	public static Dialog loginCallToActionDialog(final Activity activity, OnClickListener positiveListener, OnClickListener negativeListener)
	{
		// Built on its own checkbox layout instead of through getDialog, so its description is set
		// as plain text, not HTML.
		final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
		final Context context = activity.getBaseContext();
		// Same file and key that callers read through IS_LOGIN_CTA_NO_SHOW.
		final SharedPreferences pref = context.getSharedPreferences("app_preference", Context.MODE_PRIVATE);
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		
		View dv = LayoutInflater.from(activity).inflate(R.layout.relative_layout_dialog_checkbox, null, false);
		AppFont.setCustomFont(dv, activity.getAssets());
		
		TextView textViewTitle = (TextView)dv.findViewById(R.id.textView_title);
		TextView textViewDescription = (TextView)dv.findViewById(R.id.textView_description);
		Button button_yes = (Button)dv.findViewById(R.id.button_yes);
		Button button_no = (Button)dv.findViewById(R.id.button_no);
		CheckBox checkBox = (CheckBox)dv.findViewById(R.id.checkbox);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each change flips the stored flag instead of storing isChecked. With the key
				// absent it reads as true, so the first tick writes false and the following untick
				// writes true.
				boolean isNoShowCTA = pref.getBoolean(DialogFactory.IS_LOGIN_CTA_NO_SHOW, true);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(DialogFactory.IS_LOGIN_CTA_NO_SHOW, !isNoShowCTA);
				// commit writes the preference synchronously, before the listener returns.
				editor.commit();
			}
		});
		
		// All texts here come from the base context's resources rather than the activity's.
		checkBox.setText(context.getString(R.string.dialog_login_cta_checbox));
		textViewTitle.setText(context.getString(R.string.dialog_login_cta_title));
		textViewDescription.setText(context.getString(R.string.dialog_login_cta_message));
		button_yes.setText(context.getString(R.string.dialog_login_cta_positive));
		button_yes.setVisibility(View.VISIBLE);
		
		if(positiveListener != null)
		{
			button_yes.setOnClickListener(positiveListener);
		}
		else
		{
			// The default positive action closes the dialog before launching Login for a result.
			button_yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setClass(activity, Login.class);
					// The Login result comes back to this activity's onActivityResult, so the
					// handler there must check the same request code.
					activity.startActivityForResult(intent, BaseActivity.ACTIVITY_FOR_LOGIN_RESULT);
				}
			});
		}
		
		button_no.setText(context.getString(R.string.dialog_login_cta_negative));
		button_no.setVisibility(View.VISIBLE);
		
		if(negativeListener != null)
		{
			button_no.setOnClickListener(negativeListener);
		}
		else
		{
			// The default negative action only dismisses; the stored checkbox preference is left
			// as the listener last wrote it.
			button_no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		}
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dv);
		// Sized like the other custom dialogs, at 90 percent of the screen width.
		dialog.getWindow().setLayout( (int)(width * 0.9f), LayoutParams.WRAP_CONTENT);
		
		return dialog;
	}
	//------------------------------------------------------------------
}
