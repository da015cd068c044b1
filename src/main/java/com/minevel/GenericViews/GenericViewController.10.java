package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSource;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.DebugClass;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.BGColorTransitionDrawable;
import com.minevel.Views.CustomMenu;
import com.minevel.Views.HudManager;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.aviary.android.feather.FeatherActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.robotmedia.billing.BillingController;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {
	public String avi;
	ArrayList<HashMap<String, Object>> buttons;
	public ArrayList<HashMap<String, Object>> elements;
	public Action genericAction;
	public HashMap<String, Object> configs = null;
	public WidgetViewController widgetParent = null;
	public CustomMenu mMenu = null;
	public boolean portraitAllowed = GlobalSettings.portraitAllowed;
	public boolean landscapeAllowed = GlobalSettings.landscapeAllowed;
	public MainActivity parentActivity;

	/**
	 * Changes tab badge text.
	 * If there is no badge text, sets it as {INCREMENT_VALUE}
	 * {INCREMENT_VALUE};{TAB_NUMBER}
	 */
	public void itc_i_(ArrayList<String> args) {
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(1)))
				.findViewById(R.id.badgeText));
		int value = 0;
		if (badge.getText() == null) {
			value = 0;
		} else {
			value = Integer.parseInt(badge.getText().toString());
		}
		value += Integer.parseInt(args.get(0));
		badge.setCustomText("" + value);
		GlobalSettings.tabBarView.tabBarElements.get(Integer.parseInt(args
				.get(1))).put("badgeText", "" + value);
		badge.setVisibility(View.VISIBLE);
		GlobalSettings.tabBarView.updateBadgeText();
	}

	/**
	 * Changes tab badge text.
	 * If the resulting badge text is smaller than 1, removes it.
	 * {DECREMENT_VALUE};{TAB_NUMBER}
	 */
	public void dtc_i_(ArrayList<String> args) {
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(1)))
				.findViewById(R.id.badgeText));
		int value = 0;
		if (badge.getText() == null) {
			value = 0;
		} else {
			value = Integer.parseInt(badge.getText().toString());
		}
		value -= Integer.parseInt(args.get(0));
		if (value <= 0) {
			badge.setCustomText(null);
			badge.setVisibility(View.GONE);
			GlobalSettings.tabBarView.tabBarElements.get(
					Integer.parseInt(args.get(1))).put("badgeText", null);
		} else {
			badge.setCustomText("" + value);
			badge.setVisibility(View.VISIBLE);
			GlobalSettings.tabBarView.tabBarElements.get(
					Integer.parseInt(args.get(1))).put("badgeText", "" + value);
		}
		GlobalSettings.tabBarView.updateBadgeText();
	}
	
	/**
	 * Removes tab badge text.
	 */
	public void ctci_(ArrayList<String> args) {
		if (GlobalSettings.tabBarView == null) {
			return;
		}
		TextViewCustomFont badge = ((TextViewCustomFont) GlobalSettings.tabBarView.tabBarlinearLayout
				.getChildAt(Integer.parseInt(args.get(0)))
				.findViewById(R.id.badgeText));
		badge.setCustomText(null);
		badge.setVisibility(View.GONE);
		GlobalSettings.tabBarView.tabBarElements.get(
				Integer.parseInt(args.get(1))).put("badgeText", null);
		GlobalSettings.tabBarView.updateBadgeText();
	}

	/**
	 * Saves a new value in the shared app storage.
	 * {VALUE};{KEY}
	 */
	public void ss_k_(ArrayList<String> args) {
		SecuredStorage.putSecuredBundle("datastore", args.get(1), args.get(0));
	}
	
	/**
	 * Removes a saved value from the shared app storage.
	 * {KEY}
	 */
	public void rs_(ArrayList<String> args) {
		SecuredStorage.removeSecuredBundleKey("datastore", args.get(0));
	}
	
	/**
	 * Modifies the allowed orientations list.
	 * {ORIENTATION}
	 */
	public void allowo_(ArrayList<String> args) {
		if (widgetParent == null) { // only views outside a widget change the orientation
			if (args.get(0).equals("p")) {
				portraitAllowed = true;
				landscapeAllowed = false;
				GlobalSettings.currentOrientationIsLandscape = false;
				UtilitiesClass.setOrientation(parentActivity, 2);
			} else if (args.get(0).equals("l")) {
				portraitAllowed = false;
				landscapeAllowed = true;
				GlobalSettings.currentOrientationIsLandscape = true;
				UtilitiesClass.setOrientation(parentActivity, 1);
			} else if (args.get(0).equals("pl")) {
				portraitAllowed = true;
				landscapeAllowed = true;
				UtilitiesClass.setOrientation(parentActivity, 0);
				if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth()) {
					GlobalSettings.currentOrientationIsLandscape = true;
				} else {
					GlobalSettings.currentOrientationIsLandscape = false;
				}
			}
		}
	}
	
	/**
	 * Tells the activity whether to show menu button or not.
	 * {yes|no}
	 */
	public void tlv_(ArrayList<String> args) {
		if (args.get(0).equals("yes")) {
			mMenu.setVisibility(true);
		} else {
			mMenu.setVisibility(false);
		}
	}
	
	/**
	 * Allows the app to go to sleep.
	 * {yes|no}
	 */
	public void allowsleep_(ArrayList<String> args) {
		if (args.get(0).equals("yes")) {
			parentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			parentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Stores the ads removal as purchased and jumps to alert_.
	 */
	public void dropads_(ArrayList<String> args) {
		SecuredStorage.putSecuredBundle("dropads", "purchased", "yes");
		alert_(args);
	}
	
	/**
	 * Tries to restore past transactions.
	 */
	public void restoreprod(ArrayList<String> args) {
		if (GlobalSettings.billingEnabled) {
			HudManager.getInstance().showHud();
			BillingController.restoreTransactions(parentActivity);
		} else {
			ArrayList<String> params = new ArrayList<String>();
			params.add("Cannot restore purchases on this device!");
			alert_(params);
		}
	}

	/**
	 * Initiates the aviary edit-then-send procedure.
	 * 
	 * {IMAGE};{RESOURCE}
	 */
	public void ei_send_(ArrayList<String> args) {
		GlobalSettings.aviaryEditSend = new NavigatorController(parentActivity);
		if (!GlobalSettings.aviaryEditSend.started) {
			GlobalSettings.aviaryEditSend.delegate = this;
			DataSource.DataRequest req = new DataSource.DataRequest();
			req.resource = args.get(1);
			GlobalSettings.aviaryEditSend.request = req;
		}
		// if the image is loaded from http
		if (args.get(0).startsWith("http")) {
			// send into aviary edit mode
			Intent newIntent = new Intent(parentActivity, FeatherActivity.class);
			newIntent.setData(Uri.parse(args.get(0)));
			newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
			newIntent.putExtra("output", Uri.parse(GlobalSettings.intFilesDir + "aviarytemp.tmp"));
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newIntent.putExtra("output-quality", 100);
			newIntent.putExtra("effect-enable-fast-preview", true);
			parentActivity.startActivityForResult(newIntent, 5);
		} else {
			new loadLocalImageForAviary().execute(args.get(0));
		}
	}
	
	ArrayList<HashMap<String, Object>> functions;
	private WebView functionsContainer;
	@SuppressLint("SetJavaScriptEnabled")
	public void addScripts() {
		// generating the scripts
		if (functions == null || functions.size() == 0) {
			return;
		}
		String js = "<script>\r function aps_url(url){var iframe = document.createElement(\"IFRAME\");iframe.setAttribute(\"src\", url);document.documentElement.appendChild(iframe);iframe.parentNode.removeChild(iframe);iframe = null;}\r";
		for (int i=0;i<functions.size();i++) {
			HashMap<String, Object> function = functions.get(i);
			js += "function " + function.get("name") + "(";
			js += function.get("args").toString().replace("::", ",");
			js += ") {" + function.get("content") +  "}\r";
		}
		js += "</script>";
		DebugClass.Log("Adding functions: " + js);
		if (functionsContainer != null) {
			functionsContainer = null;
		}
		functionsContainer = new WebView(parentActivity);
		functionsContainer.getSettings().setJavaScriptEnabled(true);
		functionsContainer.setWebViewClient(new WebViewClient() {
			@Override
	        public void onLoadResource (WebView view, String url) {
				if (url.startsWith("minevel-act")) {
					HashMap<String, Object> query = new HashMap<String, Object>();
					Uri myUri = Uri.parse(url);
					if (myUri.getHost() != null) {
						query.put("a", myUri.getHost().replace(".", "_"));
					}
					if (myUri.getQuery() != null) {
						String action = getVarValueString(query, query, "a", null);
						if (action != null) {
							if (!action.endsWith("_")) {
								action = action + "_";
							}
							query.put("a", action);
						}
						List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(url), "UTF-8");
						if (paramsList.size() == 1 && paramsList.get(0).getValue() == null) {
							query.put("pr", paramsList.get(0).getName());
						} else {
							for (int i=0;i<paramsList.size();i++) {
								NameValuePair param = paramsList.get(i);
								query.put(param.getName(), param.getValue());
							}
						}
					}
					// converting url into action
					ActionManager newAction = new ActionManager();
					Action act = newAction.actionFromDictionary(query);
					act.target = GenericViewController.this;
					if (myUri.getFragment() != null) {
						act.targetAvi = myUri.getFragment();
					}
					// performing action
					newAction.performAction(act);
				} else if (url.startsWith("tel:")) {
					call_(new ArrayList<String>(Arrays.asList(url.substring(4))));
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					e_t_b_(new ArrayList<String>(Arrays.asList(mt.getTo(), mt.getSubject(), mt.getBody())));
				}
				view.stopLoading();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		functionsContainer.loadData(js, "text/html", "UTF-8");
	}
	
	/**
	 * Calls a function from the list on parent page.
	 * {FUNCTION_NAME};{ARGUMENT_1};{ARGUMENT_2}... 
	 * For arguments replaces the [gid:FORMID] by an array of the items in form,
	 * replaces the [key:KEY] by the actual value.
	 */
	public void func_(ArrayList<String> args) {
		if (functionsContainer == null) {
			DebugClass.Log("No functions defined!");
			return;
		}
		if (args.size() == 0) {
			DebugClass.Log("Function name required!");
			return;
		}
		String function = new String();
		String functionName = args.remove(0);
		ArrayList<String> arguments = new ArrayList<String>();
		for (int i=0;i<args.size();i++) {
			String argument = args.get(i);
			if (argument.contains("[gid:")) {
				HashMap<String, Object> data = UtilitiesClass.dataForForm(argument.replace("[gid:", "").replace("]", ""));
				String new_argument = "{";
				for (Map.Entry<String, Object> entry: data.entrySet()) {
					new_argument += jsString(entry.getKey()) + ":" + jsString(entry.getValue()) + ",";
				}
				new_argument += "}";
				arguments.add(new_argument);
			} else if (argument.contains("[key:")) {
				HashMap<String, Object> ds = SecuredStorage.getSecuredBundle("datastore");
				if (ds == null) {
					ds = new HashMap<String, Object>();
				}
				String value = ds.get(argument.replace("[key:", "").replace("]", "")).toString();
				arguments.add(jsString(value));
			} else {
				arguments.add(jsString(argument));
			}
		}
		function += functionName + "(";
		function += UtilitiesClass.implode(arguments, ",");
		function += ")";
		DebugClass.Log("Calling function: " + function);
		functionsContainer.loadUrl("javascript:"+function+";");
	}

	/**
	 * Returns the value as a single-quoted JavaScript string literal.
	 */
	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '%' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Stores An image in the device gallery
	 * {IMAGE_URL/RESOURCE}
	 * 
	 */
	public void si_(ArrayList<String> args) {
		new Thread() {
			public void run() {
				File internalFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + System.currentTimeMillis() + ".png");
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					internalFile.mkdirs();
					internalFile.delete();
					internalFile.createNewFile();
					fos = new FileOutputStream(internalFile);
					bos = new BufferedOutputStream(fos);
					try {
						Bitmap pic = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(args.get(0))).get();
						pic.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(internalFile);
						mediaScanIntent.setData(contentUri);
						parentActivity.sendBroadcast(mediaScanIntent);
						parentActivity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException fnfe) {
					DebugClass.Log("FNF EX: " + fnfe.toString());
				} catch (IOException ioe) {
					DebugClass.Log("IO EX: " + ioe.toString());
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ioe) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ioe) {
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Changes the background color of the view without transition.
	 */
	public void sbc_(ArrayList<String> args) {
		args.add("0");
		sbc_d_(args);
	}
	
	/**
	 * Changes the background color of the view with a transition.
	 * {COLOR};{TIME_IN_MS}
	 */
	public void sbc_d_(ArrayList<String> args) {
		ColorDrawable[] color = {new ColorDrawable(UtilitiesClass.getColorFromString(configs.get("bc").toString())), new ColorDrawable(UtilitiesClass.getColorFromString(args.get(0)))};
		BGColorTransitionDrawable trans = new BGColorTransitionDrawable(color, Integer.parseInt(args.get(1)));
		this.setBackgroundDrawable(trans);
        trans.changeColor();
        configs.put("bc", args.get(0));
        configs.remove("bi");
        configs.remove("lbi");
        configs.remove("bv");
	}
	
	public int selectedItem = -1;
	/**
	 * Selects the element at the given index and performs its action.
	 * {ELEMENT_IDX}
	 */
	public void select_(ArrayList<String> args) {
		int elmIdx = Integer.parseInt(args.get(0));
		if (elements != null && elmIdx >= 0 && elmIdx < elements.size()) {
			selectedItem = elmIdx;
			ActionManager actionManager = new ActionManager();
			actionManager.performAction(actionManager.actionFromDictionary(elements.get(elmIdx)), this, genericAction);
		} else {
			DebugClass.Log("Out of bounds!");
		}
	}
	
	/**
	 * Presents a modal with designed form for user to create
	 * a new article
	 * 
	 * {PARAMETER}
	 */
	public void ai_(ArrayList<String> args) {
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				HashMap<String, Object> pConfigs = new HashMap<String, Object>();
				pConfigs.put("title", localizedString("Post"));
				pConfigs.put("al", "l");
				pConfigs.put("gid", "ai_addarticle");
				ArrayList<HashMap<String, Object>> pElements = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "title");
				temp.put("type", "tf");
				temp.put("plh", "title");
				temp.put("res", "yes");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				pElements.add(temp);
				temp = new HashMap<String, Object>();
				temp.put("key", "image");
				temp.put("type", "i");
				temp.put("title", localizedString("Attach image"));
				temp.put("res", "yes");
				pElements.add(temp);
				ArrayList<HashMap<String, Object>> pButtons = new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				pButtons.add(btn);
				btn = new HashMap<String, Object>();
				btn.put("a", "addarticle");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				pButtons.add(btn);
				FormViewController ai = new FormViewController(parentActivity);
				ai.configs = pConfigs;
				ai.elements = pElements;
				ai.buttons = pButtons;
				ai.initialize();
				parentActivity.modal(ai, avi);
			}
		});
	}
}
