/*
 * Lists shared documents on a files screen: it reads the "files" array under screen_data, turns
 * each entry into a SharedDocument and then a FileRowItem, and on the FilesList screen titles the
 * empty state with the screen's own title.
 */
package app.screens

import app.rows.FileRowItem
import com.gardafen.members.sdk.data.SharedDocument
import org.json.JSONArray
import org.json.JSONObject

class ScreenFilesController : ListScreen() {

    companion object {
        const val FILES_LIST_ID = "FilesList"
    }

    override fun getScreenListData(): JSONArray? {
        // Returns null when screen_data is missing or not an object, or lacks a "files" array.
        return (screen.data["screen_data"] as? JSONObject)?.optJSONArray("files");
    }

    override fun buildRowItems() {
        rowItems.clear()
        listData?.let { shared_docs ->
            for (i in (0 until shared_docs!!.length())) {
                shared_docs!!.getJSONObject(i)?.let { raw_doc ->
                    SharedDocument.JsonDeserializer.fromJson(
                        raw_doc
                    )?.let { doc ->
                        FileRowItem(doc = doc, handler = this).let { row ->
                            rowItems.add(row);
                        }
                    }
                }

            }
        }
    }

    override fun getEmptyTitle(isEmpty: Boolean): String {
        if(screen.name == FILES_LIST_ID)
            return screen.title
        else
            return super.getEmptyTitle(isEmpty)
    }
}
