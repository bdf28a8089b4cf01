/*
 * Shows the VR hint layout as a themed dialog; its close button is the only control, and tapping
 * it dismisses the dialog without notifying anyone.
 */
package io.dranedex.viewer.android.regular.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import io.dranedex.viewer.android.regular.R;

public class ModelViewVRHintDialog extends AlertDialog {
    private Button closeButton;

    public ModelViewVRHintDialog(Context context) {
        super(context, R.style.ModelViewHintDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_model_view_vr_hint, null);
        setView(view);

        // The view is set before super.onCreate because AlertDialog builds its content from it
        // there; the button is looked up afterwards.
        super.onCreate(savedInstanceState);

        closeButton = (Button)view.findViewById(R.id.model_view_hint_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
