package com.priteza.shouyoumao.ui.widgets;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bottom sheet showing the given view.
 */
public class SheetFragment extends BottomSheetDialogFragment {
    private View view;

    public SheetFragment() {
    }

    public SheetFragment(View view) {
        this.view = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            // Recreated by the system without its view: there is nothing to show.
            dismiss();
            return null;
        }
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }
}
