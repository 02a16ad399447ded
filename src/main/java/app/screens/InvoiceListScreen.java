/*
 * Lists invoices from the "invoices" array in screen_data. Each invoice becomes a row titled with
 * the description of its first invoice item and dated with that item's created_at, formatted in
 * the screen's time zone or else the device's default zone. The row loading state is reset every
 * time the screen resumes.
 */
package app.screens;

import app.attachment.AppUtils;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.list.ListItem;

public final class InvoiceListScreen extends ListScreen {

	@Override
	public JSONArray getScreenListData() {
		if (screen.data.containsKey("screen_data")) {
			Object dataObject = screen.data.get("screen_data");
			
			if (dataObject instanceof JSONObject) {
				JSONObject data = (JSONObject) screen.data.get("screen_data");
				return data.optJSONArray("invoices");
			}
		}
		
		return null;
	}
	
	@Override
	public void buildRowItems() {
		// Returning before the clear leaves any earlier rows in place when there is no data.
		if (listData == null) return;
		
		rowItems.clear();
		
		for (int i = 0; i < listData.length(); i++) {
			JSONObject item = listData.optJSONObject(i);
			if (item != null) {
				JSONArray invoiceItems = item.optJSONArray("invoice_items");
				// Only the first invoice item is read, and invoices with no items produce no row.
				if (invoiceItems != null && invoiceItems.length() != 0) {
					JSONObject invoiceItem = invoiceItems.optJSONObject(0);
					if (invoiceItem != null) {
						String title = invoiceItem.optString("description");
						String date = invoiceItem.optString("created_at");
						String timezone = getTimeZone();

						// Falls back to the device's default zone ID when the screen gives none.
						if (timezone == null) timezone = new GregorianCalendar().getTimeZone().getID();
						
						String formattedDate = AppUtils.formatDate(timezone, date);
						ListItem listItem = new ListItem(title, formattedDate, item, this);
						rowItems.add(listItem);
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs after the base resume, on each return to the screen.
		resetRowsLoading();
	}
}
