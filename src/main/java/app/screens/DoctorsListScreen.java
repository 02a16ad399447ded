/*
 * Shows the member's doctors as list rows. getScreenListData pulls the "doctors" array from the
 * screen's "screen_data" object, and buildRowItems turns each JSON entry into a ProviderInfo
 * through buildProviderEntry, then into one ListItem per provider. The providers list and rowItems
 * are rebuilt together, and removeProvider and refreshProvider find a provider by
 * member_provider_relation_id, drop or reparse it, and regenerate every row. The add button opens
 * the DoctorNew screen with this screen as its delegate, and it has a title only when that screen
 * can be found.
 */
package app.screens;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import app.attachment.AppFonts;
import app.attachment.AppUtils;
import app.attachment.TypefaceSpan;
import app.screen.BaseScreen;

import app.list.ListItem;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.ProviderInfo;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.SpecialtyInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorsListScreen extends ListScreen
{
    /**
     * Parsed providers in list order; every rebuild of rowItems walks this list, so after a
     * rebuild index i of both refers to the same doctor.
     */
    ArrayList<ProviderInfo> providers = new ArrayList<ProviderInfo>();

    // get list of specialities and primary specialty
    // get phone and fax numbers
    // get provider name
    // get primary care provider label
    public static ProviderInfo buildProviderEntry(Context c, JSONObject prov)
    {
        // rawData keeps the whole entry, and buildRowItems passes it to the row item as its data.
        ProviderInfo p = new ProviderInfo();
        p.rawData = prov;

        JSONArray arr = null;
        JSONObject provData = prov.optJSONObject("provider");

        if (provData != null)
        {
            p.firstName = provData.optString("first_nm");
            p.lastName = provData.optString("last_nm");

            // optString gives an empty string for a missing key, so a missing name leaves stray
            // spaces, e.g. only a first name "Ann" gives "Ann ".
            p.fullName = p.firstName + " " + p.lastName;

            StringBuilder specialities = new StringBuilder();

            arr = provData.optJSONArray("provider_specialties");
            if (arr != null && arr.length() > 0)
            {
                JSONObject data;
                for (int i = 0; i < arr.length(); i++)
                {
                    data = arr.optJSONObject(i);
                    if (data != null)
                    {
                        SpecialtyInfo support = new SpecialtyInfo(data);
                        // Each name is followed by a space, so specialties "A" and "B" give "A B "
                        // with the trailing space kept.
                        specialities.append(support.getSpecialtyName()).append(" ");
                        p.specialities.add(support);

                        // The -1 check lets only the first specialty object in array order set
                        // primarySpecialityID.
                        if (p.primarySpecialityID == -1)
                            p.primarySpecialityID = support.getProviderSpecialtyId();
                    }
                }
                p.speciality = specialities.toString();
            }
            // The specialty text starts subLabel; the work phone and the primary care label are
            // appended on lines below it.
            p.subLabel.append(p.speciality);

            arr = provData.optJSONArray("party_phone_faxes");
            if (arr != null && arr.length() > 0)
            {
                JSONObject data;
                for (int i = 0; i < arr.length(); i++)
                {
                    data = arr.optJSONObject(i);

                    // Only work phone and work fax entries are read; a later entry of the same
                    // type overwrites the stored number fields, but every work phone is appended
                    // to subLabel.
                    if (data.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORK"))
                    {
                        p.formattedPhoneNumber = data.optString("formatted_phone_number");
                        p.extensionPhoneNumber = data.optString("extension");
                        p.phoneNumberID = data.optString("party_phone_fax_id");

                        // The newline goes in only when something precedes the phone, so a
                        // provider with no specialty text shows the phone as the first line.
                        if (!p.subLabel.toString().isEmpty())
                            p.subLabel.append("\n");

                        p.subLabel.append(p.formattedPhoneNumber);
                    }
                    else if (data.optString("phone_fax_type_cd").equals("PHONEFAXTYPE_WORKFAX"))
                    {
                        p.formattedFaxNumber = data.optString("formatted_phone_number");
                        p.extensionFaxNumber = data.optString("extension");
                        p.faxNumberID = data.optString("party_phone_fax_id");
                    }
                }
            }

            // optInt gives 0 when provider_id is missing.
            p.providerId = provData.optInt("provider_id");
        }

        // pcp_flg and member_provider_relation_id are read from the outer entry, not from the
        // nested provider object, so they are set even when "provider" is absent.
        if (prov.optString("pcp_flg").equals("Y"))
        {
            p.isPrimary = true;
            // idx is taken before the newline is appended, so the spans also cover that newline;
            // e.g. a 20-character subLabel gives spans from 20 to 21 plus the title length.
            int idx = p.subLabel.length(); // start of the appended label

            String title = AppUtils.usesProviderLabel(c) ? GardafenSdk.analytics.getLocalizedString("Primary Care Provider")
                                                         : GardafenSdk.analytics.getLocalizedString("Primary Care Physician");
            p.subLabel.append("\n").append(title);

            // Both spans run from idx to the current end, so only the appended label is black and
            // bold while earlier lines keep their default styling.
            p.subLabel.setSpan(new ForegroundColorSpan(Color.BLACK), idx, p.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            p.subLabel.setSpan(new TypefaceSpan(AppFonts.fieldBodyFont().inBold().getTypeface()), idx, p.subLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        p.memberProviderRelationId = prov.optInt("member_provider_relation_id");

        return(p);
    }

    // get each doctor's info
    private void loadProviders(JSONArray providersData)
    {
        // Clearing first means a null or shorter array leaves no stale providers from an earlier
        // load.
        providers.clear();

        if (providersData == null)
            return;

        for (int i = 0; i < providersData.length(); i++)
        {
            JSONObject prov = providersData.optJSONObject(i);
            // Elements that are not objects are skipped, so the provider count can be lower than
            // the array length.
            if (prov != null)
                providers.add(buildProviderEntry(activity, prov));
        }
    }

    @Override
    public String getAddButtonTitle()
    {
        // only offer adding when the DoctorNew screen is available
        if (GardafenSdk.tracker.findScreen("DoctorNew") == null)
            return("");

        // A String footer_text property overrides the default title; a value of any other type
        // falls back to the localized "Add a Doctor".
        Object val = AppUtils.getScreenProperty(screen, "footer_text");
        if (val instanceof String)
            return((String)val);
        return(GardafenSdk.analytics.getLocalizedString("Add a Doctor"));
    }

    @Override
    public JSONArray getScreenListData()
    {
        JSONArray displayData = null;

        // Returns null unless screen_data is a JSONObject holding a "doctors" array; loadProviders
        // treats null as an empty list.
        if (screen.data.containsKey("screen_data"))
        {
            Object data = screen.data.get("screen_data");
            if (data instanceof JSONObject)
                displayData = ((JSONObject)data).optJSONArray("doctors");
        }

        return(displayData);
    }

    // return the title for the string displayed when no items are available
    @Override
    public String getEmptyTitle(boolean searchStarted)
    {
        // The DoctorsList screen shows its own title as the empty text; other screens of this
        // class keep the parent's message.
        if (screen.name.equals("DoctorsList"))
            return(screen.title);

        return(super.getEmptyTitle(searchStarted));
    }

    // open the screen for adding a doctor
    @Override
    public void onAddClicked()
    {
        // The add button has a title only when getAddButtonTitle found this screen; setting
        // delegate to this hands the new screen a reference back to this list.
        Screen screenData = GardafenSdk.tracker.findScreen("DoctorNew");
        screenData.delegate = this;

        BaseScreen newScreen = new SubmitDelegateScreen();
        newScreen.screen = screenData;
        // The new screen is given this screen's request object.
        newScreen.request = request;

        navigationController.pushScreen(newScreen, null);
    }

    // create row items
    @Override
    public void buildRowItems()
    {
        // Providers are reparsed from listData on every build, so any removal or edit made to the
        // providers list is replaced by what listData holds.
        loadProviders(listData);
        rowItems.clear();

        for (ProviderInfo info : providers)
        {
            ListItem item = new ListItem(info.fullName, info.subLabel, info.rawData, this);
            rowItems.add(item);
        }
    }

    // remove provider entry from the list
    public void removeProvider(JSONObject prov)
    {
        // Rereads listData from the screen data, so a later buildRowItems starts from that array.
        listData = getScreenListData();

        // A missing key gives 0, which matches only a provider whose relation id also parsed as 0.
        int providerId = prov.optInt("member_provider_relation_id");
        for (int i = 0; i < providers.size(); i++)
        {
            if (providerId == providers.get(i).memberProviderRelationId)
            {
                providers.remove(i);
                rowItems.clear();

                // rebuild the row items
                for (ProviderInfo info : providers)
                {
                    ListItem item = new ListItem(info.fullName, info.subLabel, info.rawData, this);
                    rowItems.add(item);
                }

                // Rows are redrawn first, and notifyScreenChanged then runs as the follow-up
                // action.
                refreshRowsThen(()->notifyScreenChanged());
                // Only the first matching provider is removed.
                break;
            }
        }

        // Runs whether or not a match was found, so an already empty list also gets the empty
        // text.
        if (providers.size() == 0)
            emptyView.setText(getEmptyTitle(true));
    }

    // replace a provider entry of the list with its edited data
    public void refreshProvider(JSONObject prov)
    {
        if (prov == null)
            return;
        int providerId = prov.optInt("member_provider_relation_id");
        for (int i = 0; i < providers.size(); i++)
        {
            if (providerId == providers.get(i).memberProviderRelationId)
            {
                // The edited JSON goes through the same builder, so its sublabel and primary label
                // are recomputed; unlike removal this only refreshes rows and does not navigate.
                providers.set(i, buildProviderEntry(activity, prov));
                rowItems.clear();
                for (ProviderInfo info : providers)
                {
                    ListItem item = new ListItem(info.fullName, info.subLabel, info.rawData, this);
                    rowItems.add(item);
                }
                refreshRows();
                break;
            }
        }
    }

    // navigate back to this screen by name
    private void notifyScreenChanged()
    {
        activity.navigator.goBack(true, false, screen.name);
    }

    // return true if there are more results and the next control needs to be displayed
    @Override
    public boolean hasMoreResults()
    {
        // More rows exist when parsed providers outnumber visibleCount; e.g. 12 providers with 10
        // visible shows the next control.
        return(providers.size() > visibleCount);
    }
}
