/*
 * Drives a single form that either registers a new user or edits the signed-in user's profile,
 * depending on the auth state that updateUi reads once from onCreate. updateUi fills the fields
 * and wires the register button to one of two listeners. On submit, isValid checks the fields,
 * getLocalAuth copies them into a fresh NativeAuth, and the api call's callbacks store it as
 * app.auth before closing with a result code. Gender is kept only in the checked state of two
 * checkable layouts, encoded as 1 or 2, so it is saved and restored by hand across recreation.
 */
package lt.cyvania.visitvilnius.activities;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;

import lt.cyvania.utils.AppFont;
import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.auth.BaseAuth;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.services.ApiError;
import lt.cyvania.visitvilnius.views.RelativeLayoutCheckable;

/**
 * Covers the deprecated ProgressDialog and the showDialog/onCreateDialog/onPrepareDialog dialog
 * API used below.
 */
@SuppressWarnings("deprecation")
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ProfileActivity.class.getSimpleName();


    /**
     * View references assigned in onCreate; updateUi, isValid and getLocalAuth all read them, so
     * they must be set before updateUi runs.
     */
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private TextView txtMale;
    private TextView txtFemale;
    /**
     * The two boxes are the only store of the gender choice; onClick keeps at most one of them
     * checked.
     */
    private RelativeLayoutCheckable female;
    private RelativeLayoutCheckable male;
    private EditText phoneNo;
    private EditText dateOfBirth;
    private Button btnRegister;
    private Button btnCancel;
    private DatePickerDialog datePicker;

    /**
     * Passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DATE_DIALOG_ID = 1;

    /**
     * Submit handler for a signed-in user; the password may be empty here because isValid(true)
     * skips that check.
     */
    private View.OnClickListener updateLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (isValid(true)) {
                final NativeAuth nativeAuth = getLocalAuth();
                // getLocalAuth builds a new object with no token, so the current session token is
                // copied in before the request.
                nativeAuth.token = app.auth.token;
                final ProgressDialog dialog = DialogFactory.getProgressDialog(ProfileActivity.this);
                dialog.show();
                // The dialog is dismissed in both callbacks, so it never stays open after the
                // request ends.
                api.updateUser(nativeAuth, new Response.Listener<BaseAuth>() {
                    @Override
                    public void onResponse(BaseAuth response) {
                        AppLog.d("Success:" + response);
                        nativeAuth.pushAuth(ProfileActivity.this);
                        ProfileActivity.this.app.auth = nativeAuth;
                        dialog.dismiss();
                        Toast.makeText(ProfileActivity.this, R.string.success_profile_updated,
                                Toast.LENGTH_SHORT).show();
                        // Only a stored update sets the result and closes the form; a failure
                        // keeps it open with the user's input.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.d("error:" + error.toString());
                        dialog.dismiss();
                        ApiError.onError(ProfileActivity.this, error);
                    }
                });

            } else {
                // Shown after the detailed long toast that isValid has already raised.
                Toast.makeText(ProfileActivity.this, "Ivalid form", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Submit handler for registration; isValid(false) also requires a password.
     */
    private View.OnClickListener createUserListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isValid(false)) {
                final NativeAuth nativeAuth = getLocalAuth();
                final ProgressDialog dialog = DialogFactory.getProgressDialog(ProfileActivity.this);
                dialog.show();
                api.createUser(nativeAuth, new Response.Listener<BaseAuth>() {
                    @Override
                    public void onResponse(BaseAuth response) {
                        AppLog.d("Success:" + response);
                        // Unlike the update flow, the token comes from the server's reply, since a
                        // new user has no session yet.
                        nativeAuth.token = response.token;
                        nativeAuth.pushAuth(ProfileActivity.this);
                        ProfileActivity.this.app.auth = nativeAuth;
                        dialog.dismiss();
                        Toast.makeText(ProfileActivity.this, R.string.profile_created,
                                Toast.LENGTH_SHORT).show();
                        // This result code differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // the caller can tell a new registration from an update or a cancel.
                        ProfileActivity.this.setResult(ACTIVITY_RESULT_PROFILE_CREATED);
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.d("error:" + error.toString());
                        dialog.dismiss();
                        // The dialog is closed before error handling, and the form stays open with
                        // the entered values.
                        ApiError.onError(ProfileActivity.this, error);
                    }
                });

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each text view gets the same "light" font from assets right after lookup.
        this.firstName = (EditText) findViewById(R.id.editText_name);
        AppFont.setCustomFont(this.firstName, getAssets(), "light");

        this.lastName = (EditText) findViewById(R.id.editText_surname);
        AppFont.setCustomFont(this.lastName, getAssets(), "light");

        this.password = (EditText) findViewById(R.id.editText_password);
        AppFont.setCustomFont(this.password, getAssets(), "light");


        this.phoneNo = (EditText) findViewById(R.id.editText_phone_no);
        AppFont.setCustomFont(this.phoneNo, getAssets(), "light");


        this.email = (EditText) findViewById(R.id.editText_email);
        AppFont.setCustomFont(this.email, getAssets(), "light");

        this.txtMale = (TextView) findViewById(R.id.textView_male);
        AppFont.setCustomFont(this.txtMale, getAssets(), "light");


        this.txtFemale = (TextView) findViewById(R.id.textView_female);
        AppFont.setCustomFont(this.txtFemale, getAssets(), "light");

        this.male = (RelativeLayoutCheckable) findViewById(R.id.check_male);
        this.female = (RelativeLayoutCheckable) findViewById(R.id.check_female);

        // The activity's own onClick handles both boxes, which makes them behave as a pair of
        // radio buttons.
        this.male.setOnClickListener(this);
        this.female.setOnClickListener(this);

        this.btnRegister = (Button) findViewById(R.id.button_register);
        AppFont.setCustomFont(this.btnRegister, getAssets(), "light");

        this.btnCancel = (Button) findViewById(R.id.button_cancel);
        AppFont.setCustomFont(this.btnCancel, getAssets(), "light");

        // Reformats the number as the user types it.
        this.phoneNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        AppFont.setCustomFont(this.phoneNo, getAssets(), "light");

        this.dateOfBirth = (EditText) findViewById(R.id.editText_dateOfBirth);
        AppFont.setCustomFont(this.dateOfBirth, getAssets(), "light");

        // Once, before a recreated form restores its own input, so a return to the form keeps
        // the user's unsaved edits.
        updateUi();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_profile;
    }

    /**
     * Left empty, so this screen changes none of the action bar views passed in.
     */
    @Override
    protected void setupActionBar(ImageView abImageLeft, TextView abTitle, ImageView abToRight, ImageView abRight) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.app.registerUser(this, null, null, null);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The gender boxes are not text fields, so their state is saved under this key as 1, 2 or
        // 0.
        outState.putInt("bundle_gender", getGender());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // -1 is returned if the key is absent; checkGender then leaves both boxes untouched.
        int restoredGender = savedInstanceState.getInt("bundle_gender", -1);
        checkGender(restoredGender);
    }

    /**
     * Collects every failed check into one message rather than stopping at the first;
     * isUserLoggedIn only decides whether the password is required.
     */
    private boolean isValid(boolean isUserLoggedIn) {
        boolean isValid = true;
        String firstName = this.firstName.getText().toString();
        String lastName = this.lastName.getText().toString();
        String email = this.email.getText().toString();
        String password = this.password.getText().toString();
        String phoneNo = this.phoneNo.getText().toString();
        String dateOfBirth = this.dateOfBirth.getText().toString();
        int gender = getGender();
        int errorCnt = 0;


        // The message starts with a header, and each failure adds a new line. For example, an
        // empty email and no gender give header, no-email line, gender line, errorCnt 2, and
        // false.
        String msg = getResources().getString(R.string.error_header);
        if (TextUtils.isEmpty(dateOfBirth)) {
            msg += "\n" + getResources().getString(R.string.error_age_of_birth);
            errorCnt++;
        }
        if (TextUtils.isEmpty(firstName)) {
            msg += "\n" + getResources().getString(R.string.error_first_name);
            errorCnt++;
        }
        if (TextUtils.isEmpty(lastName)) {
            msg += "\n" + getResources().getString(R.string.error_last_name);
            errorCnt++;
        }
        if (TextUtils.isEmpty(email)) {
            msg += "\n" + getResources().getString(R.string.error_no_email);
            errorCnt++;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            msg += "\n" + getResources().getString(R.string.error_invalid_mail_format);
            errorCnt++;
        }

        if (!isUserLoggedIn) {
            if (TextUtils.isEmpty(password)) {
                msg += "\n" + getResources().getString(R.string.error_no_password);
                errorCnt++;
            }
        }

        if (TextUtils.isEmpty(phoneNo)) {
            msg += "\n" + getResources().getString(R.string.error_phone_no);
            errorCnt++;
        }

        // getGender returns 0 when neither box is checked, which fails here.
        if (gender <= 0) {
            msg += "\n" + getResources().getString(R.string.error_gender);
            errorCnt++;
        }

        // A single long toast shows all collected errors at once.
        if (errorCnt > 0) {
            isValid = false;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        return isValid;
    }

    /**
     * Check if user is logged in. if is - sets profile information. Else sets up the form for registration
     */
    private void updateUi() {
        NativeAuth nativeAuth;
        try {
            // A non-native auth type throws on the cast and falls through to a blank NativeAuth,
            // whose isUserLoggedIn result then picks the branch.
            nativeAuth = (NativeAuth) this.app.auth;
            nativeAuth.pullAuth(this);
        } catch (ClassCastException e) {
            nativeAuth = new NativeAuth();
        }
        if (nativeAuth.isUserLoggedIn()) {
            this.btnRegister.setText(R.string.profile_update);
            this.firstName.setText(nativeAuth.firstName);
            this.lastName.setText(nativeAuth.lastName);
            // The stored password is put back in the field, so an update resends it unless the
            // user edits it.
            this.password.setText(nativeAuth.password);
            this.dateOfBirth.setText(String.valueOf(nativeAuth.birthDate));
            this.phoneNo.setText(nativeAuth.phoneNo);
            this.email.setText(nativeAuth.email);
            // The email cannot be changed on update; getLocalAuth still reads it from this
            // disabled field.
            this.email.setEnabled(false);
            checkGender(nativeAuth.gender);
            // updateUi runs once from onCreate, which sets the register button's listener and
            // the picker.
            this.btnRegister.setOnClickListener(updateLoginListener);
            this.datePicker = DialogFactory.getDatePickerDialog(this, nativeAuth.birthDate,
                    datePickerListener);
        } else {
            this.btnRegister.setText(R.string.profile_register);
            this.btnRegister.setOnClickListener(createUserListener);
            this.datePicker = DialogFactory.getDatePickerDialog(this, null, datePickerListener);
        }
        // Cancel always reports RESULT_CANCELED, whichever mode the form is in.
        this.btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });
        // The birth date field opens the picker dialog instead of being typed into.
        this.dateOfBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ProfileActivity.this.showDialog(DATE_DIALOG_ID);
            }
        });
    }

    /**
     * Only 1 and 2 check a box and clear the other; any other value, such as the -1 restore default
     * or 0, leaves both as they are.
     */
    private void checkGender(int gender) {
        switch (gender) {
            case 1:
                this.male.setChecked(true);
                this.female.setChecked(false);
                break;
            case 2:
                this.female.setChecked(true);
                this.male.setChecked(false);
                break;
        }
    }

    /**
     * Builds a new NativeAuth from the current field text and gender only; callers add the token
     * themselves.
     */
    private NativeAuth getLocalAuth() {
        NativeAuth nativeAuth = new NativeAuth();
        nativeAuth.firstName = String.valueOf(this.firstName.getText());
        nativeAuth.lastName = String.valueOf(this.lastName.getText());
        nativeAuth.password = String.valueOf(this.password.getText());
        nativeAuth.phoneNo = String.valueOf(this.phoneNo.getText());
        nativeAuth.email = String.valueOf(this.email.getText());
        // The birth date is sent exactly as shown in the field, in the format set by
        // datePickerListener.
        nativeAuth.birthDate = String.valueOf(this.dateOfBirth.getText());
        nativeAuth.gender = getGender();
        return nativeAuth;
    }

    //updates date field
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month,
                              int day) {
            // The picker's year, month and day go to TimeHelper unchanged, so the month is the
            // picker's 0-based value.
            ProfileActivity.this.dateOfBirth.setText(TimeHelper.getShortDate(year, month, day));
        }
    };

    /**
     * The Activity calls this once per id and then reuses the dialog, so it opens on the date of
     * first use; later picks come from the same instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                Calendar cal = Calendar.getInstance();
                dialog = new DatePickerDialog(this, datePickerListener, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
        }
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DATE_DIALOG_ID:
                // On API levels above Honeycomb, the picker is capped at the current time before
                // each showing, so a future birth date cannot be selected.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    ((DatePickerDialog) dialog).getDatePicker().setMaxDate(System.currentTimeMillis());
                }
                break;
        }
    }

    /**
     * Get selected gender
     *
     * @return - 1 male , 2 - female, 0 default
     */
    private int getGender() {
        // Male is tested first, so if both boxes were ever checked the result would be 1.
        return this.male.isChecked() ? 1 : this.female.isChecked() ? 2 : 0;

    }

    /**
     * Clearing both boxes first and then checking the clicked one leaves exactly one checked; only
     * the two gender boxes use this listener, so the cast holds.
     */
    @Override
    public void onClick(View v) {
        this.female.setChecked(false);
        this.male.setChecked(false);
        ((RelativeLayoutCheckable)v).setChecked(true);
    }


}
