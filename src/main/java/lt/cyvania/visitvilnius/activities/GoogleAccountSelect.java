/*
 * Lists the account names returned by GAuth.getAccountNames and returns the tapped one to the
 * caller under bundle_google_account with RESULT_OK. The back arrow in the custom bar and the back
 * key both finish with RESULT_CANCELED.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.auth.GAuth;

public class GoogleAccountSelect extends BaseActivity {

	private ListView mList;
	private ArrayAdapter<String> mAdapter;
	
	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) 
	{
		abImageLeft.setImageResource(R.drawable.ic_ab_arrow);
		
		abImageLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		setAbTitleRes(R.string.ab_title_google_account_choose);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The custom title feature has to be requested before content is set, so it comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		
        requestActionBar();
        
		mList = (ListView) findViewById(android.R.id.list);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, GAuth.getAccountNames(this));
        mList.setAdapter(mAdapter);
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int pos, long index) 
			{
				// Positions match the adapter's list, so the name at pos is the one the user
				// tapped.
				String email = mAdapter.getItem(pos);
				Intent intent = new Intent();
				intent.putExtra("bundle_google_account", email);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_account_list;
	}
	
	/**
	 * Replaces the default back handling so the cancel result is set explicitly before finishing.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

}
