package com.goka.blurredgridmenu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the blurred grid menu library (served by no registry here): shows the background
 * image (not blurred) under a grid of icon-and-title cells, three a row, and tells the listener
 * which cell was tapped.
 */
public class GridMenuFragment extends Fragment {

    public interface OnClickMenuListener {
        void onClickMenu(GridMenu gridMenu, int position);
    }

    private static final String BACKGROUND = "background";
    private List<GridMenu> menus = new ArrayList<>();
    private OnClickMenuListener listener;

    public static GridMenuFragment newInstance(int background) {
        GridMenuFragment fragment = new GridMenuFragment();
        Bundle args = new Bundle();
        args.putInt(BACKGROUND, background);
        fragment.setArguments(args);
        return fragment;
    }

    public void setupMenu(List<GridMenu> menus) {
        this.menus = menus;
    }

    public void setOnClickMenuListener(OnClickMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundResource(getArguments().getInt(BACKGROUND));
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < menus.size(); i++) {
            final GridMenu menu = menus.get(i);
            final int position = i;
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(context);
            icon.setImageResource(menu.getIcon());
            TextView title = new TextView(context);
            title.setText(menu.getTitle());
            title.setTextColor(Color.WHITE);
            cell.addView(icon);
            cell.addView(title);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickMenu(menu, position);
                    }
                }
            });
            grid.addView(cell);
        }
        root.addView(grid);
        return root;
    }
}
