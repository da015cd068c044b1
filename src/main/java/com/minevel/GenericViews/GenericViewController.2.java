package com.minevel.GenericViews;

import android.widget.RelativeLayout;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataSources.DataSourceDelegate;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public abstract class GenericViewController extends RelativeLayout implements DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

    public HashMap<String, Object> configs = null;
    public ArrayList<HashMap<String, Object>> elements;
    ArrayList<HashMap<String, Object>> menuElements;
    ArrayList<HashMap<String, Object>> buttons;

    /**
     * Returns true when the element must be dropped. The checks run in a fixed order and the first
     * decisive one wins. nprod takes precedence over prod, and nfavcat over favcat. A favcat
     * element with a stored favorite returns false at once, so its itm and sk checks never run.
     * The same holds when favel finds a match.
     */
    private boolean shouldRemoveElement( HashMap<String, Object> element, HashMap<String,Object> dataStore ) {
        if(element.containsKey("nprod")) {
            String nprod_temp = getString(element,"nprod");
            String[] prods;
            if(nprod_temp.contains("::")) {
                // A limit of -1 keeps trailing empty entries. For example, "a::b::" gives
                // ["a","b",""]. Empty names are skipped below.
                prods = nprod_temp.split("::", -1);
            } else {
                prods = new String[1];
                prods[0] = nprod_temp;
            }
            for(int i = 0; i < prods.length; i++) {
                String prod = prods[i];
                if(prod.length() > 0) {
                    // Any one listed product already stored is enough to drop the element.
                    if(SecuredStorage.getSecuredBundle(prod) != null) {
                        // Product present, don't add as new product
                        return true;
                    }
                }
            }
        } else if(element.containsKey("prod")) {
            String prod_temp = getString(element,"prod");
            String[] prods;
            if(prod_temp.contains("::")) {
                prods = prod_temp.split("::", -1);
            } else {
                prods = new String[1];
                prods[0] = prod_temp;
            }
            for(int i = 0; i < prods.length; i++) {
                String prod = prods[i];
                if (prod.length() > 0) {
                    // Every listed product must be stored. One absent product drops the element.
                    if (SecuredStorage.getSecuredBundle(prod) == null) {
                        // Product not present, don't add as existing product
                        return true;
                    }
                }
            }

        }
        if(element.containsKey("nfavcat")) {
            String cat_temp = getString(element,"nfavcat");
            String[] cats;
            if(cat_temp.contains("::")) {
                cats = cat_temp.split("::", -1);
            } else {
                cats = new String[1];
                cats[0] = cat_temp;
            }
            for(int c = 0; c < cats.length; c++) {
                String df = "appc_favs" + cats[c];
                ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    // Favorite present, don't add as new favorite category
                    return true;
                }
            }
        } else if(element.containsKey("favcat")) {
            String cat_temp = getString(element,"favcat");
            String[] cats;
            if(cat_temp.contains("::")) {
                cats = cat_temp.split("::",-1);
            } else {
                cats = new String[1];
                cats[0] = cat_temp;
            }
            for(int c = 0; c < cats.length; c++) {
                String df = "appc_favs"+cats[c];
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    // Favorite present, add as existing favorite category
                    return false;
                }
            }
            // Favorite is absent, not added as existing cat.
            return true;
        }
        // nfavel and favel only apply when the element carries an itm to compare.
        if(element.containsKey("itm")) {
            if(element.containsKey("nfavel")) {
                String df = "appc_favs"+getString(element, "nfavel");
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    for(int f = 0; f < favs.size(); f++) {
                        HashMap<String,Object> fv = favs.get(f);
                        if(fv.containsKey("itm")) {
                            // The comparison uses equals, so an itm stored with a different type
                            // than the element's does not match.
                            if(fv.get("itm").equals(element.get("itm"))) {
                                // Favorite present, not a new one
                                return true;
                            }
                        }
                    }
                }
            }
            else if(element.containsKey("favel")) {
                String df = "appc_favs"+getString(element, "favel");
                ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                if(favs.size() > 0) {
                    for(int f = 0; f < favs.size(); f++) {
                        HashMap<String,Object> fv = favs.get(f);
                        if(fv.containsKey("itm")) {
                            if(fv.get("itm").equals(element.get("itm"))) {
                                // Favorite present, keep the element
                                return false;
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            }
        }
        if(element.containsKey("sk")) {
            String skey = getString(element, "sk");
            // sk requires every listed key in the data store. nsk drops the element if any listed
            // key is present.
            boolean found = true;
            String[] skeys;
            if(skey.contains("::")) {
                skeys = skey.split("::", -1);
            } else {
                skeys = new String[1];
                skeys[0] = skey;
            }
            for(int k = 0; k < skeys.length; k++) {
                String sk = skeys[k];
                if (!dataStore.containsKey(sk)) {
                    found = false;
                    break;
                }
            }
            if(!found)
                return true;
        } else if(element.containsKey("nsk")) {
            String skey = getString(element, "nsk");
            boolean found = false;
            String [] skeys;
            if(skey.contains("::")) {
                skeys = skey.split("::",-1);
            } else {
                skeys = new String[1];
                skeys[0] = skey;
            }
            for(int k = 0; k < skeys.length; k++) {
                String sk = skeys[k];
                if (dataStore.containsKey(sk)) {
                    found = true;
                    break;
                }
            }
            if(found)
                return true;
        }
        return false;

    }

    @SuppressWarnings("unchecked")
	private void processTagsArray(ArrayList<HashMap<String, Object>> uelements) {
        if(uelements != null)
        {
            // A missing data store counts as empty. Every sk element is then dropped, and every
            // nsk element is kept.
            HashMap<String,Object> dataStore = (HashMap<String,Object>)SecuredStorage.getSecuredBundle("datastore");
            if(dataStore == null)
                dataStore = new HashMap<String,Object>();

            // Removal waits until after the loop. Removing inside the indexed loop would skip the
            // next element. It would also shift the positions that buttons.indexOf relies on for
            // toggling.
            ArrayList<HashMap<String,Object>> toRemove = new ArrayList<HashMap<String,Object>>();
            for(int i = 0; i < uelements.size(); i++) {
                HashMap<String,Object> element = uelements.get(i);

                if ( shouldRemoveElement(element,dataStore) ) {
                    toRemove.add(element);
                }

                //If the button's item is already a favorite, toggle the button
                if(buttons != null && buttons.contains(element)) {
                    if(element.containsKey("afavcat")) {
                        String df = "appc_favs"+getString(element, "afavcat");
                        ArrayList<HashMap<String,Object>> favs = (ArrayList<HashMap<String,Object>>) ACoreServices.getFromSharedPreferences(df, new ArrayList<HashMap<String,Object>>());
                        if(favs.size()>0) {
                            for(int f=0; f< favs.size(); f++)
                            {
                                HashMap<String,Object> fv = favs.get(f);
                                if(fv.get("itm")!=null && element.get("afavitm")!=null && getString(fv,"itm").equals(getString(element,"afavitm")))
                                    //check if favorite key is set
                                    if((fv.get("appc_favs_key")!=null && element.get("afavkey")!=null && getString(fv,"appc_favs_key").equals(getString(element,"afavkey"))) || fv.get("appc_favs_key")==null)
                                        toggleb_(new ArrayList<String>(Arrays.asList(""+buttons.indexOf(element))));
                            }
                        }

                    } else if(element.containsKey("aformgid") && element.containsKey("aformkey")) {
                        //If predefined form is set, set selected button
                        HashMap<String,Object> gidData = UtilitiesClass.dataForForm(getString(element, "aformgid"));
                        String df = getVarValueString(gidData, gidData, "aformkey", "");
                        if(df.length() > 0)
                            toggleb_(new ArrayList<String>(Arrays.asList(""+buttons.indexOf(element))));
                    }
                }
                if(GlobalSettings.deviceIsTablet) {
                    // Iterate over a copy because putting into the map while iterating its key set
                    // would throw ConcurrentModificationException.
                    HashMap<String,Object> elementTemp = new HashMap<String, Object>(element);
                    Iterator<String> eIT = elementTemp.keySet().iterator();
                    while(eIT.hasNext()) {
                        String key = eIT.next();
                        if(key.contains("pad")) {
                            // Any key containing "pad" has its first three characters cut. For
                            // example, "padw" overwrites "w". This runs after the removal checks,
                            // so those checks see the unstripped keys.
                            element.put(key.substring(3, key.length()), elementTemp.get(key));
                        }
                    }
                }

            }
            for(int i = 0; i < toRemove.size(); i++) {
            	uelements.remove(toRemove.get(i));
            }
        }
    }

    private void processTags()
    //resolve tags
    {
        if(GlobalSettings.deviceIsTablet && configs != null) {
            HashMap<String,Object> cfgTemp = new HashMap<String, Object>(configs);
            Iterator<String> cfgIT = cfgTemp.keySet().iterator();
            while(cfgIT.hasNext()) {
                String key = cfgIT.next();
                // padvt is left in place and never copied to "vt".
                if(key.contains("pad") && !key.equals("padvt")) {
                    configs.put(key.substring(3, key.length()), cfgTemp.get(key));
                }

            }
        }
        // Configs are adjusted before the arrays. Buttons are processed first, while the buttons
        // list is still whole. That keeps the membership and index lookups in later lists matched
        // against every button.
        processTagsArray(buttons);
        processTagsArray(elements);
        processTagsArray(menuElements);
    }

}
