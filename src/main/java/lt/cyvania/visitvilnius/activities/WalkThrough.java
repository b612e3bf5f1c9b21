package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;

/**
 * The walkthrough shown once after the language is chosen: its steps in a pager, then on to Login
 * or MainActivity as SplashScreen.launchActivity would go.
 */
public class WalkThrough extends BaseActivity {

	private static final int[] STEPS = {
			R.string.walkthrough_step1,
			R.string.walkthrough_step2,
			R.string.walkthrough_step3
	};

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPager = (ViewPager) findViewById(R.id.viewPager);
		mPager.setAdapter(new StepAdapter());
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mPager);

		Button buttonNext = (Button) findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next step, or on from the last one.
				int next = mPager.getCurrentItem() + 1;
				if (next < STEPS.length) {
					mPager.setCurrentItem(next);
				} else {
					finishWalkThrough();
				}
			}
		});
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_walkthrough;
	}

	/**
	 * Clears showWalkthrough for good, then opens Login for a first login when nobody is logged in
	 * and "showLogin" is still set, else MainActivity.
	 */
	private void finishWalkThrough() {
		app.showWalkthrough = false;
		app.commitPreferences(this);

		Intent intent = new Intent();
		if (!app.auth.isUserLoggedIn() && pref.getBoolean("showLogin", true)) {
			intent.putExtra("bundle_init_login", true);
			intent.setClass(this, Login.class);
		} else {
			intent.setClass(this, MainActivity.class);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	private class StepAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return STEPS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = getLayoutInflater().inflate(R.layout.linear_layout_walkthrough, container, false);
			TextView text = (TextView) v.findViewById(R.id.textView_walkthrough);
			text.setText(STEPS[position]);
			AppFont.setCustomFont(v, getAssets());
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
