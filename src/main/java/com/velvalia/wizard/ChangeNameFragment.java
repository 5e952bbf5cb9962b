/*
 * Wizard step that lets the user name the device, either with one of three preset labels or with
 * free text, and passes the choice to the hosting wizard activity. onCreateView binds the views,
 * onActivityCreated may replace the preset labels and attaches the one shared click listener to
 * every view, and onAttach stores the host as the action listener. The Next click reads two
 * fields, selectedName and manualMode. It checks the name, shows a wait dialog and sends a bundle
 * with action code 16 to the listener. The Back button leaves manual mode, and onStop dismisses
 * the wait dialog.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.cloudauth.DialogHelper;

import java.util.Locale;

import jp.co.optex.optexvision.R;

public class ChangeNameFragment extends Fragment {

    /**
     * Host activity that receives the chosen name; set in onAttach, and null when the fragment is
     * attached to a context that is not an Activity.
     */
    private com.velvalia.wizard.WizardActionListener listener;
    private TextView back_textview;
    private TextView name_1_textview;
    private TextView name_2_textview;
    private TextView name_3_textview;
    private TextView manual_textview;
    private TextView next_textview;
    private EditText change_name_edittext;
    /**
     * Kept so onStop can dismiss it; reassigned each time Next submits a non-empty name.
     */
    private AlertDialog waitDialog;
    private LinearLayout preset_name_linearlayout;
    private LinearLayout manual_name_linearlayout;
    /**
     * Context captured in onAttach and used for colours, toasts, the wait dialog and the English
     * resource lookup, so it must be set before any click arrives.
     */
    private Context context;

    // Resources of the given context, resolved for another locale
    private Resources getLocalizedResources(Context context, Locale locale) {
        // Copies the current configuration so that only the locale differs and the configuration
        // object the context holds is not modified.
        Configuration config = new Configuration(context.getResources().getConfiguration());


        config.setLocale(locale);

        // createConfigurationContext builds a separate context, so the caller's own resources keep
        // their locale. For example, on a device set to another language, passing Locale.ENGLISH
        // returns Resources that give the English values for the same string ids.
        return context.createConfigurationContext(config).getResources();
    }

/**
 * Switches to free-text entry by hiding the presets and the Manual link and showing the edit field
 * and the Back button. It does not set manualMode; the Manual click sets that flag before calling
 * here.
 */
private void showManualLayout() {
    this.preset_name_linearlayout.setVisibility(View.GONE);
    this.manual_textview.setVisibility(View.GONE);
    this.manual_name_linearlayout.setVisibility(View.VISIBLE);
    this.next_textview.setText(this.getString(R.string.setting_wizard_page_btn_next));
    this.back_textview.setVisibility(View.VISIBLE);

}

/**
 * Returns to the preset list and clears manualMode, so a later Next reads the selected preset
 * label again instead of the edit text. Any text already typed stays in the hidden field.
 */
private void showPresetLayout() {
    this.manualMode = false;
    this.preset_name_linearlayout .setVisibility(View.VISIBLE);
    this.manual_textview.setVisibility(View.VISIBLE);
    this.manual_name_linearlayout.setVisibility(View.GONE);
    this.back_textview.setVisibility(View.GONE);
    this.next_textview.setText(this.getString(R.string.setting_wizard_page_btn_next));

}

/**
 * Acts only in manual mode, where it returns to the presets; on the preset screen the call has no
 * effect.
 */
public void handleBack() {
    if (this.manualMode) {
        this.showPresetLayout();
    }
}

@Override
public void onResume() {
    super.onResume();
}

@Override
public void onStop() {
    // The wait dialog cannot be cancelled by the user, so leaving the screen is the one place it
    // gets closed.
    if (this.waitDialog != null) {
        this.waitDialog.dismiss();
    }

    super.onStop();
}

@Override
public void onActivityCreated(Bundle savedInstanceState)
{
    super.onActivityCreated(savedInstanceState);
    // Only an "HD-" prefix replaces the three preset labels, otherwise they keep the layout's
    // text; getShownName() reads whatever is shown, so the sent name follows these labels. The view
    // fields used here are null until onCreateView has run.
    if (FragmentActivityWizard.devicePrefix.equalsIgnoreCase("HD-"))
    {
        this.name_1_textview.setText(getString(R.string.setting_wizard_page_entracne));
        this.name_2_textview.setText(getString(R.string.setting_wizard_page_garden));
        this.name_3_textview.setText(getString(R.string.setting_wizard_page_balcony));
    }

    // One listener serves all eight views and dispatches on the view id. The two layouts' ids
    // match no case and fall into the default branch, so tapping them does nothing.
    this.back_textview.setOnClickListener(this.clickListener);
    this.name_1_textview .setOnClickListener(this.clickListener);
    this.name_2_textview.setOnClickListener(this.clickListener);
    this.name_3_textview.setOnClickListener(this.clickListener);
    this.manual_textview.setOnClickListener(this.clickListener);
    this.next_textview.setOnClickListener(this.clickListener);
    this.preset_name_linearlayout.setOnClickListener(this.clickListener);
    this.manual_name_linearlayout.setOnClickListener(this.clickListener);
}

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Assigns the listener and the context only below API level 23. The Context overload below
    // assigns both on every level.
    if (Build.VERSION.SDK_INT < 23 ) {
        this.listener = (FragmentActivityWizard)activity;
        this.context = activity;
    }
}

@Override
public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // A context that is not an Activity leaves the listener null. An Activity of any type other
    // than FragmentActivityWizard makes the cast throw ClassCastException.
    if ((context instanceof Activity))
        this.listener = ((FragmentActivityWizard)context);
    else
        this.listener = null;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    // Each view is looked up by id and cast directly. onActivityCreated and the click listener
    // rely on all of these fields being set here first.
    View view = inflater.inflate(R.layout.settings_wizard_change_name, container, false);
    this.back_textview = ((TextView)view.findViewById(R.id.actionBarBack));
    this.name_1_textview = ((TextView)view.findViewById(R.id.tvName_front));
    this.name_2_textview = ((TextView)view.findViewById(R.id.tvName_back));
    this.name_3_textview = ((TextView)view.findViewById(R.id.tvName_office));
    this.manual_textview = ((TextView)view.findViewById(R.id.wizardChangeNameManual));
    this.next_textview = ((TextView)view.findViewById(R.id.wizardChangeNameNext));
    this.preset_name_linearlayout = ((LinearLayout)view.findViewById(R.id.wizardPreSetNameLayout));
    this.manual_name_linearlayout = ((LinearLayout)view.findViewById(R.id.wizardManualSetNameLayout));
    this.change_name_edittext = ((EditText)view.findViewById(R.id.wizardChangeName));
    return view;
}

/**
 * Preset ids 1 to 3. selectedName starts at 1, so pressing Next without tapping a preset sends the
 * first label.
 */
private int nameFront = 1;
private int nameBack= 2;
private int nameOffice = 3;
private int selectedName =1;
/**
 * True while the free-text field is shown; decides whether Next reads the edit text or the preset
 * label.
 */
private boolean manualMode = false;
/**
 * Created with the instance, so it already exists when onActivityCreated hands it to the views, although it is
 * declared below that use.
 */
View.OnClickListener clickListener = new View.OnClickListener()
{
    // Returns the label's current text, which is the HD- string or the layout's own text. Any id
    // other than 1 or 2 falls through to the third label.
    private String getShownName(int presetId)
    {
        String name;
        if (presetId == ChangeNameFragment.this.nameFront)
            name = ChangeNameFragment.this.name_1_textview.getText().toString();
        else if (presetId == ChangeNameFragment.this.nameBack)
            name = ChangeNameFragment.this.name_2_textview.getText().toString();
        else
            name = ChangeNameFragment.this.name_3_textview.getText().toString();
        return name;
    }

    // English name of the preset, sent along with the displayed one
    private String getEnglishName(int presetId)
    {
        // Builds a new English-locale resource set on every call. The ids map to the same three
        // string resources used for the HD- labels, and any other id gives the third one. The
        // English value therefore comes from these strings even when the shown label is the
        // layout's own text.
        if (presetId == ChangeNameFragment.this.nameFront)
            return ChangeNameFragment.this.getLocalizedResources(ChangeNameFragment.this.context, Locale.ENGLISH).getString(R.string.setting_wizard_page_entracne);
        if (presetId == ChangeNameFragment.this.nameBack)
            return ChangeNameFragment.this.getLocalizedResources(ChangeNameFragment.this.context, Locale.ENGLISH).getString(R.string.setting_wizard_page_garden);
        return ChangeNameFragment.this.getLocalizedResources(ChangeNameFragment.this.context, Locale.ENGLISH).getString(R.string.setting_wizard_page_balcony);
    }

    // The selected label gets white text on a primary-blue background, and the other two get black
    // text on white. For example, presetId 2 colours label two blue and resets labels one and
    // three, whichever was selected before.
    private void selectName(int presetId)
    {
        int deselectedTextColor = 0;
        int selectedColor = 0;
        int deselectedColor = 0;
        // Stored before recolouring, so the next Next click uses the most recent tap.
        ChangeNameFragment.this.selectedName = presetId;
        deselectedColor =  ContextCompat.getColor(ChangeNameFragment.this.context,R.color.white);
        deselectedTextColor = ContextCompat.getColor(ChangeNameFragment.this.context,R.color.black);
        selectedColor = ContextCompat.getColor(ChangeNameFragment.this.context,R.color.PrimaryBlue);
        if (presetId == ChangeNameFragment.this.nameFront)
        {
            ChangeNameFragment.this.name_1_textview.setTextColor(deselectedColor);
            ChangeNameFragment.this.name_2_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_3_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_1_textview.setBackgroundColor(selectedColor);
            ChangeNameFragment.this.name_2_textview.setBackgroundColor(deselectedColor);
            ChangeNameFragment.this.name_3_textview.setBackgroundColor(deselectedColor);

        }
        else if (presetId == ChangeNameFragment.this.nameBack)
        {
            ChangeNameFragment.this.name_1_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_2_textview.setTextColor(deselectedColor);
            ChangeNameFragment.this.name_3_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_1_textview.setBackgroundColor(deselectedColor);
            ChangeNameFragment.this.name_2_textview.setBackgroundColor(selectedColor);
            ChangeNameFragment.this.name_3_textview.setBackgroundColor(deselectedColor);
        }
        else
        {
            ChangeNameFragment.this.name_1_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_2_textview.setTextColor(deselectedTextColor);
            ChangeNameFragment.this.name_3_textview.setTextColor(deselectedColor);
            ChangeNameFragment.this.name_1_textview.setBackgroundColor(deselectedColor);
            ChangeNameFragment.this.name_2_textview.setBackgroundColor(deselectedColor);
            ChangeNameFragment.this.name_3_textview.setBackgroundColor(selectedColor);
        }
    }

    public void onClick(View v)
    {
        String name = null;
        switch (v.getId())
        {
            default:
                break;
            case R.id.actionBarBack:
                ChangeNameFragment.this.handleBack();
                break;
            case R.id.tvName_front:

                selectName(ChangeNameFragment.this.nameFront);
                break;

            case R.id.tvName_back:

                selectName(ChangeNameFragment.this.nameBack);
                break;
            case R.id.tvName_office:

                selectName(ChangeNameFragment.this.nameOffice);
                break;
            case R.id.wizardChangeNameManual:
                ChangeNameFragment.this.manualMode = true;
                ChangeNameFragment.this.showManualLayout();
                break;
            case R.id.wizardChangeNameNext:
                // Manual mode reads the raw edit text; preset mode reads the label that belongs to
                // selectedName.
                if (ChangeNameFragment.this.manualMode)
                    name = ChangeNameFragment.this.change_name_edittext.getText().toString();
                else
                    name = getShownName(ChangeNameFragment.this.selectedName);
                // Only a zero-length name is rejected. Nothing is trimmed, so a name made only of
                // spaces passes unchanged.
                if (name.length() == 0)
                {
                    Toast.makeText(ChangeNameFragment.this.context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Not cancelable by the user; this fragment dismisses it only in onStop.
                    ChangeNameFragment.this.waitDialog = DialogHelper.showDialog(ChangeNameFragment.this.context, R.layout.connect_dlgwait);
                    ChangeNameFragment.this.waitDialog.setCancelable(false);
                    ChangeNameFragment.this.waitDialog.show();
                    Bundle bundle = new Bundle();
                    // Recomputed rather than reusing name; in preset mode it equals the label
                    // shown.
                    bundle.putString("device_name", ChangeNameFragment.this.manualMode ?  ChangeNameFragment.this.change_name_edittext.getText().toString() : getShownName(ChangeNameFragment.this.selectedName));
                    // device_name_en is added only for presets; a manual name is sent without an
                    // English variant.
                    if (!ChangeNameFragment.this.manualMode)
                        bundle.putString("device_name_en", getEnglishName(ChangeNameFragment.this.selectedName));
                    // The listener receives the bundle tagged with action code 16. The fragment
                    // takes no further step, and the wait dialog stays up until onStop.
                    bundle.putInt("action", 16);
                    ChangeNameFragment.this.listener.handleAction(bundle);
                }

                break;
        }
    }
};
}
