/*
 * Handles a dialog button click by passing the URL, user and password fields, five check boxes,
 * the dialog and the clicked button code to MainActivity.saveWebDavSettings. It holds the views
 * rather than their text, so the values used are whatever they contain at click time.
 */
package com.ixverix.dibeta;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public final class WebDavSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText urlField;
    public final EditText userField;
    public final EditText passwordField;
    /**
     * The five boxes are passed on in constructor order, so swapping arguments when building the
     * listener swaps which box the save method gets in each position.
     */
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final CheckBox thirdCheckBox;
    public final CheckBox fourthCheckBox;
    public final CheckBox fifthCheckBox;

    public WebDavSettingsClickListener(MainActivity activity, EditText urlField, EditText userField, EditText passwordField, CheckBox firstCheckBox, CheckBox secondCheckBox, CheckBox thirdCheckBox, CheckBox fourthCheckBox, CheckBox fifthCheckBox) {
        this.activity = activity;
        this.urlField = urlField;
        this.userField = userField;
        this.passwordField = passwordField;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.fourthCheckBox = fourthCheckBox;
        this.fifthCheckBox = fifthCheckBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button constant, for example BUTTON_POSITIVE is -1, and is
        // passed through unchanged together with the dialog.
        activity.saveWebDavSettings(urlField, userField, passwordField, firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox, fifthCheckBox, dialog, which);
    }
}
