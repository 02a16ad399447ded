/*
 * Shows one pharmacy for selection: it adds the screen's fields and keeps the view named
 * selectButton. When the screen data holds pharmacy_data, it inserts a pharmacy cell at the top
 * with name, address, distance and tags, and sets the screen action's data to the pharmacy's raw
 * JSON. applyFonts then styles the cell views that bindScreen created.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import app.attachment.AppFonts;

import app.screen.BaseScreen;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FontUtils;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaFieldView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

import res.DimenRes;
import res.IdRes;
import res.LayoutRes;

public final class PharmacySelectionScreen extends BaseScreen {
	private TextView storeNameView;
	private TextView addressView;
	private TextView distanceView;
	private TagLabel tagLabel;

	public CtaFieldView selectButton;

	@Override
	public void bindScreen(Screen screen) {
		this.screen = screen;
		for (FormField field : screen.fields) {
			// Fields flagged TDFieldOptionIgnore are never added to the container.
			if (field.params.contains("TDFieldOptionIgnore")) continue;
			addField(super.container, null, field);
		}
		View view = views.get("selectButton");
		if (view != null && view instanceof CtaFieldView) {
			selectButton = (CtaFieldView)view;
		}
		Object object = screen.data.get("pharmacy_data");
		if (object != null) {
			Pharmacy pharmacy = (Pharmacy)object;
			screen.action = new FieldAction();
			// The action carries the raw pharmacy JSON, so whatever acts on the screen action gets
			// the full record.
			screen.action.data = pharmacy.rawData;
			View rowView = activity.getLayoutInflater().inflate(LayoutRes.cell_pharmacy, null);
			storeNameView = (TextView) rowView.findViewById(IdRes.store_name);
			if (storeNameView != null) storeNameView.setText(pharmacy.storeName);
			addressView = (TextView) rowView.findViewById(IdRes.store_address);
			if (addressView != null) addressView.setText(pharmacy.addressString);
			distanceView = (TextView) rowView.findViewById(IdRes.store_distance);
			// Distance is shown only when it is non-empty and not the literal string "null".
			if (distanceView != null && !pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null")) {
				String distanceString = DistanceFormatter.format(pharmacy.distance);
				distanceView.setText(distanceString);
			}
			View costView = rowView.findViewById(IdRes.store_cost);
			if (costView != null) {
				// INVISIBLE hides the cost but keeps its space in the row layout.
				costView.setVisibility(View.INVISIBLE);
			}
			boolean is24h = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
			boolean shipsHome = pharmacy.rawData.optString("mail_order_flg").equals("Y");
			tagLabel = TableRow.bindTagLabel(rowView, is24h, screen.barColor, shipsHome);
			// Index 0 places the cell above every added field.
			container.addView(rowView, 0);
		}
		// The top padding is negative by 5 times the default font size, e.g. 16 gives -80 px. The
		// bottom padding is the corner radius dimension.
		container.setPadding(0, -Math.round(GardafenSdk.defaultFontSize * 5), 0, activity.getResources().getDimensionPixelSize(DimenRes.corner_radius));
	}

	@Override
	public void applyFonts() {
		super.applyFonts();
		// The null checks are needed because these views exist only when pharmacy_data was present
		// in bindScreen.
		if (storeNameView != null) FontUtils.setFont(storeNameView, AppFonts.listCellTitleFont());
		if (addressView != null) FontUtils.setFont(addressView, AppFonts.fieldBodyFont());
		if (distanceView != null) FontUtils.setFont(distanceView, AppFonts.listCellSubtitleFont());
		if (tagLabel != null) tagLabel.refresh();
	}
}
