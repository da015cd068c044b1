/*
 * Hosts a WebView screen inside the app's generic view framework. initializeChild reads
 * configuration flags and builds the WebView through newWebView, which wires a chrome client, a
 * page client and a touch listener. configureChild then calls setupView to load the first element:
 * as a URL, as raw HTML from "htmlc", or as a page assembled from the element's content and title.
 * Links the page follows are routed by scheme to app actions, phone, mail or normal loading.
 * Page-facing methods answer back by running javascript: URLs that dispatch DOM events. configs,
 * the elements list (whose first entry is the current page), fontSize and requestMade are shared
 * across these paths.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.DataSources.DataSource;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.UserManager.SocialShareDialog;
import com.minevel.UserManager.UserManagerAdapter;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.WebViewCustom;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * Implements SimpleGestureListener so that onSwipe can step through the parent's pages, but only
 * when the "sw" flag has created a detector.
 */
public class WebViewController extends GenericViewController implements SimpleGestureFilter.SimpleGestureListener {
/**
 * Current body font size in px. It starts from "ifs" (default 14) in configureChild and moves in
 * steps of 2 between minFontSize and maxFontSize.
 */
private int fontSize;
/**
 * The view handed over by onShowCustomView. While it is non-null, a second show request is
 * refused.
 */
private View mCustomView;
private WebChromeClient.CustomViewCallback mCustomViewCallback;
private int maxFontSize;
private int minFontSize;
/**
 * Built only on the full-screen path of onShowCustomView. onHideCustomView cancels it.
 */
private Dialog videoDialog;
private WebViewCustom webView = null;
/**
 * Set by getdata_ so that the next dataLoaded call is sent to the page as an event instead of to
 * the superclass. It is cleared after that one delivery.
 */
private boolean requestMade = false;
private boolean routeHttpLinks = false;
private boolean video = false;
private boolean fullScreenVideo = true;
/**
 * Created only when "sw" is "yes"; otherwise it stays null.
 */
public SimpleGestureFilter detector = null;

@Override
public int contentHeight(){
    // Returns height, which the contentheight bridge updates after each page load when ah is set.
    return height;
}


@Override
public void relayoutView(int duration){
	super.relayoutView(duration);

	// Hides the WebView only when alpha is exactly 0.0. Any other alpha, however small, leaves it
	// visible.
	if( webView != null )
		if( alpha == 0.0f )
			webView.setVisibility( View.INVISIBLE );
		else
			webView.setVisibility( View.VISIBLE );
}



public WebViewController(Context context) {
    super(context);
}

public WebViewController(MainActivity mainAct) {
	super(mainAct);
}

public WebViewController(MainActivity mainAct, Intent paramsIntent) {
	super(mainAct,paramsIntent);
}

@Override
@SuppressLint("SetJavaScriptEnabled")
public View initializeChild() {

	// Each flag is true only when its config value is exactly "yes". "fullvideo" defaults to
	// "yes", so full-screen video stays on unless it is configured otherwise.
	routeHttpLinks = getVarValueString(configs, configs,"olm","no").equals("yes") ? true : false; 
	
	video = getVarValueString(configs, configs,"video","no").equals("yes") ? true : false; 
	fullScreenVideo = getVarValueString(configs, configs,"fullvideo","yes").equals("yes") ? true : false;


	if( getVarValueString(configs, configs,"sw","no").equals("yes") )
		this.detector = new SimpleGestureFilter(this.parentActivity,this);

    // The returned view is the same instance kept in the webView field, which every later method
    // uses.
    return newWebView();
}


@SuppressLint("SetJavaScriptEnabled")
public WebView newWebView()
{
// Each call creates a fresh WebView and replaces the field, so later calls act on the newest
// instance.
this.webView = new WebViewCustom( this.parentActivity, this.widgetParent );
// Passing true also clears the disk cache, so every new view starts without cached pages.
this.webView.clearCache(true);

this.webView.getSettings().setJavaScriptEnabled(true);
// An initial scale of 1 percent, together with overview mode and a wide viewport, makes pages open
// zoomed out to fit the view's width.
this.webView.setInitialScale(1);

this.webView.getSettings().setLoadWithOverviewMode(true);
this.webView.getSettings().setUseWideViewPort(true);

this.webView.getSettings().setDomStorageEnabled(true);

	if( getVarValueString(configs, configs,"flash","no").equals("yes") )
		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	else
		this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);

  this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
  this.webView.setScrollbarFadingEnabled(true);
  this.webView.setHorizontalScrollBarEnabled(true);
  this.webView.setVerticalScrollBarEnabled(true);

// Page scripts can call orientation.getOrientation() to read "landscape" or "portrait".
this.webView.addJavascriptInterface(new Orientation(), "orientation");

// Only when ah is set does the page get the contentheight bridge that onPageFinished calls to
// report its scroll height.
if (this.ah)
	this.webView.addJavascriptInterface(new WebViewContentHeight(), "contentheight");

	// The fading edge is turned off only when "bnc" is exactly "no", which is also the default.
	// Any other value turns it on.
	if( getVarValueString(configs, configs,"bnc","no").equals("no") )
	{
		this.webView.setVerticalFadingEdgeEnabled(false);
	}
	else
		this.webView.setVerticalFadingEdgeEnabled(true);

this.webView.setWebChromeClient(new WebChromeClient() { 

	@Override
	public void onShowCustomView (View view , CustomViewCallback callback)
	{
		// Only one custom view can show at a time. A second request is dismissed at once through
		// its own callback.
		if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
		
        mCustomView = view;
        mCustomViewCallback = callback;
        // With fullScreenVideo on, the view fills a full-screen dialog. Otherwise it is laid over
        // this controller with addView and removed again in onHideCustomView.
        if (fullScreenVideo)
        {
			videoDialog = new Dialog(parentActivity,  android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            videoDialog.setCanceledOnTouchOutside(false);
            videoDialog.addContentView(view, new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, 
                                            RelativeLayout.LayoutParams.MATCH_PARENT));
            videoDialog.show();
            // Cancelling the dialog, for example with the back key, runs onHideCustomView so that
            // mCustomView and the WebView callback are reset.
            videoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mCustomView != null) {
                    	mCustomView.setVisibility(View.GONE);
                    }
                    onHideCustomView();
                }
            });
        }
        else{
        	addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
	}
	
	@Override
	public void onHideCustomView()
	{
		if (mCustomView != null)
		{
			// mCustomView is cleared before the callback is notified, so a following
			// onShowCustomView is accepted.
			if (fullScreenVideo)
			{
				mCustomView.setVisibility(View.GONE);
				videoDialog.cancel();
			
				mCustomView = null;
				mCustomViewCallback.onCustomViewHidden();
			}
			else{
				
				mCustomView.setVisibility(View.GONE);
				removeView(mCustomView);
				mCustomView = null;

				mCustomViewCallback.onCustomViewHidden();
			}
		}
	}
	
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Shows the alert text through alert_ and confirms the result at once, so the page's
		// alert() returns without waiting. Returning true stops WebView from showing its own
		// dialog.
		ArrayList<String> alert = new ArrayList<String>();
		alert.add(message);
		alert_(alert);
		result.confirm();
		return true;
	}
	
	@Override
	public void onReceivedTitle(WebView view, String sTitle){
		super.onReceivedTitle(view, sTitle);
		
		// The title is replaced only in "url" mode, with "rtitle" set to "yes", and for a
		// non-empty title. Storing it in configs makes it the fallback title that share_ uses
		// later.
		if (getVarValueString(configs, configs, "show", "url").equals("url")){
			if (getVarValueString(configs, configs, "rtitle", "no").equals("yes")) {
            	if (sTitle != null && sTitle.length()>0) {
            		configs.put("title", webView.getTitle());
            		setNavigationBarTitle( webView.getTitle() );
            	}
			}
		}
	}
});

this.webView.setWebViewClient(new WebViewClient() {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Stays false only on the plain-load path. True tells WebView that the URL was handled
		// here.
		boolean routeCustom = false;

		// Braces are percent-encoded so that URI.create below does not throw on them.
		url = url.replace("{","%7B").replace("}", "%7D");

		if( (url.startsWith("http") || url.startsWith("https")) && routeHttpLinks )
		{
				// hand web links over to the m_ action instead of loading them here
				Action action = new Action();
				action.action = "m_";
				action.params = getVarValueString( configs, configs,"olmpx","")+"::"+url;
				(new ActionManager()).performAction( action, WebViewController.this );
				routeCustom = true;
		}
		else if (url.startsWith("minevel-act"))
		{
			HashMap<String,Object> query = new HashMap<String,Object>();

			Uri myUri = Uri.parse(url);
			if( myUri.getHost() != null )
				query.put("a",myUri.getHost().replace(".","_"));
			
			if( myUri.getQuery() != null )
			{		
				String action = getVarValueString(query, query, "a", null);
				if( action != null )
				{
					if( !action.endsWith("_") )
						action = action+"_";
					query.put("a",action);
				}
				
				List<NameValuePair> paramsList = URLEncodedUtils.parse( URI.create(url), "UTF-8");
				
				// a single bare parameter is passed on as "pr"
				if( paramsList.size() == 1 && paramsList.get(0).getValue() == null )
					query.put("pr",paramsList.get(0).getName());
				else{
					// Each pair is copied into the map. A repeated name keeps its last value, and
					// a parameter named "a" replaces the action name.
					for( int i = 0 ; i < paramsList.size() ; i++)
					{
						NameValuePair param = paramsList.get(i);
						query.put(param.getName(),param.getValue());
					}
				}
			}
			
			ActionManager newAction = new ActionManager();
			Action act = newAction.actionFromDictionary( query );
			// The action is aimed at this controller. A URL fragment, such as #box, becomes
			// targetAvi = "box".
			act.target = WebViewController.this;
			
			if( myUri.getFragment() != null )
				act.targetAvi = myUri.getFragment();
			
			newAction.performAction(act);

			routeCustom = true;
		}
		else if( url.startsWith("tel:") )
		{
			call_(new ArrayList<String>( Arrays.asList(url.substring(4))) ); // strip off tel:
			routeCustom = true;
		}
		else if( url.startsWith("mailto:") )
		{
			// The recipient, subject and body are passed to e_t_b_ in that order.
			MailTo mt = MailTo.parse(url);
			
			e_t_b_( new ArrayList<String>( Arrays.asList( mt.getTo(), mt.getSubject(), mt.getBody() ) ) );
			routeCustom = true;
		}
		else{
			// Any other URL is loaded here with loadUrl, and routeCustom stays false.
			view.loadUrl(url);	
		}
		
		return routeCustom;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view,url);
		
		// Removes the child views of the WebView, which include the loading indicator that
		// configureChild adds in "url" mode.
		webView.removeAllViews();
		
		// Calls addDisable or removeDisable for "b" and "f" according to whether the history now
		// has a back or forward entry.
		if( !view.canGoBack() )
			addDisable("b");
		else
			removeDisable("b");
		
		if( !view.canGoForward() )
			addDisable("f");
		else
			removeDisable("f");

			
		if( getVarValueString(configs, configs,"show","url").equals("url") )
		{
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);

			// hide the zoom buttons where the platform supports it
			try{
				// The method is looked up by reflection. When it is absent, the exception is
				// swallowed and the built-in zoom buttons stay visible.
				Method m = WebSettings.class.getMethod("setDisplayZoomControls", new Class[] { boolean.class });
				m.invoke(webView.getSettings(), false);
			}
		    catch (Exception e) {
		    }
		}

		// On phones in "content" mode, every embed and object element is set to a width of 280.
		// This fits the 320-wide viewport that setupView writes.
		if( (!GlobalSettings.deviceIsTablet) && getVarValueString(configs, configs,"show","url").equals("content") )
		{
			webView.loadUrl("javascript:var embeds=document.getElementsByTagName('embed'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
			webView.loadUrl("javascript:var embeds=document.getElementsByTagName('object'); for(i=0;i<embeds.length;i++) embeds[i].width=280;");
		}
		
		// The page reports the html element's scrollHeight through the contentheight bridge, which
		// recomputes height.
		if (ah)
			webView.loadUrl("javascript:window.contentheight.getContentHeight(document.getElementsByTagName('html')[0].scrollHeight);");
	}
});


	// Any action other than ACTION_UP, including ACTION_CANCEL, asks the parents not to intercept
	// and broadcasts "touchEnablerWidget" with touchState false. ACTION_UP releases both.
	// Returning false lets the WebView still handle the touch.
	this.webView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	
	    	switch( event.getAction() ){
	    	case MotionEvent.ACTION_UP:
	    		try{
	    			requestDisallowInterceptTouchEvent(false);
	    			LocalBroadcastManager.getInstance( parentActivity ).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState",true));
	    		}
	    		catch( Exception e ){
	    			
	    		}
	    		break;
	    	default:
	    		try{
	    			requestDisallowInterceptTouchEvent(true);
	    			LocalBroadcastManager.getInstance( parentActivity ).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState",false));
	    		}
	    		catch( Exception e ){
	    			
	    		}
	    		break;
	    	}

	        return false;
	    }
	});

	// A transparent background with a software layer is used only when "video" is off and "clear"
	// is "yes" or "bi" or "bc" is set. Every other case gets white on both this controller and the
	// WebView.
	if( !video && ( getVarValueString(configs, configs,"clear","no").equals("yes") || configs.get("bi") != null || configs.get("bc") != null ) )
	{
		UtilitiesClass.setLayerType(webView, View.LAYER_TYPE_SOFTWARE);
		this.webView.setBackgroundColor( Color.TRANSPARENT );
	}
	else
	{
		setBackgroundColor(Color.WHITE);
		this.webView.setBackgroundColor( Color.WHITE );
	}

return webView;

}


@Override
public void configureChild() {
	
	// The loading indicator is built only in "url" mode. It is a 25-unit square (scaled by
	// getIntegerRatio) at the top right with 10 px margins on a white rounded background, added
	// onto the WebView so that onPageFinished removes it.
	if( getVarValueString(configs, configs,"show","url").equals("url") )
	{
		RelativeLayout progressArea = new RelativeLayout(this.parentActivity);
		progressArea.setLayoutParams( new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT) );
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( getIntegerRatio(25),getIntegerRatio(25) );
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins( 0,10,10,0 );
		
		GradientDrawable bg = new GradientDrawable();
		bg.setColor( Color.WHITE );
		bg.setCornerRadii( new float[]{10,10,10,10,10,10,10,10} );
		
		final ImageView hudlessLoadImageView = new ImageView(parentActivity);
		hudlessLoadImageView.setBackgroundDrawable( bg );
		hudlessLoadImageView.setImageResource( R.drawable.loading );
		hudlessLoadImageView.setLayoutParams( lp );
		progressArea.addView(hudlessLoadImageView);
		
		webView.addView( progressArea );
		
		// The animation starts in a posted Runnable so that it runs after the view is attached.
		// The cast requires R.drawable.loading to be an AnimationDrawable.
		hudlessLoadImageView.post(new Runnable() {  
		    @Override
		    public void run() {    
		        ((AnimationDrawable) hudlessLoadImageView.getDrawable()).start();  
		    }  
		});
	}
	
	// Defaults are 14, 8 and 20 px. fp, fm and fa move the size in steps of 2 inside this range.
	fontSize = getVarValueInteger( configs, configs,"ifs",14);
	minFontSize = getVarValueInteger( configs, configs, "minfs", 8);
	maxFontSize = getVarValueInteger( configs, configs, "maxfs", 20);
	
	// With no elements, parentElement becomes the only element, so setupView has a page to show.
	if( (elements == null || elements.size() == 0 ) )
		if( parentElement != null )
		{
			elements = new ArrayList<HashMap<String, Object>>();
			elements.add(parentElement);
		}
	
	setupView();
}

public void setupView()
{
	// With no elements, the view is cleared and the user sees "No page to load!".
	if( elements == null || elements.size() == 0 )
	{
		webView.removeAllViews();
		
		ArrayList<String> sparams = new ArrayList<String>();
		sparams.add("No page to load!");
		alert_(sparams);
	}
	else
	{
		HashMap<String,Object> element = elements.get(0);
		// Any element value that is literally the string "empty" counts as missing. "n" fills in a
		// missing title, and "li", when present, overwrites "i".
		if( getVarValueString(element, element, "title", "empty").equals("empty") && (!getVarValueString(element, element, "n", "empty").equals("empty")) )
		{
			element.put("title", getString(element, "n") );
		}
		
		if( (!getVarValueString(element, element, "li", "empty").equals("empty")) )
			element.put("i", getString(element, "li") );
	
		// With "retitle" set to "yes", the element's title replaces both the configs title and the
		// navigation bar title.
		if( getVarValueString(configs, configs,"retitle","no").equals("yes") && (!getVarValueString(element, element,"title","empty").equals("empty") ) )
		{
				String title = getString(element, "title");
				configs.put("title", title);
				setNavigationBarTitle( title );
		}
	
		if( getVarValueString(configs, configs,"show","url").equals("url") )
		{
		    if( !getVarValueString(element, element,"url","empty").equals("empty"))
			{
				String url = getVarValueString(element, element,"url","").replace(" ", "%20");
			    
				if( url.startsWith("rtsp://") )
				{
					pv_( new ArrayList<String>( Arrays.asList(url) ));
					webView.removeAllViews();
				}
				
				else if( url.startsWith("http://") || url.startsWith("https://") )
                    if( url.endsWith(".pdf") ) // use Google doc viewer
						webView.loadUrl("https://docs.google.com/viewer?url="+url);
					else
						webView.loadUrl(url);
				else
				    webView.loadUrl("file:///android_asset/localwebview/"+url);
			}
			else
			{
				webView.removeAllViews();
				ArrayList<String> sparams = new ArrayList<String>();
				sparams.add("No page to load!");
				alert_(sparams);
			}
		}
		else if( getVarValueString(configs, configs,"show","url").equals("htmlc") )
			webView.loadDataWithBaseURL("file:///android_asset/localwebview/",getVarValueString(element, element,"htmlc",""), "text/html", "UTF-8", null);
		else
	    {
	    	String content;
	    	
	    	if( !getVarValueString(element, element,"content","empty").equals("empty") )
	    		content = getString(element, "content");
	    	else
	    		content = "";
	    	
	    	boolean removeFontSize = false;
	    	// Renaming happens only when buttons is non-null and at least one button's "a" is "fp"
	    	// or "fm".
	    	if( buttons != null )
	    	{
		    	for( int i = 0 ; i < buttons.size() ; i++ )
	    		{
	    			HashMap<String, Object> btn = buttons.get(i);

	    			if( getVarValueString(btn, btn,"a","empty").equals("fp") || getVarValueString(btn, btn,"a","empty").equals("fm") )
	    				removeFontSize = true;
	    		}
	    		
	    		if( removeFontSize ) // we have buttons to control font size so remove font size from CSS
	    			content = content.replaceAll("font-size","old-font-size");
	    	}
			
	    	// The title falls back from the element's title to the configs title, and then to "".
	    	String atitle = getVarValueString(element, element,"title","empty");
			if( atitle.equals("empty") )
				atitle = getVarValueString(configs, configs,"title","");

			String ftitle;
			if( getVarValueString(configs, configs,"showt","yes").equals("yes"))
				ftitle = "<h1 class='appc-title'>"+atitle+"</h1>";
			else
				ftitle = "";
			
			String image = null;

	     	if( !getVarValueString(element, element,"i","empty").equals("empty") )
	     		image = getString(element, "i");
	    	
	     	
			boolean useJquery = false;
			if( getVarValueString(configs, configs,"jquery","yes").equals("yes") )
				useJquery = true;
			
	
	    	
			String html;
			// On each load, the hidden #jshack div's border colour is set to the last six digits
			// of the current time in ms. For example, a time ending in 123456 gives #123456.
			String jshack = "<script>$('#jshack').css('border-color','#'+new Date().getTime().toString().substr(-6));</script>";

			String jquery;
			if( useJquery )
				jquery = "<script src='jquery-1.8.3.min.js'></script>";
			else
				jquery = "";
			
			String scripts = jshack+jquery;
						
    		// The viewport is fixed at a width of 320, user scaling comes from "us" (default
    		// "no"), and body font size starts at fontSize. The "css" config is appended after
    		// that rule, so it can override it.
    		html = "<html><head><title>"+atitle+"</title>"+scripts+"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = "+getVarValueString(configs, configs,"us","no")+", width = 320\"/><style type=\"text/css\">body {font-size: "+fontSize+"px;} ";
			html += getVarValueString(configs, configs,"css","");
			html += "</style></head><body><div id='jshack' style='display:none;'></div><div id='appc-header'></div><div id='appc-content'>"+ftitle;
			
			// The image block is added only when "showi" is "yes" and the element has an "i"
			// value.
			html += getVarValueString(configs, configs,"showi","no").equals("yes") && image != null ? "<div id='appc-image'><img src='"+image+"' /></div>" : "";
			
			html += content+"</div><div id='appc-footer'></div></body></html>";

			// The assets base lets relative sources such as jquery-1.8.3.min.js load from the
			// localwebview folder.
			webView.loadDataWithBaseURL("file:///android_asset/localwebview/", html, "text/html", "UTF-8", null);
	    }
	}
}

@Override
public void onPause(boolean modal){
	super.onPause(modal);
	
	try{
		// WebView.onPause is invoked by reflection after the superclass pause. Any failure is
		// ignored.
		Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
	        .invoke(this.webView, (Object[]) null);
	
	}
	catch(Exception e )
	{

	}
}

public void fp( ArrayList<String> args)
{
	// At or above the maximum, this only disables "fp" and leaves the size unchanged. With min 8,
	// max 20 and start 14, calls give 16, 18 and 20, and the fourth call disables "fp".
	if( fontSize >= maxFontSize )
	{
		addDisable("fp");
	}
	else
	{
		removeDisable("fm");
		fontSize+=2;
		
		// "content" pages get the new size set on the body. Other pages must define
		// increaseFontSize() themselves.
		if( getVarValueString(configs, configs,"show","url").equals("content") )
			webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '"+fontSize+"px';");
		else
			webView.loadUrl("javascript:increaseFontSize();");
	}
}

public void fm( ArrayList<String> args)
{
	// The mirror of fp: at or below the minimum, it only disables "fm". Otherwise it re-enables
	// "fp", lowers the size by 2 and applies it the same way, calling decreaseFontSize() outside
	// "content" mode.
	if( fontSize <= minFontSize )
	{
		addDisable("fm");
	}
	else
	{
		removeDisable("fp");
		fontSize-=2;
		
		if( getVarValueString(configs, configs,"show","url").equals("content")  )
			webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '"+fontSize+"px';");
		else
			webView.loadUrl("javascript:decreaseFontSize();");
	}
}

public void fa( ArrayList<String> arguments )
{
	// Cycles through sizes. With min 8 and max 20: 18 becomes 20 (22 > 20, so "fp" is disabled),
	// 20 becomes 22 and wraps to 8 ("fm" disabled, "fp" enabled), and 8 becomes 10, which equals
	// min + 2, so "fm" is enabled again.
	fontSize+=2;
	
	// wrap around to the smallest size once the largest is passed
	if( fontSize > maxFontSize )
	{
		fontSize = minFontSize;
		addDisable("fm");
		removeDisable("fp");
	}
	else if( (fontSize+2) > maxFontSize )
	{
		addDisable("fp");
		removeDisable("fm");
	}
	else if( fontSize == (minFontSize+2) )
	{
		removeDisable("fm");
	}
	
	// Outside "content" mode, the page is expected to define alternateFontSize().
	if( getVarValueString(configs, configs,"show","url").equals("content") )
		webView.loadUrl("javascript:document.getElementsByTagName('body')[0].style.fontSize = '"+fontSize+"px';");
	else
		webView.loadUrl("javascript:alternateFontSize();");
}

public void r( ArrayList<String> arguments ) {
	webView.reload();
}

public void b( ArrayList<String> arguments ) {
	// Does nothing when there is no back entry. f behaves the same way for forward entries.
	if( webView.canGoBack() )
		webView.goBack();
}

public void f( ArrayList<String> arguments ) {
	if( webView.canGoForward() )
		webView.goForward();
}

public void getinfo( ArrayList<String> arguments ){
	// Dispatches an "appc-info" DOM event carrying orientation, platform ("4" on tablets, "3"
	// otherwise), the WebView's width and height in pixels, and the locale.
	webView.loadUrl("javascript:"+
					"var evObj = document.createEvent('HTMLEvents'); "+
					"evObj.initEvent( 'appc-info', true, true ); "+
					"evObj.orientation='"+(GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait")+"'; "+
					"evObj.platform='"+(GlobalSettings.deviceIsTablet ? "4" : "3")+"'; "+
					"evObj.width='" + webView.getWidth() + "'; evObj.height='" + webView.getHeight() + "'; "+
					"evObj.locale='"+GlobalSettings.locale+"'; "+
					"document.dispatchEvent(evObj);" );
}

public void trigger_(ArrayList<String> arguments ){
	// Calls the page's global function named by the first argument, with no arguments. For
	// example, "refresh" runs refresh(). An empty list throws.
	webView.loadUrl("javascript:"+arguments.get(0)+"();");
}

public void getform_( ArrayList<String> arguments )
{
	HashMap<String,Object> data = UtilitiesClass.dataForForm( arguments.get(0) );
	
	String js = "javascript:" +
					"var evObj = document.createEvent('HTMLEvents'); "+
					"evObj.initEvent( 'appc-formdatareceived', true, true ); "+
					"evObj.orientation='"+(GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait")+"'; "+
					"evObj.platform='"+(GlobalSettings.deviceIsTablet ? "4" : "3")+"'; "+
					"evObj.width='" + webView.getWidth() + "'; evObj.height='" + webView.getHeight() + "'; "+
					"evObj.locale='"+GlobalSettings.locale+"';";
	
	for (Map.Entry<String, Object> entry : data.entrySet()) {
	    String key = entry.getKey();
	    Object value = entry.getValue();
	    
	    // A JavaScript string, with "%" escaped too, as the javascript: URL is percent-decoded.
	    js += "evObj."+key+"="+JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025")+";";
	}
					
	js += "document.dispatchEvent(evObj);";
	
	webView.loadUrl(js);
}

public void getdata_( ArrayList<String> arguments ){
	// Requests the resource named by the first argument, forcing a refresh, with the regular HUD,
	// and with this controller as the delegate.
	DataSource.DataRequest dr = new DataSource.DataRequest();
	dr.resource = arguments.get(0);
	dr.forceRefresh = true;
	dr.hud = DataSource.APSHudType.kAPSHudTypeRegular;
	dr.delegate = this;
	
	// The flag is set before GetData, so it is already in place even if the delegate is called
	// back before GetData returns.
	requestMade = true;
	
	(DataSource.getInstance()).GetData( dr );
}

@Override
public void dataLoaded(String data){
	// A response arriving while no getdata_ request is pending goes to the superclass. The pending
	// one is sent to the page as an "appc-datareceived" event whose data property holds the raw
	// string.
	if( !requestMade )
		super.dataLoaded(data);
	else{
		webView.loadUrl("javascript:"+
				"var evObj = document.createEvent('HTMLEvents'); "+
				"evObj.initEvent( 'appc-datareceived', true, true ); "+
				"evObj.data="+JSONObject.quote(data).replace("%", "\\u0025")+"; "+
				"evObj.orientation='"+(GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait")+"'; "+
				"evObj.platform='"+(GlobalSettings.deviceIsTablet ? "4" : "3")+"'; "+
				"evObj.width='" + webView.getWidth() + "'; evObj.height='" + webView.getHeight() + "';  "+ 
				"evObj.locale='"+GlobalSettings.locale+"'; "+
				"document.dispatchEvent(evObj);" );
		
		requestMade = false;
	}
}

@Override
public void onSwipe(int direction) {
    // 1 moves to the next page, 2 to the previous one
    switch (direction) {
        case 1 : ni();break;
        case 2 : pi(); break;
        default: break;
    }
}

public void ni()
{
	// Asks the parent for the element after the current page. A null result leaves everything
	// unchanged.
	HashMap<String,Object> newPage = this.parent.getElement(this.page + 1);
	
	if( newPage != null )
	{
		// The new page is pushed to the front because setupView always shows elements.get(0).
		this.elements.add(0,newPage);
		
		this.setBackgroundColor(Color.WHITE);
		
		Animation slideOut = AnimationUtils.loadAnimation( this.parentActivity, R.anim.slide_out_left);
		
		slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The content switches and the page counter advances when the slide starts, not
                // when it ends.
                setupView();
                page++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
		
		this.webView.startAnimation( slideOut);
	}
}

public void pi()
{
	// The mirror of ni: it fetches the previous element, slides right, and decrements page at the
	// animation start.
	HashMap<String,Object> newPage = this.parent.getElement(this.page - 1);

	if( newPage != null )
	{
		this.elements.add(0,newPage);
		this.setBackgroundColor(Color.WHITE);
		Animation slideOut = AnimationUtils.loadAnimation( this.parentActivity, R.anim.slide_out_right);

		slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setupView();
                page--;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

		this.webView.startAnimation( slideOut);
	}
}


@Override
public void share( ArrayList<String> args ) {
	share_( null ); // no adapter given, so show the share dialog
}

@Override
public void share_( ArrayList<String> args ) {
    
	// The URL is the WebView's current one, unless that is null, about:blank or a file: URL and
	// the element has a "url", in which case the element's URL is used. If the element has no
	// "url", GlobalSettings.appUrl is used whatever the WebView shows.
	HashMap<String,Object> data = elements.get(0);
	String stitle = null;
	String surl = webView.getUrl();

	if( (surl == null || surl.equals("about:blank") || surl.contains("file:/")) && data.get("url") != null )
		surl = getString(data, "url");
	else if( data.get("url") == null )
		surl = GlobalSettings.appUrl;
    
	if( getVarValueString(configs, configs, "show", "url").equals("url") )
	{
		// In "url" mode the longer of the page title and the element title wins. For example,
		// "Home" against "Home page" gives "Home page".
		stitle = webView.getTitle();
		
		final String data_title = getVarValueString(data, data, "title",null);
		if( data_title != null && (stitle == null || data_title.length() > stitle.length()) )
			stitle = data_title;
	}
	else
	{
		if( data.get("title") != null )
			stitle = getString(data, "title");
	}
	
	if( stitle == null )
		stitle = getVarValueString(configs, configs, "title","");
	
	String stext;
	
	// The text comes from "d", else from "content" with its HTML stripped, else it falls back to
	// the title.
	if( data.get("d") != null && data.get("d").toString().length() != 0 )
		stext = getString(data, "d");
	else if( data.get("content") != null && data.get("content").toString().length() != 0 )
		stext = Html.fromHtml( getString(data, "content") ).toString();
	else
		stext = "";
	
	if( stext.length() == 0 )
		stext = stitle;
	

	 HashMap<String,Object> shareItem = new HashMap<String,Object>();
	 shareItem.put("url", surl);
	 shareItem.put("title", stitle);
	 shareItem.put("text", stext);
	
	 if( data.get("i") != null )
		 shareItem.put("itemimage", data.get("i"));
	
	 shareItem.put("itemid", elements.get(0).get("itm"));
	 shareItem.put("itemType", "content" );
	
	DebugClass.Log("shareItem: " + shareItem.toString() );

	// With args, only the first adapter whose shareText equals args.get(0) receives the item, and
	// no match shares nothing. Without args, the share dialog opens, and any exception it throws
	// is ignored.
	if( args != null )
	{
		for( int i = 0 ; i < GlobalSettings.userManager.adapters.size() ; i++)
		{
			UserManagerAdapter adp = GlobalSettings.userManager.adapters.get(i);
	
			if( adp.shareText().equals(args.get(0)) )
			{
				adp.share(shareItem);
				break;
			}
		}
	}
	else{
		try{
			SocialShareDialog.getInstance(shareItem).show( GlobalSettings.fragmentManager, "socialsharedialog" );
		}
		catch( Exception e )
		{
			
		}
        
	}
}

public void lurl_( ArrayList<String> arguments )
{
	// Replaces the current element's URL and reloads. Outside "url" mode, setupView does not read
	// "url", so the page stays the same.
	elements.get(0).put("url", arguments.get(0));
	setupView();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	if( webView != null )
	{
		// Calls the page's global appDidRotate with a plain object, not a DOM event, carrying the
		// same fields as getinfo.
		webView.loadUrl("javascript: var evObj = {}; evObj.orientation='"+(GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait")+"'; "+
				"evObj.platform='"+(GlobalSettings.deviceIsTablet ? "4" : "3")+"'; "+
				"evObj.width='" + webView.getWidth() + "'; evObj.height='" + webView.getHeight() + "'; "+ 
				"evObj.locale='"+GlobalSettings.locale+"'; " +
				"appDidRotate(evObj);");
	}
}

/**
 * Opens or creates webviewCache.db in the app's private storage. It returns false when the
 * database opens, and true when opening throws or returns null.
 */
public static final boolean webViewIsProbablyCorrupt(Context context) {
	SQLiteDatabase webviewdata;

	try {
		webviewdata = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
		
		if( webviewdata != null )
		{
			webviewdata.close();
			return false;
		}
	}
	catch (Throwable ex) {
	}
	return true;
}



/**
 * Registered as "orientation". The JavascriptInterface annotation is what makes the method
 * callable from page scripts.
 */
public class Orientation {

	@android.webkit.JavascriptInterface
	public String getOrientation() {
		return (GlobalSettings.currentOrientationIsLandscape ? "landscape" : "portrait");
	}
}

public class WebViewContentHeight {
	@android.webkit.JavascriptInterface
	public void getContentHeight(final String value) {

		if (value != null)
			parentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					height = UtilitiesClass.androidYToiPhone(
							(int) Math.floor((Integer.parseInt(value)
									* (webView.getScale()))), scaleVertically);

					if (widgetParent != null)
						widgetParent.widgetSizeChanged(WebViewController.this);

				}
			});
	}

}
}
