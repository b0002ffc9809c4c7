/*
 * Shows a help screen with three rows. They lead to the Zendesk support knowledge base, to a
 * choice between creating a ticket and viewing past ones, and to a Zopim live chat. Each time the
 * view is created it initialises the Zendesk SDK and sets an anonymous identity built from the
 * stored email and user id, so the screens opened later carry that identity. A single click
 * handler routes the three rows by view id. The support and ticket paths install a contact
 * configuration whose request subject names the app.
 */
package free.data.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import free.data.mobile.utils.AlertUtils;
import free.data.mobile.utils.BaseFragment;
import free.data.mobile.utils.LogUtils;
import free.data.mobile.utils.PreferenceStore;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment implements OnClickListener {

    private PreferenceStore prefs;
    private TextView kbText, rtText, lcText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.help_fragment, null);

        prefs = new PreferenceStore(getActivity());

        // On starting.
        initZendesk();

        RelativeLayout kbRL = (RelativeLayout) v.findViewById(R.id.kbRL);
        kbRL.setOnClickListener(this);
        RelativeLayout rtRL = (RelativeLayout) v.findViewById(R.id.rtRL);
        rtRL.setOnClickListener(this);

        RelativeLayout lcRL = (RelativeLayout) v.findViewById(R.id.lcRL);
        lcRL.setOnClickListener(this);

        kbText = (TextView) v.findViewById(R.id.kbTV);
        rtText = (TextView) v.findViewById(R.id.rtTV);
        lcText = (TextView) v.findViewById(R.id.lcTV);

        ((MainFragmentActivity) getActivity()).updateBalances();

        return v;
    }

    private void initZendesk() {

        // Initialisation is asynchronous and its callback only logs. onSuccess casts its result to
        // String before logging.
        ZendeskConfig.INSTANCE.init(getActivity(), getString(R.string.zd_url), getString(R.string.zd_appid), getString(R.string.zd_oauth), new ZendeskCallback() {
            @Override
            public void onSuccess(Object o) {
                logSuccess((String) o);
            }

            public void logSuccess(String s) {
                LogUtils.logInfo("Success" + s);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {

                LogUtils.logInfo("Error" + errorResponse.getStatus() + "======" + errorResponse.getResponseBody() + "=g=====" + errorResponse.getResponseBodyType() + "=dd=====" + errorResponse.isHTTPError() + "====sds=====" + errorResponse.isConversionError() + "==s===" + errorResponse.isNetworkError());

            }
        });

        // The email identifier joins the stored email, the user id and the mojo_clone_number
        // string with hyphens. For example, user id 42 gives an external identifier of "42-"
        // followed by that string.
        Identity identity = new AnonymousIdentity.Builder()
                .withEmailIdentifier(prefs.getEmail() + "-" + prefs.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .withExternalIdentifier(prefs.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .build();
        ZendeskConfig.INSTANCE.setIdentity(identity);

    }


    @Override
    public void onClick(View v) {
        // Routes by the clicked view's id. Clicks from any other view do nothing.
        if (v.getId() == R.id.kbRL) {
            openSupport();
        } else if (v.getId() == R.id.rtRL) {
            showTicketDialog();
        } else if (v.getId() == R.id.lcRL) {
            startLiveChat();
        }
    }

    private void openSupport() {

        // The contact configuration is installed before the support screen opens, so tickets
        // raised from it get the subject defined below.
        ZendeskContactConfig config = new ZendeskContactConfig();
        ZendeskConfig.INSTANCE.setContactConfiguration(config);

        new SupportActivity.Builder().show(getActivity());
    }

    private void showTicketDialog() {

        // The helper returns the dialog, the positive button and the neutral button at indexes 0,
        // 1 and 2, or null, in which case nothing is shown.
        final ArrayList<Object> objects = AlertUtils.showHtmlDialog(getActivity(), "Do you want to create a new ticket or want to check your previous ones?");
        if (objects == null) {
            return;
        }

        final Dialog dialog = (Dialog) objects.get(0);
        Button posBtn = (Button) objects.get(1);
        Button neutralBtn = (Button) objects.get(2);

        neutralBtn.setVisibility(View.VISIBLE);

        posBtn.setText("Create New");

        posBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses the dialog before starting its screen. Create New opens
                // the Zendesk contact screen and History opens the request list.
                dialog.dismiss();
                Intent i = new Intent(getActivity(), ContactZendeskActivity.class);
                getActivity().startActivity(i);
            }
        });

        neutralBtn.setText("History");
        neutralBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(getActivity(), RequestActivity.class);
                startActivity(i);
            }
        });


        dialog.setCancelable(true);
        dialog.show();

        // Runs straight after show, before either button can be tapped, so a ticket created from
        // the dialog carries the app-named subject.
        ZendeskContactConfig config = new ZendeskContactConfig();
        ZendeskConfig.INSTANCE.setContactConfiguration(config);

    }

    private void startLiveChat() {

        // The phone number field carries the same user-id-and-string value used as the Zendesk
        // external identifier.
        VisitorInfo visitorInfo = new VisitorInfo.Builder()
                .email(prefs.getEmail())
                .name(prefs.getUserName())
                .phoneNumber(prefs.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .build();

        ZopimChat.setVisitorInfo(visitorInfo);

        // Chats are routed to a department named after the app.
        ZopimChat.SessionConfig sessionConfig = new ZopimChat.SessionConfig().department(getString(R.string.app_name));
        ZopimChatActivity.startActivity(getActivity(), sessionConfig);

    }

    /**
     * Hides the host activity's views each time the help screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideViews();
    }

    @Override
    public void cleanup() {
    }

    /**
     * Supplies only the request subject. For an app name of "X" it gives "Request processed on X".
     */
    class ZendeskContactConfig extends BaseZendeskFeedbackConfiguration {

        @Override
        public String getRequestSubject() {
            return "Request processed on " + getString(R.string.app_name);
        }

    }
}
