/*
 * A list row for one message that inflates its content, fills it from a ListItem and switches
 * between a collapsed preview and an expanded view on each tap. The constructor inflates the
 * content, tags the row with its data and runs bindAll, which calls the inherited binders and then
 * adds call-to-action buttons and accessibility delegates. A tap calls disableClicks when
 * isRowClickable is true, which expands the row, and enableClicks otherwise, which collapses it.
 * Both switches set GardafenSdk.isTrackingEnabled to false and set it back to true 250 ms later,
 * when accessibility focus is moved.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.list.ListItem;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.TDTextView;

import app.attachment.AppFonts;

import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

import java.util.ArrayList;

import app.accessibility2.RowAccessibility;
import app.accessibility2.TextViewAccessibility;

import app.screens.ListScreen;

/*
 * Special row for messaging.
 */
public final class MessageRowView extends TableRow
{
	private ListScreen actionHandler;
	private MainActivity activity;
	/**
	 * Holds the buttons built by addActionButtons so that the expand and collapse paths and
	 * applyFonts can reach them; it is cleared each time the buttons are rebuilt.
	 */
	ArrayList<CtaFieldView> actionViews = new ArrayList<CtaFieldView>();

	private LinearLayout container;
	private int position;
	/**
	 * Lets the delayed Runnable in enableClicks refer to the row, because inside that anonymous
	 * class "this" means the Runnable.
	 */
	private View rowView2;

	public MessageRowView(MainActivity activity, ListItem rowData, ListScreen actionHandler, LinearLayout container, int position)
	{
		super(activity);
		this.rowData = rowData;
		this.activity = activity;
		this.actionHandler = actionHandler;
		this.container = container;
		this.position = position;
		this.rowView2 = this;

		// The content must be added before bindAll, because addActionButtons and the click
		// handlers look up row_content_layout inside it.
		inflateContent();
		setTag(IdRes.row_data_tag, rowData);
		bindAll();
	}

	private void attachTouchHandlers(ListItem data)
	{
		// The row delegate is always installed; the name and body delegates are skipped when those
		// views are null.
		RowAccessibility rowWrapper = new RowAccessibility(this, data);
		ViewCompat.setAccessibilityDelegate(this, rowWrapper);

		if(nameView != null)
		{
			TextViewAccessibility textViewAccessibility = new TextViewAccessibility(nameView, this);
			ViewCompat.setAccessibilityDelegate(nameView, textViewAccessibility);
		}

		if(bodyView != null)
		{
			TextViewAccessibility textViewAccessibility = new TextViewAccessibility(bodyView, this);
			ViewCompat.setAccessibilityDelegate(bodyView, textViewAccessibility);
		}
	}


	private void addActionButtons(ListItem rowData)
	{
		actionViews.clear();
		CtaFieldView view;

		if(rowData.messageActionFields.size() > 0) {
			// The layout must already have at least one child, because the first button is placed
			// below the current last child.
			TableRow linear = (TableRow)findViewById(IdRes.row_content_layout);

			// each action button is stacked below the previous last child
			int tailId = linear.getChildAt(linear.getChildCount() - 1).getId();
			for(final FormField field : rowData.messageActionFields) {

				// Each rebuild replaces the field's listener, so a button press passes the field's
				// own action to the screen's onFieldAction.
				field.clickActionListener = new ClickActionListener() {
					@Override
					public void onClick(FormField field) {
						actionHandler.onFieldAction(field.action, field);
					}
				};

				view = new CtaFieldView(actionHandler.activity, field);
				linear.addView(view);
				actionViews.add(view);

				// This cast requires the container to give its children RelativeLayout parameters.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.addRule(RelativeLayout.BELOW, tailId);
				lp.setMargins(0, getResources().getDimensionPixelSize(DimenRes.action_button_margin_top), getResources().getDimensionPixelSize(DimenRes.action_button_margin_end), 0);
				tailId = view.getId();
			}
		}
	}

	private void inflateContent()
	{
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and then added. setDuplicateParentStateEnabled
		// makes the content take on the row's pressed and selected states.
		rowView = inflater.inflate(LayoutRes.message_row_content, null);

		rowView.setDuplicateParentStateEnabled(true);
		addView(rowView);
	}

	@Override
	public void applyFonts()
	{
		super.applyFonts();

		if(rightLabelView != null)FontUtils.setFont(rightLabelView, AppFonts.messageThreadDateFont());
		if(nameView != null)      FontUtils.setFont(nameView,       AppFonts.messageTitleFont());

		// Action buttons are refreshed rather than given a font here.
		for(CtaFieldView view : actionViews) {
			view.refresh();
		}

		if(bodyView != null)      FontUtils.setFont(bodyView,       AppFonts.messageBodyFont());
	}

	protected void bindAll()
	{
		setupClick(actionHandler, rowData,   this);
		bindCarrot(rowData);
		bindRightLabel(rowData);
		bindLinksV2(actionHandler, rowData);
		bindNameLabel(rowData);
		bindThumbnail(actionHandler, rowData);
		bindSubLabel(rowData);
		bindBody(rowData, actionHandler);
		bindBackground(actionHandler, rowData, position);
		applyEllipsize(rowData);
		// The buttons are added after the other binders so they line up below whatever those
		// binders left as the last child, and the delegates are attached last.
		addActionButtons(rowData);
		addToLayout(actionHandler, rowData, position, container);
		attachTouchHandlers(rowData);
	}

	@Override
	public void enableClicks()
	{
		super.enableClicks();

		// Tracking stays off while views change state and comes back on in the delayed Runnable
		// below.
		GardafenSdk.isTrackingEnabled = false;

		TextView name = (TDTextView)findViewById(IdRes.message_body_full);
		if(name != null) {
			name.setVisibility(View.GONE);
			name.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		TextView date = (TDTextView)findViewById(IdRes.message_sub_label);
		if(date != null) {
			// A non-greedy pattern removes markup tags, so "<b>Today</b>" becomes "Today".
			String replaced = rowData.subLabelLower.toString().replaceAll("\\<.*?>", "");
			date.setText(replaced);
			date.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		TextView message = (TDTextView)findViewById(IdRes.message_body_preview);
		if(message != null) {
			message.setVisibility(View.VISIBLE);
			message.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if(actionViews.size() > 0) {
			for(CtaFieldView view : actionViews) {
				view.setVisibility(View.GONE);
				view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		TableRow linear = (TableRow)findViewById(IdRes.row_content_layout);
		for(int i=0; i<linear.getChildCount(); i++) {
			View child = (View) linear.getChildAt(i);

			// Any child whose tag contains "collapsible" is hidden. Tags on these children must be
			// Strings, or the cast fails.
			if(child.getTag() != null
					&& ((String)child.getTag()).contains("collapsible")) {
				View body = child;
				body.setVisibility(View.GONE);
				((View) body).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			}
		}

		// After 250 ms the collapsed row becomes important for accessibility again and takes
		// focus, so a screen reader announces the whole row.
		actionHandler.activity.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GardafenSdk.isTrackingEnabled = true;

				setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
				rowView2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 250);

	}

	@Override
	public void disableClicks()
	{
		super.disableClicks();

		GardafenSdk.isTrackingEnabled = false;

		TextView name = (TDTextView)findViewById(IdRes.message_body_full);
		if(name != null) {
			name.setVisibility(View.VISIBLE);
			// With 999 lines allowed and no ellipsis, the full body shows in the expanded state.
			name.setMaxLines(999);
			name.setEllipsize(null);
			name.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		TextView date = (TDTextView)findViewById(IdRes.message_sub_label);
		if(date != null) {
			date.setText(rowData.subLabel);
			date.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			// The name view must exist whenever the sub label does. Its description joins the two,
			// so "Inbox" and "Today" become "Inbox. Today".
			nameView.setContentDescription(rowData.nameLabel + ". " + rowData.subLabel);
		}

		TextView message = (TDTextView)findViewById(IdRes.message_body_preview);
		if(message != null) {
			message.setVisibility(View.GONE);
			message.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		}

		if(actionViews.size() > 0) {
			for(CtaFieldView view : actionViews) {
				view.setVisibility(View.VISIBLE);
				view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		TableRow linear = (TableRow)findViewById(IdRes.row_content_layout);
		for(int i=0; i<linear.getChildCount(); i++) {
			View child = (View) linear.getChildAt(i);

			if(child.getTag() != null
					&& ((String)child.getTag()).contains("collapsible")) {
				View body = child;
				body.setVisibility(View.VISIBLE);
				((View) body).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}

		// While expanded, the row itself is hidden from accessibility so its children can be
		// reached; focus then moves to the name view.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		actionHandler.activity.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				GardafenSdk.isTrackingEnabled = true;

				nameView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		}, 250);
	}

	@Override
	protected void setupClick(final ListScreen actionHandler, final ListItem rowData, TableRow row)
	{
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isRowClickable tells the two states apart: true leads to the expand path, false
				// to the collapse path.
				if(isRowClickable()) {
					disableClicks();
				}
				else {
					enableClicks();
				}
			}
		});
	}
}
