/*
 * Fragment that shows one line of loading text, which can be changed at any time. The text is kept
 * in a field that onCreateView copies into the TextView, and setText updates both the field and,
 * once it exists, the view.
 */
package com.mellenor.adplay.activity.views.fragments.sys;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mellenor.adplay.R;

/**
 * 加载提示页，显示一段提示文字，可随时更新
 */
public class LoadingFragment extends Fragment {
    private static final String TAG = "LoadingFragment";
    private String text;
    private TextView txtLoading;

    public LoadingFragment() {
    }

    public static LoadingFragment newInstance(String text) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        // Arguments fill text only when nothing is set yet, so an earlier setText wins:
        // newInstance("A") followed by setText("B") before attach shows B.
        if (bundle != null && text == null) {
            text = bundle.getString("text");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        txtLoading = view.findViewById(R.id.txtLoading);
        txtLoading.setText(text);
        return view;
    }

    /**
     * Before onCreateView only the text is kept; onCreateView shows it.
     */
    public void setText(String text) {
        this.text = text;
        if (txtLoading != null) {
            txtLoading.setText(text);
        }
    }
}
