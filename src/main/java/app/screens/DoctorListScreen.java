package app.screens;

import android.widget.RelativeLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.api.ApiRequest;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.list.ListItem;

import app.attachment.JsonUtil;

import res.IdRes;

/**
 * Extends DoctorsListScreen so that a selected row can be handed to the
 * screen's delegate when no "DoctorNew" screen exists.
 */
public final class DoctorListScreen extends DoctorsListScreen {

    public interface RowSelectionListener {
        public void onRowSelected(ListItem row);
    }

    /**
     * Opens the "DoctorNew" screen, if it can be loaded, with this screen's request
     */
    @Override
    public void onAddClicked() {
        // The cast fails if the "DoctorNew" screen loads as some other type; a null result does
        // nothing.
        SubmitDelegateScreen newDoctorScreen = (SubmitDelegateScreen) Screen.loadScreenByName(context, "DoctorNew");
        if (newDoctorScreen != null) {
            newDoctorScreen.urlRequest = urlRequest;
            navigation.openScreen(newDoctorScreen, true);
        }
    }

    /**
     * Uses the default row handling when a "DoctorNew" screen exists, otherwise
     * passes the row's item to the delegate in onRowSelected.
     */
    @Override
    public void onRowClicked(TableRow row) {
        // Without a "DoctorNew" screen, selection goes to the delegate instead of the default
        // flow. Nothing happens if the delegate is not a RowSelectionListener.
        if (GardafenSdk.tracker.findScreen("DoctorNew") != null) {
            super.onRowClicked(row);
        } else {
            if (screen.delegate != null && screen.delegate instanceof RowSelectionListener) {
                ((RowSelectionListener) screen.delegate).onRowSelected((ListItem) row.getTag(IdRes.listItemTag));
                activity.screenController.hideSpinner();
            }
        }
    }

    @Override
    public ApiRequest getRequestData() {
        ApiRequest req = super.getRequestData();
        if (lastClickedRow != null) {
            try {
                ListItem listItem = (ListItem) lastClickedRow.getTag(IdRes.listItemTag);
                // Every field of the clicked row becomes a request param and can overwrite params
                // of the same name. Errors are ignored, so the base request is still sent.
                req.params.putAll(JsonUtil.toMap(listItem.rawData));
            } catch (Exception e) {
            }
        }

        return req;
    }
}
