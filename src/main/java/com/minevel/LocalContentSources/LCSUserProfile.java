package com.minevel.LocalContentSources;

import com.minevel.Main.GlobalSettings;
import com.minevel.UserManager.UserManagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's profile from GlobalSettings.userManager: when logged in, an element with the user's
 * data ("n" the name, "i" the picture), then one element per login provider that logs in or out
 * of it (tl_ with the provider's uid name).
 */
public class LCSUserProfile extends LocalContentSource {

	@Override
	public void retrieve() {
		elements = new ArrayList<HashMap<String, Object>>();
		if (GlobalSettings.userManager != null) {
			if (GlobalSettings.userManager.isLogged()) {
				HashMap<String, Object> user = newElement();
				user.putAll(GlobalSettings.userManager.userData);
				if (user.get("name") != null) user.put("n", user.get("name"));
				if (user.get("pic") != null) user.put("i", user.get("pic"));
				elements.add(user);
			}
			for (UserManagerAdapter adapter : GlobalSettings.userManager.adapters) {
				HashMap<String, Object> element = newElement();
				element.put("n", adapter.isLogged ? adapter.logoutText() : adapter.loginText());
				element.put("i", adapter.descriptiveImage());
				element.put("a", "tl_");
				element.put("pr", adapter.uidName());
				elements.add(element);
			}
		}
		finished();
	}
}
