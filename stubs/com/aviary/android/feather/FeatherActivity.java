// Stand-in for the Aviary photo editor's com.aviary.android.feather.FeatherActivity: it returns
// the picture it was given, unedited, to the "output" Uri with RESULT_OK (RESULT_CANCELED when
// the picture can't be read or written).
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * The photo editor screen.
 */
public class FeatherActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Uri source = getIntent().getData();
		final Uri output = getIntent().getParcelableExtra("output");
		// A picture on the web is read off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				final boolean copied = copy(source, output);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						setResult(copied ? RESULT_OK : RESULT_CANCELED, copied ? new Intent().setData(output) : null);
						finish();
					}
				});
			}
		}).start();
	}

	/** Copies the picture at source to the file of output; true when done. */
	private boolean copy(Uri source, Uri output)
	{
		if (new File(source.getPath()).equals(new File(output.getPath())))
		{
			return true;
		}
		try
		{
			String scheme = source.getScheme();
			InputStream in = scheme == null || scheme.equals("file") ? new FileInputStream(source.getPath())
					: scheme.startsWith("http") ? new URL(source.toString()).openStream() : getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(output.getPath());
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
