package com.minevel.GenericViews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.minevel.Codescanner.TelResultParser;
import com.minevel.Codescanner.URLTOResultParser;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.DebugClass;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Code scan screen (view type "cs"). It starts the barcode scanner for request code 0; MainActivity
 * hands the result back to processResult, which calls a phone number, opens a URI and shows any
 * other text.
 */
public class CodescanViewController extends GenericViewController {

	public CodescanViewController(MainActivity mainAct, Intent paramsIntent) {
		super(mainAct, paramsIntent);
	}

	@Override
	public View initializeChild() {
		return null;
	}

	@Override
	public void configureChild() {
		GlobalSettings.codeScanActivity = this;

		try {
			parentActivity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
		} catch (ActivityNotFoundException e) {
			DebugClass.Log("No barcode scanner installed");
		}
	}

	/**
	 * Acts on the scanner's result: its text is in the extra "SCAN_RESULT".
	 */
	public void processResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("SCAN_RESULT") == null)
			return;

		String text = data.getStringExtra("SCAN_RESULT");
		DebugClass.Log("Scanned: " + text);

		// The app's own "tel:" and "urlto:" readings come before ZXing's.
		ParsedResult result = TelResultParser.parse(text);
		if (result == null)
			result = URLTOResultParser.parse(text);
		if (result == null)
			result = ResultParser.parseResult(new Result(text, null, null, null));

		if (result instanceof TelParsedResult)
			call_(new ArrayList<String>(Arrays.asList(((TelParsedResult) result).getNumber())));
		else if (result instanceof URIParsedResult)
			url_(new ArrayList<String>(Arrays.asList(((URIParsedResult) result).getURI())));
		else
			alert_(new ArrayList<String>(Arrays.asList(result.getDisplayResult())));
	}
}
