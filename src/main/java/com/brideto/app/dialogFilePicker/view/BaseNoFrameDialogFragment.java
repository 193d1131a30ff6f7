/*
 * Sets up a frameless dialog fragment: onCreate applies the no-frame style, and once the activity
 * exists the dialog window gets a transparent or semi-black background from an overridable hook,
 * then subclasses place the dialog.
 */
package com.brideto.app.dialogFilePicker.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.brideto.app.R;

/**
 * Base {@link DialogFragment} without a frame; subclasses position the dialog
 * in {@link #setupDialogPosition()}.
 */
public abstract class BaseNoFrameDialogFragment extends DialogFragment {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, or it has no effect on the
        // window.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getDialog().getWindow();

        if (isBackgroundTransparent()) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        } else {
            // Reached only when a subclass overrides isBackgroundTransparent to return false,
            // giving a tinted backdrop.
            window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.semi_black_transparent)));
        }

        setupDialogPosition();
    }


    /**
     * Defaults to a fully transparent window background.
     */
    protected boolean isBackgroundTransparent() {
        return true;
    }

    /**
     * Runs after the background is applied; package-private, so only subclasses in this package
     * can implement it.
     */
    abstract void setupDialogPosition();

}
