// Part of the stand-in for the GDPR dialog library (com.michaelflisar.gdprdialog; no registry serves
// it): the consent dialog GDPR.showDialog shows. Built in code (no resources): a plain AlertDialog in
// a DialogFragment, so it survives rotation and reports to whichever activity hosts it then.
package com.michaelflisar.gdprdialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/** Asks for personalised or non-personalised ads and reports the choice. */
public class GDPRConsentDialog extends DialogFragment {

    private static final String ARG_LOCATION = "gdpr_location";

    /** Needed by the FragmentManager to recreate the dialog. */
    public GDPRConsentDialog() {
    }

    static GDPRConsentDialog newInstance(GDPRSetup setup, GDPRLocation location) {
        Bundle args = new Bundle();
        setup.writeTo(args);
        args.putString(ARG_LOCATION, location.name());
        GDPRConsentDialog dialog = new GDPRConsentDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        final GDPRSetup setup = GDPRSetup.readFrom(getArguments());
        setCancelable(!setup.isForceSelection());

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads and your data")
                .setView(buildContent(context, setup))
                .setPositiveButton("Personalised ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(GDPRConsent.PERSONAL_CONSENT);
                    }
                })
                .setNegativeButton("Non-personalised ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(GDPRConsent.NON_PERSONAL_CONSENT);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!setup.isForceSelection());
        return dialog;
    }

    private void choose(GDPRConsent consent) {
        FragmentActivity activity = getActivity();
        Context context = activity != null ? activity : getContext();
        if (context == null) return;
        GDPRConsentState state = new GDPRConsentState(consent, readLocation(), System.currentTimeMillis());
        boolean changed = GDPR.getInstance().storeConsent(context, state);
        if (activity instanceof GDPR.IGDPRCallback) {
            ((GDPR.IGDPRCallback) activity).onConsentInfoUpdate(state, changed);
        }
    }

    private GDPRLocation readLocation() {
        Bundle args = getArguments();
        String name = args != null ? args.getString(ARG_LOCATION) : null;
        if (name != null) {
            try {
                return GDPRLocation.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // fall through
            }
        }
        return GDPRLocation.IN_EAA_OR_UNKNOWN;
    }

    private View buildContent(final Context context, GDPRSetup setup) {
        int pad = dp(context, 24);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, dp(context, 16), pad, 0);

        column.addView(text(context,
                "This app is free because it shows ads. Our ad partners can use data such as your "
                        + "device's advertising ID to show ads that match your interests (personalised "
                        + "ads). If you prefer, only ads that do not use such data are shown "
                        + "(non-personalised ads). You can change this choice later."));

        List<GDPRNetwork> networks = setup.getNetworks();
        if (!networks.isEmpty()) {
            SpannableStringBuilder sb = new SpannableStringBuilder("Ad partners: ");
            for (int i = 0; i < networks.size(); i++) {
                if (i > 0) sb.append(", ");
                appendLink(context, sb, networks.get(i).getName(), networks.get(i).getPrivacyPolicyUrl());
            }
            column.addView(linkText(context, sb));
        }

        if (!TextUtils.isEmpty(setup.getPrivacyPolicyUrl())) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            appendLink(context, sb, "Privacy policy", setup.getPrivacyPolicyUrl());
            column.addView(linkText(context, sb));
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        return scroll;
    }

    private static TextView text(Context context, CharSequence s) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(context, 12);
        tv.setLayoutParams(lp);
        return tv;
    }

    private static TextView linkText(Context context, CharSequence s) {
        TextView tv = text(context, s);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }

    private static void appendLink(final Context context, SpannableStringBuilder sb, String label,
                                   final String url) {
        int start = sb.length();
        sb.append(label != null ? label : "");
        if (TextUtils.isEmpty(url)) return;
        sb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, url, Toast.LENGTH_LONG).show();
                }
            }
        }, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
