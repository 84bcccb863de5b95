/*
 * Shows a message with up to two buttons in a dialog fragment and reports each press to a
 * Listener, which decides whether that press closes the dialog. The factories fill the fields
 * before the dialog is shown. Texts come either as strings or as resource ids, which are turned
 * into strings when the view is built. Title, message and button resources survive recreation
 * through the saved state, but the listener does not, so a recreated dialog closes on any button.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pripla.gemagenda.R;

/**
 * A question (two buttons, R.id.button1 to decline and R.id.button2 to accept) or an information
 * message (button2 only). The pressed button's id goes to Listener.button, then dismissed() follows
 * once the dialog closes, whether by a button or by Back.
 */
public class QuestionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Bundle keys for the saved title and message pair and the two button resources.
     */
    protected static final String KEY_TEXTS = "texts";
    protected static final String KEY_BUTTONS = "buttons";

    public interface Listener {
        /** Return true to close the dialog after this button. */
        boolean button(int id);

        void dismissed();
    }

    /**
     * Not kept in the saved state, so it is null in a dialog the system recreates.
     */
    Listener mListener;
    String title;
    String message;
    /**
     * When not 0, these replace title and message in onCreateView.
     */
    int titleRes;
    int messageRes;
    // Button text resources; 0 hides the button.
    int button1Res;
    int button2Res;

    public QuestionDialog() {
    }

    private static QuestionDialog create(String title, String message, int button1Res, int button2Res,
            Listener l, boolean cancelable) {
        QuestionDialog qd = new QuestionDialog();
        qd.title = title;
        qd.message = message;
        qd.button1Res = button1Res;
        qd.button2Res = button2Res;
        qd.mListener = l;
        // With false, only a button can close the dialog; Back cannot.
        qd.setCancelable(cancelable);
        return qd;
    }

    public static QuestionDialog newInstance(String title, String message, Listener l) {
        // Two-button question, with No as button1 and Yes as button2.
        return create(title, message, R.string.dialog_no, R.string.dialog_yes, l, true);
    }

    public static QuestionDialog newInstance(int titleRes, int messageRes, int button1Res, int button2Res, Listener l) {
        QuestionDialog qd = create(null, null, button1Res, button2Res, l, true);
        qd.titleRes = titleRes;
        qd.messageRes = messageRes;
        return qd;
    }

    public static QuestionDialog newInfoInstance(String title, String message, Listener l) {
        return create(title, message, 0, android.R.string.ok, l, true);
    }

    public static QuestionDialog newInfoInstance(String title, String message, int buttonRes, Listener l,
            boolean cancelable) {
        return create(title, message, 0, buttonRes, l, cancelable);
    }

    /** An information message that Back cannot close: only its button does. */
    public static QuestionDialog newInfoInstanceNoCancel(String title, String message, Listener l) {
        return create(title, message, 0, android.R.string.ok, l, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState stored. titleRes and messageRes stay 0 here, so the
        // saved strings are shown as they are.
        if (savedInstanceState != null) {
            String[] texts = savedInstanceState.getStringArray(KEY_TEXTS);
            title = texts[0];
            message = texts[1];
            int[] buttons = savedInstanceState.getIntArray(KEY_BUTTONS);
            button1Res = buttons[0];
            button2Res = buttons[1];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_TEXTS, new String[] {title, message});
        outState.putIntArray(KEY_BUTTONS, new int[] {button1Res, button2Res});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the window's own title bar, since the layout has its own title view;
        // requestFeature must come before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (titleRes != 0) title = getString(titleRes);
        if (messageRes != 0) message = getString(messageRes);
        View view = inflater.inflate(R.layout.question_dialog, container, false);
        TextView t = (TextView) view.findViewById(R.id.title);
        t.setText(title);
        // A null or empty title hides the title row.
        t.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        setButton(view, R.id.button1, button1Res);
        // Focus goes to button2, which is the accepting or only button, so Enter presses it.
        setButton(view, R.id.button2, button2Res).requestFocus();
        return view;
    }

    private TextView setButton(View parent, int id, int textRes) {
        TextView b = (TextView) parent.findViewById(id);
        // A resource of 0 hides the button, and a hidden button gets no click listener.
        if (textRes == 0) {
            b.setVisibility(View.GONE);
        } else {
            b.setText(textRes);
            b.setOnClickListener(this);
        }
        return b;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every button closes the dialog.
        if (mListener == null || mListener.button(v.getId())) dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close: after button() on a press that closes the dialog, and also when
        // Back closes it.
        if (mListener != null) mListener.dismissed();
    }
}
