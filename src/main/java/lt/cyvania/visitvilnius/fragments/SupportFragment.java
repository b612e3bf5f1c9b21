/*
 * Support screen whose three buttons start a phone call, a browser or an email, each intent built
 * by IntentFactory from string resources. Views and fonts are set up in onCreateView, and the
 * fragment itself, registered as click listener in onActivityCreated, routes clicks by view id.
 */
package lt.cyvania.visitvilnius.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.factory.IntentFactory;

public class SupportFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton buttonCall;
    private FrameLayout buttonMail, buttonBrowse;
    private TextView txtDescription, txtLink, txtEmail;

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support, container, false);

        buttonCall = (ImageButton) v.findViewById(R.id.imageButton_phone);
        buttonMail = (FrameLayout) v.findViewById(R.id.help_email_btn);
        buttonBrowse = (FrameLayout) v.findViewById(R.id.help_link_btn);

        txtDescription = (TextView) v.findViewById(R.id.txt_about_city);
        // Each text view gets the "light" font from the assets, so mContext must be set before the
        // view is created.
        AppFont.setCustomFont(txtDescription, mContext.getAssets(), "light");

        txtLink = (TextView) v.findViewById(R.id.txt_help_link);
        AppFont.setCustomFont(txtLink, mContext.getAssets(), "light");

        txtEmail = (TextView) v.findViewById(R.id.txt_help_email);
        AppFont.setCustomFont(txtEmail, mContext.getAssets(), "light");

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buttonCall.setOnClickListener(this);
        buttonMail.setOnClickListener(this);
        buttonBrowse.setOnClickListener(this);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_support);
    }

    /**
     * Dispatches on view id; each branch replaces i with a ready intent whose chooser title is
     * intent_chooser_text, and clicks from any other view start nothing.
     */
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.imageButton_phone:
                i = IntentFactory.makePhoneCall(getString(R.string.support_phone),
                        getString(R.string.intent_chooser_text));
                startActivity(i);
                break;
            case R.id.help_link_btn:
                i = IntentFactory.openBrowser(getString(R.string.support_http),
                        getString(R.string.intent_chooser_text));
                startActivity(i);
                break;
            case R.id.help_email_btn:
                // The recipient is passed as a one-element array, with subject and body taken from
                // resources.
                i = IntentFactory.sendMail(
                        new String[] {getString(R.string.support_mail)},
                        getString(R.string.email_subject),
                        getString(R.string.email_body),
                        getString(R.string.intent_chooser_text));
                startActivity(i);
                break;
            default:
                break;
        }
    }
}
