package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.HudManager;
import com.minevel.Views.ResizeAnimation;
import com.aviary.android.feather.FeatherActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

//Abstract class for all the view controllers.
public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public String avi;
    public HashMap<String, Object> configs = null;
    ArrayList<HashMap<String, Object>> buttons;
    public ArrayList<HashMap<String, Object>> elements;
    private String bi;
    private String lbi;
    public MainActivity parentActivity;
    public GenericViewController parent;
    public WidgetViewController widgetParent = null;
    public CustomMenu mMenu = null;
    public boolean scaleVertically = true;
    private Action pendingAction = null;

    public int x, y, maxx, maxy, minx, miny, snapd;
    public boolean drag, dragx, dragy;

    private float mLastTouchX;
    private float mLastTouchY;
    RelativeLayout navigationBarLayout;
    public int navBarVisible = -1, tabBarVisible = -1, toolbarVisible = -1;

    public void post_(final ArrayList<String> args) {

            parentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
                    viewConfigs.put("title", localizedString("Add Post"));
                    viewConfigs.put("al", "l");
                    viewConfigs.put("gid", "post_addarticle");

                    //Setting page elements.
                    ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();
                    HashMap<String, Object> temp;
                    temp = new HashMap<String, Object>();
                    temp.put("key", "desc");
                    temp.put("type", "ta");
                    temp.put("tah", "50");
                    temp.put("res", "yes");
                    viewElements.add(temp);

                    //Setting buttons.
                    ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

                    HashMap<String, Object> btn = new HashMap<String, Object>();
                    btn.put("a", "closeModal");
                    btn.put("p", "ln");
                    btn.put("t", localizedString("Cancel"));
                    btn.put("br", "yes");
                    viewButtons.add(btn);

                    btn = new HashMap<String, Object>();
                    btn.put("a", "addpost");
                    btn.put("pr", args.get(0));
                    btn.put("p", "rn");
                    btn.put("t", localizedString("Send"));
                    btn.put("br", "yes");
                    viewButtons.add(btn);

                    FormViewController form = new FormViewController(parentActivity);
                    form.configs = viewConfigs;
                    form.elements = viewElements;
                    form.buttons = viewButtons;

                    parentActivity.modal(form, avi);
                }
            });
    }

    public void addarticle(final ArrayList<String> args) {

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("act", "addarticle");
            data.put("cat", args.get(0));
            data.putAll(UtilitiesClass.dataForForm("ai_addarticle"));

            xActionManager.getInstance().postXActionWithData(data, this, DataSource.APSHudType.kAPSHudTypeNone);

            closeModal(null);
            parent.qrefresh(null);
    }

    public void addpost(final ArrayList<String> args) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("act", "addpost");
            data.put("cat", args.get(0));

            data.putAll(UtilitiesClass.dataForForm("post_addarticle"));

            xActionManager.getInstance().postXActionWithData(data, this, DataSource.APSHudType.kAPSHudTypeNone);

        closeModal(null);
        parent.qrefresh(null);
    }

    public String backgroundImage()
    {
        String res = null;

        if (GlobalSettings.currentOrientationIsLandscape)
        {
            if (lbi != null)
                res = lbi;
            else if (bi != null)
                res = bi;
        }
        else
        {
            if (bi != null)
                res = bi;
        }

        return res;
    }

    public void rfiles_(ArrayList<String> args) {

        boolean mounted = UtilitiesClass.getExternalStorageIfAvailable();

        if (!mounted) {
            alert_(new ArrayList<String>(Arrays.asList("Couldn't mount your external storage!")));
        } else {
            for (int i = 0; i < args.size(); i++) {

                File base = parentActivity.getExternalFilesDir(null);
                String str = base.getAbsolutePath() + "/" + args.get(i);
                File f = new File(str);
                if (!isInsideFolder(base, f)) {
                    DebugClass.Log("Folder outside of the external files directory: " + args.get(i));
                    continue;
                }
                // Construction of a new Array List with the Files in the folder

                    ArrayList<String> files = new ArrayList<String>(Arrays.asList(f.list()));
                    // Deleting the folder contents
                    for (int k = 0; k < files.size(); k++)
                        {
                            File file = new File(f, files.get(k));
                            file.delete();
                        }
            }
        }
    }

    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void getfiles_(final ArrayList<String> args)
    {
                //Initializing the filedownloader and calling the download method.
                if ((args.size() % 4 == 0) || ((args.size() - 2) % 4 == 0)) {

                    pendingAction = null;

                    int totalnr;
                    if ((args.size() - 2) % 4 == 0) {

                        // The last two arguments are an action to run once the downloads finish.
                        totalnr = (args.size() - 2) / 4;
                        pendingAction = new Action();
                            pendingAction.action = args.get(args.size() - 2).replace("_", ":");
                            pendingAction.params = args.get(args.size() - 1).replace("__", "::");

                    } else {
                        totalnr = args.size() / 4;
                    }

                    ArrayList<MultiFileDataSource.FileRequest> resources = new ArrayList<MultiFileDataSource.FileRequest>();

                    for (int i = 0; i < totalnr; i++) {
                        DebugClass.Log("File to retrieve: " + args.get(i * 4));

                        MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();

                        request.url = args.get(i * 4);
                        request.title = args.get((i * 4) + 1);
                        request.thumb = (args.get((i * 4) + 2 + 0).length() > 0) ? args.get((i * 4) + 2 + 0) : null;
                        request.folder = args.get((i * 4) + 3 + 0);

                        resources.add(request);
                    }

                    MultiFileDataSource filedataSource = new MultiFileDataSource(GenericViewController.this, "resourcesDownloaded");
                    filedataSource.downloadResources(resources);
                } else {
                    DebugClass.Log("Invalid number of arguments!");
                }
    }

    public void resourcesDownloaded()
    {
        if (pendingAction != null) {
            new ActionManager().performAction(pendingAction, this);
            pendingAction = null;
        }
    }

    public void vdoc_t_(ArrayList<String> args) {

        URL url = null;
        try {
            url = new URL(args.get(0));
            if (url != null && url.getProtocol() != null && url.getHost() != null) {
                String fileName = "doc-" + (new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US).format(new Date()));
                fileName += "." + args.get(1);

                MultiFileDataSource fileDataSource = new MultiFileDataSource(GenericViewController.this, "presentDocumentPreviewWithUrl");
                MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();
                request.url = args.get(0);
                request.title = fileName;
                request.folder = "temp";
                fileDataSource.downloadResources(new ArrayList<MultiFileDataSource.FileRequest>(Arrays.asList(request)));
            }
        } catch (Exception malformedUrlException) {
            // Not a valid URL: the argument is tried as a local file path below.
        }

        if (url == null) {

            File file = new File(args.get(0));
            if (file.exists()){
                presentDocumentPreviewWithUrl(args.get(0));
            }else{
                alert_(new ArrayList<String>(Arrays.asList("Document not found!")));
            }
        }

    }

    public void presentDocumentPreviewWithUrl(final String filename){

        //Launch the generic android action VIEW, to display mime type.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filename);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if(extension.equals("mp4")){
            pv_(new ArrayList<String>(Arrays.asList(filename)));
        }
        else
        {
            if(extension.equalsIgnoreCase("") || mimetype == null){
                // if there is no extension or there is no definite mimetype, still try to open the file
                intent.setData(Uri.fromFile(file));
            }else{
                intent.setDataAndType(Uri.fromFile(file), mimetype);
            }

            parentActivity.startActivity(Intent.createChooser(intent,localizedString("Choose an Application:")));
        }

    }

    @SuppressLint("ServiceCast")
    @TargetApi(11)
    public void copy_(ArrayList<String> args) {
        if (Build.VERSION.SDK_INT < 11) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(args.get(0));
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ACoreServices.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(args.get(0), args.get(0));
            clipboard.setPrimaryClip(clip);
        }

        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(parentActivity, localizedString("Copied to clipboard"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void hideframe_(ArrayList<String> args){

        if(args.get(0).equals("yes")){

            if(GlobalSettings.tabBarView != null){
                tabBarVisible = GlobalSettings.tabBarView.isVisible() ? 1 : 0;
                GlobalSettings.tabBarView.setVisibility(GONE);
            }
            if(mMenu != null){
                toolbarVisible = mMenu.isVisible() ? 1 : 0;
                mMenu.setVisibility(false);
            }
            if(navigationBarLayout != null){
                navBarVisible = (navigationBarLayout.getVisibility() == View.VISIBLE) ? 1:0;
                navigationBarLayout.setVisibility(GONE);
            }

        }
        else
        {
            if(GlobalSettings.tabBarView != null){
                if(tabBarVisible != -1)GlobalSettings.tabBarView.setVisibility(tabBarVisible == 1? VISIBLE:GONE);
            }
            if(mMenu != null){
                if(toolbarVisible != -1)mMenu.setVisibility(toolbarVisible == 1);
            }
            if(navigationBarLayout != null){
                if(navBarVisible != -1)navigationBarLayout.setVisibility(navBarVisible == 1 ? VISIBLE:GONE);
            }
        }
    }

    public void send_(ArrayList<String> args){
        NotificationManager.getInstance().send(args.get(0));
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void addevent_(ArrayList<String> args) {

        if (args.size() == 0) DebugClass.Log("Call addevent with at least one parameter!");
        else {

            Calendar cal = Calendar.getInstance();

            String title = "", description = null, location = null;
            Long begin, end;

            if (args.get(0) != null) {
                title = args.get(0);
            }

            if (args.size() > 1 && args.get(1) != null) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.setTime(dateFormat.parse(args.get(1)));
                    localCalendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(UtilitiesClass.getTimezone()));

                    begin = localCalendar.getTimeInMillis();
                } catch (Exception e) {
                    begin = cal.getTimeInMillis();
                }
            } else {
                begin = cal.getTimeInMillis();
            }

            if (args.size() > 2 && args.get(2) != null) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                    Calendar localCalendar = Calendar.getInstance();

                    localCalendar.setTime(dateFormat.parse(args.get(2)));
                    localCalendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(UtilitiesClass.getTimezone()));

                    end = localCalendar.getTimeInMillis();
                } catch (Exception e) {
                    end = begin + 1000*60*60;
                }
            } else {
                end = begin + 1000*60*60;
            }
            if (args.size() > 3 && args.get(3) != null) {
                description = args.get(3);
            }
            if (args.size() > 4 && args.get(4) != null) {
                location = args.get(4);
            }
            if (args.size() > 5 && args.get(5) != null) {
                description += System.getProperty("line.separator") + args.get(5);
            }

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");

            intent.putExtra("title", title);
            intent.putExtra("beginTime", begin);
            intent.putExtra("endTime", end);
            if (description != null)
                intent.putExtra("description", description);
            if (location != null)
                intent.putExtra("eventLocation", location);

            if (Build.VERSION.SDK_INT >= 14) {
                try {
                    Intent intent2 = new Intent(Intent.ACTION_EDIT);
                    intent2.setData(CalendarContract.Events.CONTENT_URI);

                    intent2.putExtra("title", title);
                    intent2.putExtra("beginTime", begin);
                    intent2.putExtra("endTime", end);
                    if (description != null)
                        intent2.putExtra("description", description);
                    if (location != null)
                        intent2.putExtra("eventLocation", location);

                    parentActivity.startActivity(intent2);
                } catch (Exception e) {
                    try {
                        parentActivity.startActivity(intent);
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    parentActivity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    private static class GetLocation extends Handler {

        private MainActivity parentActivity;

        public GetLocation(MainActivity activity){
            parentActivity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                HudManager.getInstance().hideHud();

                ArrayList<String> args = (ArrayList<String>)((ArrayList)msg.obj).get(0);
                UtilitiesClass.Coordinates location = (UtilitiesClass.Coordinates)((ArrayList)msg.obj).get(1);

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + args.get(0) + "," + args.get(1)));
                parentActivity.startActivity(intent);

            } catch (Exception e) {
                DebugClass.Log("Wrong parameters for dirl_l");
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (widgetParent != null && drag) {

            RelativeLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();

            final int action = ev.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                    } catch(Exception e){};

                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    final int dx = (int) (x - mLastTouchX);
                    final int dy = (int) (y - mLastTouchY);

                    if(dragx){
                        params.leftMargin += dx;

                        if(params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx == -1?UtilitiesClass.getWidth():maxx))
                            params.leftMargin -= dx;
                    }
                    if(dragy){
                        params.topMargin += dy;

                        if(params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy == -1?UtilitiesClass.getHeight():maxy, scaleVertically))
                            params.topMargin -= dy;
                    }

                    this.setLayoutParams(params);

                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_UP:
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                    } catch(Exception e){};

                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> wd = widgetParent.elements.get(widgetParent.indexOfView(this));

                    ArrayList<Integer> sx = getVarArrayInteger(wd, wd, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
                    if (sx != null) Collections.sort(sx);
                    ArrayList<Integer> sy = getVarArrayInteger(wd, wd, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
                    if (sy != null) Collections.sort(sy);

                    if (sx != null) {
                        if (sx.size() != 1) {
                            int tmp = sx.get(0);

                            x = UtilitiesClass.androidXToiPhone(params.leftMargin);

                            for (Integer i : sx) {
                                if (Math.abs(x - tmp) > Math.abs(i - x)) {
                                    tmp = i;
                                }
                            }
                            x = tmp;
                            wd.put("x", x);
                        } else {
                            x = sx.get(0);
                            wd.put("x", x);
                        }
                    }

                    if (sy != null) {
                        if (sy.size() != 1) {
                            int tmp = sy.get(0);

                            y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);

                            for (Integer i : sy) {
                                if (Math.abs(y - tmp) > Math.abs(i - y)) {
                                    tmp = i;
                                }
                            }
                            y = tmp;
                            wd.put("y", y);
                        } else {
                            y = sy.get(0);
                            wd.put("y", y);
                        }
                    }

                    if (sx != null || sy != null) {
                        ResizeAnimation ra = new ResizeAnimation(this, params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));

                        ra.setDuration(snapd);
                        this.startAnimation(ra);
                    }

                    mLastTouchX = ev.getRawX();
                    mLastTouchY = ev.getRawY();

                    break;
            }
        }
        else if(widgetParent != null)
        {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }

            }
        }

        // The event is always consumed.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(widgetParent != null){
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    try {
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false).putExtra("avi", avi));
                    } catch(Exception e){};
                    break;
                }

            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public abstract void configureChild();

    public abstract View initializeChild();

    public class loadLocalImageForAviary extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            HudManager.getInstance().showHud();
        }

        @Override
        protected Void doInBackground(String... imgpath) {

            try {

                String imgdest = GlobalSettings.intFilesDir + "aviarytemp.tmp";

                InputStream in = parentActivity.getAssets().open(imgpath[0]);
                OutputStream out = new FileOutputStream(imgdest);
                //Dump the file
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                // write the output file
                out.flush();
                out.close();

                Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
                newIntent.setData(Uri.parse(imgdest));
                newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");

                newIntent.putExtra("output", Uri.parse(GlobalSettings.intFilesDir + "aviarytemp.tmp"));
                newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                newIntent.putExtra("output-quality", 100);
                newIntent.putExtra("effect-enable-fast-preview", true);

                parentActivity.startActivityForResult(newIntent, 5);

            } catch (IOException e) {
                GenericViewController.this.alert_(new ArrayList<String>(Arrays.asList(new String[]{"File " + imgpath[0] + " not found!"}))) ;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            HudManager.getInstance().hideHud();
        }
    }

}
