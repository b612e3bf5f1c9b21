/*
 * Asks for an email address, checks it locally and, if it passes, sends a password reminder
 * request through api.remindPassword. Success shows a toast and finishes with RESULT_OK, a failed
 * request finishes without setting a result, and Cancel finishes with RESULT_CANCELED.
 */
package lt.cyvania.visitvilnius.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lt.cyvania.visitvilnius.R;

import org.json.JSONObject;

public class ForgotPassword extends BaseActivity{
 
    private Button buttonOk;
    private Button buttonCancel;
    private EditText editText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        buttonOk = (Button) findViewById(R.id.button_ok);
        buttonCancel = (Button) findViewById(R.id.button_cancel);
        editText = (EditText) findViewById(R.id.editText_email);
        
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The if covers only the request, so an invalid address leaves the screen open
				// with the error toast from isValid.
				if(isValid())
				api.remindPassword(editText.getText().toString(), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) 
					{
						Toast.makeText(ForgotPassword.this, R.string.remind_success, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				},new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						finish();
					}
				});
			}
		});
    }
    
    /**
     * Returns false and shows one long toast when the address is empty or fails
     * Patterns.EMAIL_ADDRESS; the else-if means at most one error line is added under
     * error_header, so errors ends as 0 or 1.
     */
    private boolean isValid() 
    {
		boolean isValid = true;
		String email = editText.getText().toString();
		
		String message = getResources().getString(R.string.error_header);
		
		int errors = 0;

		if(TextUtils.isEmpty(email)) 
		{
			message += "\n"+ getResources().getString(R.string.error_no_email);
			errors++;
		} 
		else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) 
			{
				message += "\n"+ getResources().getString(R.string.error_invalid_mail_format);
				errors++;
			}
		 
		if (errors>0) {
			Toast.makeText(ForgotPassword.this, message, Toast.LENGTH_LONG).show();
			isValid = false;
		} 
		return isValid;
	}
	
	/**
	 * Empty override, so none of the bar views are set up on this screen.
	 */
	@Override
	protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_forgot_password;
	}
	
}
