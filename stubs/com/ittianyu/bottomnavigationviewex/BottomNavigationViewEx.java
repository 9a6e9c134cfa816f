// A small stand-in for BottomNavigationViewEx of the BottomNavigationViewEx library, written from the app's call sites.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarMenuView;

import java.util.ArrayList;
import java.util.List;

/**
 * Material BottomNavigationView with helpers that address items by index. Sizes are in dp.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Selects the item and calls the item-selected listener, also when it is already selected. */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    public int getCurrentItem() {
        for (int i = 0; i < getItemCount(); i++)
            if (getMenu().getItem(i).getItemId() == getSelectedItemId())
                return i;
        return -1;
    }

    public int getItemCount() {
        return getMenu().size();
    }

    /** Material only animates the selection change here, and offers no switch for it: nothing to do. */
    public void enableAnimation(boolean enable) {
    }

    public void setTypeface(Typeface typeface) {
        for (TextView label : labels())
            label.setTypeface(typeface);
    }

    public void setTextSize(float sp) {
        for (TextView label : labels())
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** A null tint shows the icon in its own colours. */
    public void setIconTintList(int index, ColorStateList tint) {
        getBottomNavigationItemView(index).setIconTintList(tint);
    }

    public void setIconSizeAt(int index, float width, float height) {
        ImageView icon = getIconAt(index);
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        params.width = dpToPx(width);
        params.height = dpToPx(height);
        icon.setLayoutParams(params);
    }

    public void setIconMarginTop(int index, int marginTop) {
        ImageView icon = getIconAt(index);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        params.topMargin = dpToPx(marginTop);
        icon.setLayoutParams(params);
    }

    public BottomNavigationItemView getBottomNavigationItemView(int index) {
        NavigationBarMenuView menuView = (NavigationBarMenuView) getMenuView();
        return (BottomNavigationItemView) menuView.findItemView(getMenu().getItem(index).getItemId());
    }

    private ImageView getIconAt(int index) {
        BottomNavigationItemView item = getBottomNavigationItemView(index);
        for (int i = 0; i < item.getChildCount(); i++)
            if (item.getChildAt(i) instanceof ImageView)
                return (ImageView) item.getChildAt(i);
        throw new IllegalStateException("No icon in item " + index);
    }

    private List<TextView> labels() {
        List<TextView> labels = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++)
            addTextViews(getBottomNavigationItemView(i), labels);
        return labels;
    }

    private static void addTextViews(View view, List<TextView> out) {
        if (view instanceof TextView)
            out.add((TextView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                addTextViews(((ViewGroup) view).getChildAt(i), out);
    }

    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
