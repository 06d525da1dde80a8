/*
 * Routes the launch of the player to the build that matches the device CPU and, when that build is
 * not installed, offers a store link to install it. onCreate calls showFileBrowser, which maps the
 * CPU name from PlayerFFMpeg either to the local FileBrowser or to another package's MainActivity,
 * then starts it. A return of 0 means the start succeeded and this launcher finishes. A return of
 * -1 means the start failed, and the activity stays open under the download dialog.
 */
package com.bradatro.playerarm7n;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bradatro.player.FileBrowser;
import com.bradatro.player.PlayerFFMpeg;

public class MainActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// The activity is kept open on failure because the download dialog shown by
		// showFileBrowser is built on it.
		int ret = showFileBrowser();
		if (ret == 0)
			finish();
	}

	// Starts the player package built for this CPU; offers a download if it is not installed
	private int showFileBrowser()
	{
		int ret = 0;
		Intent intent = new Intent();
		String libraryName = PlayerFFMpeg.getCPUName();
		// The "7n" build is this package itself, so it opens FileBrowser directly; each other name
		// targets the MainActivity of a separately installed package.
		if (libraryName == "7n")
		{
			intent.setClass(MainActivity.this, FileBrowser.class);
		}
		else if (libraryName == "7v3")
		{
			intent.setClassName("com.bradatro.playerarm7v3", "com.bradatro.playerarm7v3.MainActivity");
		}
		else if (libraryName == "7v")
		{
			intent.setClassName("com.bradatro.playerarm7v", "com.bradatro.playerarm7v.MainActivity");
		}
		else if (libraryName == "6v")
		{
			intent.setClassName("com.bradatro.playerarm6v", "com.bradatro.playerarm6v.MainActivity");
		}
		else if (libraryName == "6")
		{
			intent.setClassName("com.bradatro.playerarm6", "com.bradatro.playerarm6.MainActivity");
		}

		// Starting a package that is not installed throws ActivityNotFoundException, which leads
		// to the download offer instead of a crash.
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			ret = -1;
			String stringTitle = getString(R.string.app_name);
			String stringMessage = getString(R.string.download_plugin_message);
			String stringButtonYes = getString(R.string.download_plugin_ok);
			String stringButtonNo = getString(R.string.download_plugin_cancel);
			// Offers the download of the CPU build that getCPUName chose.
			if (libraryName == "7n")
				showDownloadDialog(MainActivity.this, stringTitle, stringMessage, stringButtonYes, stringButtonNo, "com.bradatro.playerarm7n");
			else if (libraryName == "7v3")
				showDownloadDialog(MainActivity.this, stringTitle, stringMessage, stringButtonYes, stringButtonNo, "com.bradatro.playerarm7v3");
			else if (libraryName == "7v")
				showDownloadDialog(MainActivity.this, stringTitle, stringMessage, stringButtonYes, stringButtonNo, "com.bradatro.playerarm7v");
			else if (libraryName == "6v")
				showDownloadDialog(MainActivity.this, stringTitle, stringMessage, stringButtonYes, stringButtonNo, "com.bradatro.playerarm6v");
			else if (libraryName == "6")
				showDownloadDialog(MainActivity.this, stringTitle, stringMessage, stringButtonYes, stringButtonNo, "com.bradatro.playerarm6");
		}

		return ret;
	}

	private AlertDialog showDownloadDialog(final Activity activity, String stringTitle, String stringMessage,
			String stringButtonLeft, String stringButtonRight, final String stringProgramName)
	{
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(activity);
		downloadDialog.setTitle(stringTitle);
		downloadDialog.setMessage(stringMessage);
		downloadDialog.setPositiveButton(stringButtonLeft, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Uri uri = Uri.parse("market://details?id=" + stringProgramName);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// With no store on the device the dialog simply closes.
				}
			}
		});
		// The negative button's handler is empty, so pressing it only dismisses the dialog.
		downloadDialog.setNegativeButton(stringButtonRight, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});
		// The caller ignores the returned dialog; showing it is the point of the call.
		return downloadDialog.show();
	}
}
