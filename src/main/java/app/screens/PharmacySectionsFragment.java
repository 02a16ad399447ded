/*
 * Builds the list's rows as one SectionItem per JSON object in listData, titled by section_title
 * and section_subtitle and keeping the whole object.
 */
package app.screens;

import app.items.SectionItem;

import org.json.JSONObject;

public final class PharmacySectionsFragment extends ListScreen {

    @Override
    public void buildRowItems() {
        // With no listData the current rows stay; entries that are not objects are skipped, and
        // missing titles get optString's default instead of failing.
        if (listData == null)
            return;
        rowItems.clear();
        for (int i = 0; i < listData.length(); i++) {
            JSONObject rowObj = listData.optJSONObject(i);
            if (rowObj == null)
                continue;
            SectionItem section = new SectionItem(rowObj.optString("section_title"),
                    rowObj.optString("section_subtitle"), rowObj, this);
            rowItems.add(section);
        }
    }
}
