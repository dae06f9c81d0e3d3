/*
 * Wraps a PopupWindow that shows a message bubble beside an anchor view, with an up or down arrow
 * chosen by where the anchor sits on screen. Either constructor builds the window once, with a
 * transparent background, focus and outside touches enabled. The show methods toggle the vUpSharp
 * and vDownSharp children of contentView and place the window in screen coordinates. dismiss
 * closes the window only while it is showing.
 */
package com.zentano.sutang.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zentano.sutang.R;

public class MsgPopupWindow {
    private PopupWindow popupWindow;
    private View contentView;
    /**
     * Screen-y threshold in pixels: an anchor whose top is above it gets the popup below it, and
     * any other anchor gets it above.
     */
    private int midddleLocation = 450;

    public MsgPopupWindow(Context context, int width, int height) {

        if (contentView == null) {
            contentView = View.inflate(context, R.layout.msg_popupwindow_layout, null);
        }

        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, width, height);
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }

    /**
     * The supplied view must contain vUpSharp and vDownSharp, because every show method except
     * showAtLocation looks them up.
     */
    public MsgPopupWindow(Context context, View view, int width, int height) {
        contentView = view;

        if (popupWindow == null) {
            popupWindow = new PopupWindow(contentView, width, height);
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }

    public void showPopupWindow(View parent) {
        if (popupWindow != null) {


            int[] location = new int[2];
            parent.getLocationOnScreen(location);
            // Horizontal centering: anchor x 100, anchor width 200 and popup width 300 give x =
            // 100 + (200 - 300) / 2 = 50.
            if (location[1] < midddleLocation) {//上面
                contentView.findViewById(R.id.vDownSharp).setVisibility(View.GONE);
                contentView.findViewById(R.id.vUpSharp).setVisibility(View.VISIBLE);
                // Subtracting 20 px overlaps the popup onto the anchor's bottom edge so the arrow
                // touches it; anchor top 300 and height 80 give y = 360.
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + (parent.getWidth() - popupWindow.getWidth()) / 2, location[1] + parent.getHeight() - 20);
            } else {
                contentView.findViewById(R.id.vDownSharp).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.vUpSharp).setVisibility(View.GONE);
                // Placed above, the popup's bottom sits 20 px below the anchor's top.
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + (parent.getWidth() - popupWindow.getWidth()) / 2, location[1] - popupWindow.getHeight() + 20);
            }
        }
    }

    /**
     * 删除消息popupwindow显示
     *
     * @param parent  父布局
     * @param gravity 显示位置
     */
    public void showDeletePopupWindow(View parent, int gravity, int x, int y) {
        if (popupWindow != null) {
            contentView.findViewById(R.id.vDownSharp).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.vUpSharp).setVisibility(View.GONE);
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Same placement as showPopupWindow(View) but without the 20 px overlap; x shifts the popup
     * sideways, and y widens the gap by being added below the anchor and subtracted above it.
     */
    public void showPopupWindow(View parent, int x, int y) {
        if (popupWindow != null) {

            int[] location = new int[2];
            parent.getLocationOnScreen(location);

            if (location[1] < midddleLocation) {
                contentView.findViewById(R.id.vDownSharp).setVisibility(View.GONE);
                contentView.findViewById(R.id.vUpSharp).setVisibility(View.VISIBLE);
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + (parent.getWidth() - popupWindow.getWidth()) / 2 + x, location[1] + parent.getHeight() + y);
            } else {
                contentView.findViewById(R.id.vDownSharp).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.vUpSharp).setVisibility(View.GONE);
                popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + (parent.getWidth() - popupWindow.getWidth()) / 2 + x, location[1] - popupWindow.getHeight() - y);
            }

        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, gravity, x, y);
        }
    }

    /**
     * Replaces only the reference used for arrow lookups and getView; the PopupWindow keeps
     * displaying the view it was built with.
     */
    public void setView(ViewGroup layout) {
        this.contentView = layout;
    }

    public View getView() {
        return contentView;
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
