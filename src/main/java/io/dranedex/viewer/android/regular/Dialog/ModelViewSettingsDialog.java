/*
 * Builds the model view settings dialog, whose controls all take their starting state from a
 * Delegate and report changes back to it. onCreate inflates the layout, fills the mode list
 * through ModesAdapter, sets the broadcast toggle, the 3D/VR radio choice and the speed slider,
 * and only then attaches listeners. Picking a mode or switching between 3D and VR dismisses the
 * dialog, while the broadcast toggle and speed slider report each change and leave it open. A null
 * delegate leaves the controls at their layout defaults and the mode list empty, and makes every
 * listener skip its callback.
 */
package io.dranedex.viewer.android.regular.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.dranedex.viewer.android.engine.movement.renderInfo.RenderInfoProvider;
import io.dranedex.viewer.android.regular.R;
import io.dranedex.viewer.android.regular.Utils.SpeedOptions;

import java.util.ArrayList;
import java.util.List;

public class ModelViewSettingsDialog extends AlertDialog {
    /**
     * Source of the dialog's initial state and receiver of every change; each callback passes the
     * dialog so the receiver can tell which dialog sent it.
     */
    public interface Delegate {
        List<ModelViewSettingsDialogModeItem> getModes();
        RenderInfoProvider getSelectedMode();
        boolean getIsInVRMode();
        void onVRModeEnabled(ModelViewSettingsDialog dialog, boolean value);
        void onSelectedMode(ModelViewSettingsDialog dialog, ModelViewSettingsDialogModeItem item);
        boolean getBroadcastEnabled();
        void onBroadcastEnabled(ModelViewSettingsDialog dialog, boolean value);
        float getSelectedSpeedOption();
        void onSpeedChange(ModelViewSettingsDialog dialog, float value);
    }

    /**
     * Adapter over a snapshot of the delegate's modes, taken once at construction, so later
     * changes to the delegate's list or selection show only in a newly built adapter.
     */
    private class ModesAdapter extends BaseAdapter {
        private List<ModelViewSettingsDialogModeItem> items;
        private RenderInfoProvider currentMode;
        private Delegate delegate;

        public ModesAdapter(Delegate delegate) {
            getData(delegate);
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // Reuses the recycled row when the list passes one and inflates a new row only when it
            // does not.
            if (null == view) {
                view = getLayoutInflater().inflate(R.layout.model_view_settings_item, null);
            }

            ImageView iconView = (ImageView)view.findViewById(R.id.model_view_settings_item_icon);
            TextView titleView = (TextView)view.findViewById(R.id.model_view_settings_item_title);
            ImageView checkView = (ImageView)view.findViewById(R.id.model_view_settings_item_checkbox);

            ModelViewSettingsDialogModeItem item = (ModelViewSettingsDialogModeItem)getItem(index);
            iconView.setImageResource(item.iconId);
            titleView.setText(item.stringId);
            // Reference comparison: the check mark appears only on the row whose provider is the
            // very object the delegate reported as selected.
            checkView.setVisibility(item.provider == currentMode ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * Example of the filtering: with VR on, three modes of which one disallows VR give two
         * rows, so row positions need not match the delegate's list indices. A null delegate
         * yields an empty list and leaves currentMode null.
         */
        private void getData(Delegate delegate) {
            if (null != delegate) {
                boolean vrModeEnabled = delegate.getIsInVRMode();
                List<ModelViewSettingsDialogModeItem> list = delegate.getModes();
                List<ModelViewSettingsDialogModeItem> listItems = new ArrayList<>();
                // In VR mode only modes whose provider allows VR are listed
                for (ModelViewSettingsDialogModeItem item : list) {
                    if (vrModeEnabled) {
                        if (item.getProvider().getInteractionInfo().allowsVRMode) {
                            listItems.add(item);
                        }
                    } else {
                        listItems.add(item);
                    }
                }
                this.items = listItems;
                this.currentMode = delegate.getSelectedMode();
            } else {
                this.items = new ArrayList<>();
            }
        }
    }

    private ListView modesListView;
    private ToggleButton broadcastButton;
    private SeekBar speedSeekBar;
    private RadioGroup modeRadioGroup;
    private RadioButton threeDimensionRadioButton;
    private RadioButton virtualRealityRadioButton;
    private ModesAdapter modesAdapter;
    private boolean vrModeEnabled;
    public Delegate delegate;

    public ModelViewSettingsDialog(Context context, Delegate delegate) {
        super(context, R.style.ModelViewSettingsDialogTheme);
        this.delegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_model_view_settings, null);

        modeRadioGroup = (RadioGroup)view.findViewById(R.id.model_view_dialog_mode_radio_group);
        threeDimensionRadioButton = (RadioButton)view.findViewById(R.id.model_view_dialog_3d_mode_radio_button);
        virtualRealityRadioButton = (RadioButton)view.findViewById(R.id.model_view_dialog_vr_mode_radio_button);

        broadcastButton = (ToggleButton)view.findViewById(R.id.model_view_dialog_broadcast_button);
        speedSeekBar = (SeekBar)view.findViewById(R.id.model_view_dialog_speed_seekbar);
        modesListView = (ListView)view.findViewById(R.id.model_view_dialog_list_view);

        // The adapter is built here, so its rows reflect the delegate as it stands when the dialog
        // is first created.
        modesAdapter = new ModesAdapter(delegate);
        modesListView.setAdapter(modesAdapter);

        setView(view);

        // setView must come before super.onCreate, since AlertDialog installs its content, custom
        // view included, during onCreate.
        super.onCreate(savedInstanceState);

        // Controls are set before any listener is attached, so setting the toggle, radio button
        // and slider here fires no delegate callback and does not dismiss the dialog.
        if (null != delegate) {
            broadcastButton.setChecked(delegate.getBroadcastEnabled());

            if (delegate.getIsInVRMode()) {
                virtualRealityRadioButton.toggle();
            } else {
                threeDimensionRadioButton.toggle();
            }

            // Slider positions are option indexes: a max of COUNT - 1 gives one step per speed
            // option, so with five options progress runs from 0 to 4.
            speedSeekBar.setMax(SpeedOptions.COUNT - 1);
            int progress = SpeedOptions.getIndexForOption(delegate.getSelectedSpeedOption());
            speedSeekBar.setProgress(progress);

            vrModeEnabled = delegate.getIsInVRMode();
        }

        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports only a change of checked button, so tapping the mode already
                // selected sends nothing and keeps the dialog open; any real switch dismisses it,
                // even when the delegate is null.
                switch (checkedId) {
                    case R.id.model_view_dialog_3d_mode_radio_button: {
                        if (null != delegate) delegate.onVRModeEnabled(ModelViewSettingsDialog.this, false);
                        break;
                    }

                    case R.id.model_view_dialog_vr_mode_radio_button: {
                        if (null != delegate) delegate.onVRModeEnabled(ModelViewSettingsDialog.this, true);
                        break;
                    }
                }

                dismiss();
            }
        });

        modesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter rather than the delegate's list, because VR
                // filtering can shift positions.
                ModelViewSettingsDialogModeItem item = (ModelViewSettingsDialogModeItem)modesAdapter.getItem(position);
                if (null != delegate) {
                    delegate.onSelectedMode(ModelViewSettingsDialog.this, item);
                }

                dismiss();
            }
        });

        broadcastButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change of the toggle is reported, and the dialog stays open.
                if (null != delegate) {
                    delegate.onBroadcastEnabled(ModelViewSettingsDialog.this, isChecked);
                }
            }
        });

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (null != delegate) {
                    float optionValue = SpeedOptions.getOptionForIndex(progress);
                    delegate.onSpeedChange(ModelViewSettingsDialog.this, optionValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
