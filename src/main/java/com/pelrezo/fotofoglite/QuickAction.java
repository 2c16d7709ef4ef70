package com.pelrezo.fotofoglite;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup list of ActionItems shown at an anchor view. A click on an item reports its position, in
 * the order the items were added, and closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private LayoutInflater inflater;
	private PopupWindow window;
	private ViewGroup tracks;
	private OnActionItemClickListener listener;
	private int count = 0;

	public QuickAction(Context context) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.popup, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View view = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		final int pos = count++;
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(pos);
				window.dismiss();
			}
		});
		tracks.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
