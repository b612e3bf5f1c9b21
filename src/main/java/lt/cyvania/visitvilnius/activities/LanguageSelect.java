/*
 * Shows four checkable language rows and a continue button. Tapping a row unchecks all four,
 * checks the tapped one, applies its language code through changeToLanguage and relabels the
 * button. The button opens WalkThrough and closes this screen only once isLangueSet() reports
 * true.
 */
package lt.cyvania.visitvilnius.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.views.RelativeLayoutCheckable;

public class LanguageSelect extends BaseActivity implements View.OnClickListener {

	private Button button;
	private RelativeLayoutCheckable ltCheck, enCheck, ruCheck, plCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		button = (Button) findViewById(R.id.button_select_language);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if(isLangueSet())
				{
					startActivity(new Intent(LanguageSelect.this, WalkThrough.class));
					LanguageSelect.this.finish();
					// Called right after finish so the fade replaces the default transition.
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}
		});
		
		ltCheck = (RelativeLayoutCheckable) findViewById(R.id.lang_select_lt);
		enCheck = (RelativeLayoutCheckable) findViewById(R.id.lang_select_en );
		plCheck= (RelativeLayoutCheckable) findViewById(R.id.lang_select_pl);
		ruCheck = (RelativeLayoutCheckable ) findViewById(R.id.lang_select_ru);
		
		ltCheck.setOnClickListener(this);
		enCheck.setOnClickListener(this);
		plCheck.setOnClickListener(this);
		ruCheck.setOnClickListener(this);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_language_select;
	}

	/**
	 * Rows are tested in the order en, ru, lt, pl; onClick leaves exactly one row checked, so only
	 * one branch runs, and with none checked nothing changes.
	 */
	public void changeLanguage() {
		
		if(enCheck.isChecked()) 
		{
			changeToLanguage("en");			
			button.setText(getString(R.string.language_select_en));
		}
		if(ruCheck.isChecked()) 
		{
			changeToLanguage("ru");
			button.setText(getString(R.string.language_select_ru));
		}
		if(ltCheck.isChecked())
		{
			changeToLanguage("lt");
			button.setText(getString(R.string.language_select_lt));
		}
		if(plCheck.isChecked()) {
			changeToLanguage("pl");
			button.setText(getString(R.string.language_select_pl));
		}
	}

	@Override
	public void onClick(View v) {
		// Clearing all four first keeps the rows mutually exclusive, like a radio group.
		enCheck.setChecked(false);
		ruCheck.setChecked(false);
		plCheck.setChecked(false);
		ltCheck.setChecked(false);
		((RelativeLayoutCheckable) v).setChecked(true);
		
		changeLanguage();
	}
	
}
