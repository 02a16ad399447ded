package app.rows

import app.list.ListItem
import app.screen.BaseScreen
import com.gardafen.members.sdk.data.SharedDocument

/**
 * A shared file row: the document's own JSON entry, titled by its "cell_data" like the other list
 * rows; a click sends that entry as the selected data.
 */
class FileRowItem(val doc: SharedDocument, handler: BaseScreen) : ListItem(doc.rawData, handler)
