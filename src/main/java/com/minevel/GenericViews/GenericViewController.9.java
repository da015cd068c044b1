package com.minevel.GenericViews;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.LocalContentSources.LCSNotifications;
import com.minevel.LocalPushNotifications.AlarmReceiver;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialLoginDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.HudManager;
import com.minevel.Views.MenuDialog;
import com.minevel.Views.SearchDialog;
import com.minevel.Views.StoreWindow;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.robotmedia.billing.BillingController;
import org.json.JSONArray;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate,CustomMenu.OnMenuItemSelectedListener {

    public HashMap<String, Object> configs = null;
    public int selectedItem = -1;
    public int page = 0;
    public MainActivity parentActivity;
    public String paramXml;
    public ArrayList<HashMap<String, Object>> elements;
    ArrayList<HashMap<String, Object>> actionGroups;
    ArrayList<HashMap<String, Object>> menuElements;
    private static GetLocation getLocation;

    // Receives the current GPS position and the destination, then opens directions in maps
    private static class GetLocation extends Handler {
        private MainActivity parentActivity;

        public GetLocation(MainActivity activity) {
            parentActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                HudManager.getInstance().hideHud();
                ArrayList<String> args = (ArrayList<String>) ((ArrayList) msg.obj).get(0);
                UtilitiesClass.Coordinates coords = (UtilitiesClass.Coordinates) ((ArrayList) msg.obj).get(1);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + coords.getLatitude() + "," + coords.getLongitude() + "&daddr=" + args.get(0) + "," + args.get(1)));
                this.parentActivity.startActivity(intent);
            } catch (Exception e) {
                DebugClass.Log("Wrong parameters for dirl_l");
            }

        }
    }

    public void sendfav_(ArrayList<String> arg) {

        if (arg.size() >= 2) {
            HashMap<String, Object> data = new HashMap<String, Object>();

            for (int i = 1; i < arg.size(); i++) {
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + (arg.get(i) != null ? arg.get(i) : ""), new ArrayList<HashMap<String, Object>>());
                JSONArray mJSONArray = new JSONArray(favs);
                data.put(arg.get(i) == null ? "favs" : arg.get(i), mJSONArray.toString());
            }
            NavigatorController nav = new NavigatorController(this.parentActivity);
            DataSource.DataRequest request = new DataSource.DataRequest();
            request.resource = arg.get(0);
            request.data = data;
            nav.delegate = this;
            nav.request = request;
            nav.navigate();
        } else {
            DebugClass.Log("At least two parameters required!");
        }
    }

    public void tfavtselt_at_r_(ArrayList<String> arg) {
        if (selectedItem == -1) {
            DebugClass.Log("No selected item!");
        } else {
            HashMap<String, Object> element = this.elements.get(this.selectedItem);
            tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList(getString(element, "itm"),
                    getVarValueString(element, element, "appc_favs_key", "any"),
                    getVarValueString(element, element, "cat", ""),
                    arg.get(0), arg.get(1), arg.get(2))));
        }
    }

    public void tfavtselc_t_at_r_(ArrayList<String> arg) {
        if (selectedItem == -1) {
            DebugClass.Log("No selected item!");
        } else {
            HashMap<String, Object> element = this.elements.get(this.selectedItem);
            tfavt_k_c_t_at_r_(new ArrayList<String>(Arrays.asList(getString(element, "itm"),
                    getVarValueString(element, element, "appc_favs_key", "any"),
                    arg.get(0), arg.get(1), arg.get(2), arg.get(3))));
        }
    }

    public void tfavt_k_c_t_at_r_(ArrayList<String> arg) {
        String categoryName = "appc_favs" + arg.get(2);
        ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());
        for (int i = 0; i < favs.size(); i++) {
            HashMap<String, Object> fv = favs.get(i);
            if (fv.get("itm").equals(arg.get(0)) || arg.get(0).equals("any")) {
                if ((fv.get("appc_favs_key") != null && fv.get("appc_favs_key").equals(arg.get(1))) || arg.get(1).equals("any")) {
                    if (fv.get("appc_favs_type").equals(arg.get(3))) {
                        fv.put("appc_favs_type", arg.get(4));
                    } else {
                        fv.put("appc_favs_type", arg.get(3));
                    }
                }
            }
        }
        ACoreServices.addToSharedPreferences(categoryName, favs);
        if (arg.get(5).equals("1")) {
            qrefresh(null);
        }
    }

    public void rpsk_(ArrayList<String> arg) {
        if (arg.size() >= 3) {
            String key = arg.get(0);

            for (int i = 0; i < this.elements.size(); i++) {
                HashMap<String, Object> element = this.elements.get(i);
                if (element.get("key") != null) {
                    String elementkey = element.get("key").toString();
                    ArrayList<String> ekeys = new ArrayList<String>();
                    String[] temp = elementkey.split("::", -1);
                    for (int j = 0; j < temp.length; j++) {
                        if (temp[j].length() > 0) {
                            ekeys.add(temp[j]);
                        }
                    }
                    for (int k = 0; k < ekeys.size(); k++) {
                        if (ekeys.get(k).equals(key)) {
                            arg.remove(0);
                            arg.add(0, "" + this.elements.indexOf(element));
                            rpa_(arg);
                        }
                    }
                }
            }
            reloadData();
        } else {
            DebugClass.Log("rpsk_ Insufficient arguments");
        }

    }

    public void reloadData() {

    }

    public void rpa_(ArrayList<String> arg) {
        if (arg.size() < 3) {
            DebugClass.Log("rpa_ Insufficient arguments");
        } else {
            HashMap<String, Object> element = this.elements.get(Integer.parseInt(arg.get(0)));

            if (element == null) {
                DebugClass.Log("No view found!");
            } else {
                String key;
                String value;
                for (int i = 0; i < (arg.size() - 1) / 2; i++) {
                    key = arg.get(i * 2 + 2);
                    value = arg.get(i * 2 + 1);
                    if (key.equals("pr") || key.equals("rspr")) {
                        value = value.replace("__", "::");
                    } else if (key.equals("a") || key.equals("rsa")) {
                        value = value.replace("_", ":");
                    }
                    DebugClass.Log("Setting value " + value + " for property " + key);
                    element.put(key, value);
                }
            }
        }

    }

    public void dirl_l_(final ArrayList<String> arg) {

        getLocation = new GetLocation(this.parentActivity);
        HudManager.getInstance().showHud();
        Thread locationThread = new Thread() {
            @Override
            public void run() {

                UtilitiesClass.Coordinates coords = null;
                coords = UtilitiesClass.getGPS(2);
                Message msg = Message.obtain();
                ArrayList<Object> toSend = new ArrayList<Object>();
                if (arg.size() == 2) {
                    toSend.add(arg);
                } else {
                    String latlon = arg.get(0);
                    toSend.add(new ArrayList<String>(Arrays.asList(latlon.contains("::") ? latlon.split("::", -1) : latlon.split(" ", -1))));
                }
                toSend.add(coords);
                msg.obj = toSend;
                getLocation.sendMessage(msg);
            }
        };
        locationThread.start();
    }

    public void spn_d_b_(ArrayList<String> arg) {
        Intent intent = new Intent(this.parentActivity, AlarmReceiver.class);
        intent.putExtra("alarm_message", arg.get(0));
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date data = dateFormat.parse(arg.get(1));

            Calendar cal = Calendar.getInstance();
            cal.setTime(data);
            cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(UtilitiesClass.getTimezone()));
            cal.add(Calendar.MINUTE, -(int) Float.parseFloat(arg.get(2)));
            int reqCode = (int) System.currentTimeMillis();

            intent.putExtra("uid", "" + reqCode);
            PendingIntent sender = PendingIntent.getBroadcast(this.parentActivity, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) this.parentActivity.getSystemService(this.parentActivity.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            ArrayList<LCSNotifications.LocalNotification> notifs = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
            LCSNotifications.LocalNotification temp = new LCSNotifications.LocalNotification();
            temp.alertBody = arg.get(0);
            temp.fireDate = cal.getTimeInMillis();
            temp.finalDate = data;
            temp.uid = "" + reqCode;
            notifs.add(temp);
            ACoreServices.addToSharedPreferences("appc_notifs", notifs);
        } catch (ParseException e) {
            DebugClass.Log("Cannot set local push notification: " + e);
        }


    }

    public void rpn_(ArrayList<String> arg) {
        ArrayList<LCSNotifications.LocalNotification> elements = (ArrayList<LCSNotifications.LocalNotification>) ACoreServices.getFromSharedPreferences("appc_notifs", new ArrayList<LCSNotifications.LocalNotification>());
        for (int i = 0; i < elements.size(); i++) {
            LCSNotifications.LocalNotification aNotif = elements.get(i);
            if (aNotif.uid.equals(arg.get(0))) {

                Intent intent = new Intent(this.parentActivity, AlarmReceiver.class);
                intent.putExtra("alarm_message", aNotif.alertBody);

                PendingIntent sender = PendingIntent.getBroadcast(this.parentActivity, Integer.parseInt(aNotif.uid), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) this.parentActivity.getSystemService(this.parentActivity.ALARM_SERVICE);
                am.cancel(sender);
                elements.remove(aNotif);
                ACoreServices.addToSharedPreferences("appc_notifs", elements);
                break;
            }
        }
    }

    public void spn_(ArrayList<String> arg) {
        if (this.selectedItem >= 0) {
            HashMap<String, Object> current = this.elements.get(this.selectedItem);
            if (current.get("dt") == null) {

                ArrayList<String> arg2 = new ArrayList<String>();
                arg2.add("No date associated with item");
                alert_(arg2);

            } else {
                ArrayList<String> arg2 = new ArrayList<String>();
                arg2.add("" + current.get("n"));
                arg2.add("" + current.get("dt"));
                arg2.add(arg.get(0));
                spn_d_b_(arg2);
            }
        }

    }

    public void spn(ArrayList<String> arg) {
        ArrayList<String> newArg = new ArrayList<String>();
        newArg.add("5");
        spn_(newArg);
    }

    public void sswt_i_d_t_(ArrayList<String> arg) {
        if (GlobalSettings.billingEnabled) {
            if (GlobalSettings.directBuy) {

                int type = Integer.parseInt(arg.get(3));
                boolean subscription = false;
                if (type == 2 || type == 4) {
                    subscription = true;
                }

                if (subscription && GlobalSettings.subscriptionBillingEnabled) {
                    BillingController.requestSubscription(parentActivity, GlobalSettings.storeAction.product, true, null);
                } else if (!subscription) {
                    BillingController.requestPurchase(parentActivity, GlobalSettings.storeAction.product, true, null);
                }
            } else {
                StoreWindow sw = new StoreWindow(this.parentActivity, arg);
                sw.show();
            }
        } else {
            ArrayList<String> alert = new ArrayList<String>();
            alert.add("Cannot make purchases on this device!");
            alert_(alert);
        }
    }

    public void activateProduct_uses_until_receipt_(ArrayList<String> arg) {
        String product = arg.get(0);
        String uses = arg.get(1);
        String until = arg.get(2);
        SecuredStorage.putSecuredBundle(product, "uses", uses);
        SecuredStorage.putSecuredBundle(product, "until", until);

        if (GlobalSettings.storeAction != null) {
            ActionManager manager = new ActionManager();
            manager.performAction(GlobalSettings.storeAction, GlobalSettings.storeAction.target);
            GlobalSettings.storeAction = null;
        }
        BillingController.confirmPurchases(this.parentActivity);
    }

    public void deactivateProduct_(ArrayList<String> arg) {
        SecuredStorage.removeSecuredBundle(arg.get(0));
        BillingController.confirmPurchases(this.parentActivity);
    }

    public void login(ArrayList<String> arg) {
        try {
            SocialLoginDialog.getInstance().show(GlobalSettings.fragmentManager, "sociallogindialog");
        } catch (Exception e) {
        }
    }

    public void li_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                adapter.login();
                break;
            }
        }
    }

    public void lo_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                adapter.logout();
                break;
            }
        }
        GlobalSettings.userManager.setUserInfo("no", "logged");
    }

    public void tl_(ArrayList<String> arg) {
        for (int i = 0; i < GlobalSettings.userManager.adapters.size(); i++) {
            UserManagerAdapter adapter = GlobalSettings.userManager.adapters.get(i);
            if (adapter.uidName().equals(arg.get(0))) {
                if (adapter.isLogged) {
                    adapter.logout();
                } else {
                    adapter.login();
                }
                break;
            }
        }
    }

    public void sud_k_(ArrayList<String> arg) {
        //sud_k 						- setUserInfo:forKey: - saves a value to key
        GlobalSettings.userManager.setUserInfo(arg.get(0), arg.get(1));
    }

    public void rudk_(ArrayList<String> arg) {
        // Remove User Info Key
        GlobalSettings.userManager.removeUserInfoKey(arg.get(0));
    }

    public void setUserInfo_forKey_(ArrayList<String> arg) {
        sud_k_(arg);
    }

    public void share(ArrayList<String> arg) {
        share_(null);
    }

    public void share_(ArrayList<String> alist) {

        HashMap<String, Object> element = this.elements.get(this.page);
        this.share_t_u_i_s_(new ArrayList<String>(Arrays.asList(getVarValueString(element, element, "n", null),
                getVarValueString(element, element, "d", null),
                getVarValueString(element, element, "url", null),
                getVarValueString(element, element, "i", null),
                (alist != null) ? alist.get(0) : null)));
    }

    public void share_t_u_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }

    public void share_t_u_i_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }

    public void share_t_u_i_s_(ArrayList<String> arg) {
        share_t_u_i_s_at_al_ga_go_m_p_(arg);
    }

    public void share_t_u_i_s_at_al_ga_go_m_p_(ArrayList<String> arg) {
        HashMap<String, Object> shareItem = new HashMap<String, Object>();

        shareItem.put("title", (arg.get(0) != null) ? arg.get(0) : "");
        shareItem.put("text", (arg.get(1) != null) ? arg.get(1) : "");
        shareItem.put("url", (arg.get(2) != null) ? arg.get(2) : GlobalSettings.appUrl);
        if (arg.size() > 3) {
            shareItem.put("itemimage", (arg.get(3) != null) ? arg.get(3) : null);
        }
        if (arg.size() > 4) {
            shareItem.put("provider", (arg.get(4) != null) ? arg.get(4) : null);
        }

        shareItem.put("itemType", "content");
        if ((arg.size() > 5) && (arg.get(5) != null)) {
            shareItem.put("at", arg.get(5));
        }
        if ((arg.size() > 6) && (arg.get(6) != null)) {
            shareItem.put("al", arg.get(6));
        }
        if ((arg.size() > 7) && (arg.get(7) != null)) {
            shareItem.put("ga", arg.get(7));
        }
        if ((arg.size() > 8) && (arg.get(8) != null)) {
            shareItem.put("go", arg.get(8));
        }
        if ((arg.size() > 9) && (arg.get(9) != null)) {
            shareItem.put("m", arg.get(9));
        }
        if ((arg.size() > 10) && (arg.get(10) != null)) {
            shareItem.put("p", arg.get(10));
        }

        GlobalSettings.userManager.loginAndExecuteShare(shareItem);

    }

    public void search(ArrayList<String> arg) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "search");
        xAction.put("avi", this.configs.get("avi"));
        xAction.put("xmlname", this.paramXml);
        try {
            SearchDialog.getInstance(xAction).show(GlobalSettings.fragmentManager, "searchdialog");
        } catch (Exception e) {
        }

    }

    public void advsearch(ArrayList<String> arg) {
        HashMap<String, Object> xAction = new HashMap<String, Object>();
        xAction.put("act", "advsearch");
        xAction.put("avi", this.configs.get("avi"));
        xAction.put("xmlname", this.paramXml);
        try {
            SearchDialog.getInstance(xAction).show(GlobalSettings.fragmentManager, "searchdialog");
        } catch (Exception e) {
        }
    }

    public void s_k_gid_(ArrayList<String> arg) {
        UtilitiesClass.putDataToGID(arg.get(2), arg.get(1), arg.get(0));
    }

    public void sgid_(ArrayList<String> arg) {
        String gid = arg.get(0);

        // Expects the gid followed by key/value pairs
        if ((arg.size() > 1) && ((arg.size() - 1) % 2 == 0)) {
            for (int i = 1; i < arg.size(); i += 2) {
                UtilitiesClass.putDataToGID(gid, arg.get(i + 1), arg.get(i));
            }
        }
    }

    public void rgid_(ArrayList<String> arg) {
        UtilitiesClass.removeAllDataFromGid(arg.get(0));
    }

    public void r_gid_(ArrayList<String> arg) {
        UtilitiesClass.removeKeyFromGid(arg.get(0), arg.get(1));
    }

    public void menu_(ArrayList<String> arg) {
        String mid = arg.get(0);
        ArrayList<HashMap<String, Object>> menuOptions = null;
        if (this.menuElements != null) {
            menuOptions = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < this.menuElements.size(); i++) {
                HashMap<String, Object> currentElement = this.menuElements.get(i);
                if (getVarValueString(currentElement, currentElement, "mid", "empty").equals(mid)) {
                    if (!getVarValueString(currentElement, currentElement, "t", "empty").equals("empty")) {
                        menuOptions.add(currentElement);
                    }
                }
            }
        }

        try {
            if (menuOptions != null) {
                MenuDialog.getInstance(menuOptions, this).show(GlobalSettings.fragmentManager, "menuDialog");
            }
        } catch (Exception e) {
        }
    }

    public void setl_(ArrayList<String> arg) {

        //setLocaleString
        DebugClass.Log("Setting locale " + arg.get(0));
        UtilitiesClass.setLanguage(arg.get(0));
    }

    public void setlgid_(ArrayList<String> arg) {
        HashMap<String, Object> data = UtilitiesClass.dataForForm(arg.get(0));
        //setLanguageFromGuid
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().contains("appc_locale")) {
                setl_(new ArrayList<String>(Arrays.asList(entry.getValue().toString())));
            }
        }

    }

    public void pag_(ArrayList<String> arg) {
        ActionManager manager = new ActionManager();
        for (int i = 0; i < this.actionGroups.size(); i++) {
            HashMap<String, Object> action = actionGroups.get(i);
            if (getVarValueString(action, action, "agid", "").equals(arg.get(0))) {
                manager.performAction(manager.actionFromDictionary(action), this);
            }
        }
    }

    public void synctcfav_(ArrayList<String> arg) {
        if (arg.size() < 2) {
            DebugClass.Log("Insufficient arguments");
        } else if (GlobalSettings.tabBarView != null) {
            int index = Integer.parseInt(arg.get(0));
            int total = 0;
            String countOnlyType = null;
            for (int i = 1; i < arg.size(); i++) {
                if (arg.get(i).contains("key:")) {
                    countOnlyType = arg.get(i).replace("key:", "");
                }
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences("appc_favs" + arg.get(i), new ArrayList<HashMap<String, Object>>());

                if (countOnlyType == null) {
                    total += favs.size();
                } else {
                    for (int j = 0; j < favs.size(); j++) {
                        if (getString(favs.get(j), "appc_favs_type").equals(countOnlyType)) {
                            total++;
                        }
                    }
                }
            }
            TextViewCustomFont tabItem = (TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout.getChildAt(index).findViewById(R.id.badgeText);
            if (total == 0) {
                tabItem.setCustomText(null);
                tabItem.setVisibility(View.GONE);
                GlobalSettings.tabBarView.tabBarElements.get(index).put("badgeText", null);

            } else {
                tabItem.setCustomText("" + total);
                tabItem.setVisibility(View.VISIBLE);
                GlobalSettings.tabBarView.tabBarElements.get(index).put("badgeText", "" + total);
            }
            GlobalSettings.tabBarView.updateBadgeText();
        }
    }

}
