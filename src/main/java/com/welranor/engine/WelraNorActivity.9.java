package com.welranor.engine;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class WelraNorActivity extends Activity {

	private InstallAndGoToLoginTask installAndGoToLoginTask = null;

	private ActiveScreen currentActivity;
	private ActiveScreen nextActivity;

	public enum ActiveScreen {
		UNUSED, STARTUP, LOGIN, SELECT, PRESENT, QUITTING
	}

	private boolean clickThrough;
	private String localWelraNorDescription;
	private int localWelraNorLocaleCode;
	private String localWelraNorLocale;
	private int localWelraNorLocaleIndex;
	private String localWelraNorModel;

	private File localWelraNorDirectory;
	private float gCurrentScaleFactor;

	private boolean freshInstallation = false; // Set when no version2a.ini is readable in the local directory


	private class InstallAndGoToLoginTask extends AsyncTask<Void, Integer, Void> {
				
		@Override
		protected Void doInBackground(Void... arg0) {
			final long deadline;
			
			boolean isDataStale;
			File downloadsDirectory;
			String[] downloadFiles;
			int local_language;
			int serverTarget;
			int languageSaved;

			WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.doInBackground local_language="
					+ localWelraNorLocaleIndex);
			
			DecimalFormat df = new DecimalFormat("###,###.##");

			try {

			deadline = System.currentTimeMillis() + 5000L;

			// Choose which language to use for initial installation based on device locale
			local_language = (localWelraNorLocaleIndex == 10)?(5):(localWelraNorLocaleIndex);

			// Compute local installation directory first so we can check for existing files
			findLocalWelraNorDirectory(-2);
			if (!(new File(localWelraNorDirectory, "version2a.ini").canRead()))
			{
				freshInstallation = true;
			}

			// Extract the payload if the installed data is stale
			isDataStale = WelraNorLibrary.QWelraNorIsDataStale(""
					,(localWelraNorDirectory.toString() != null)?(localWelraNorDirectory.toString()):("")
					,localWelraNorLocaleCode, local_language
					);
			if (isDataStale)
			{
				// Save existing values before extracting
				serverTarget = WelraNorLibrary.QWelraNorGetServerSaved();
				languageSaved = WelraNorLibrary.QWelraNorGetLanguageSaved();

				// Bring up dialog if this may take a while
				publishProgress(0);
				extractPayload();

				// Restore the saved values
				WelraNorLibrary.QWelraNorSetServerSaved(serverTarget);
				WelraNorLibrary.QWelraNorSetLanguageSaved(languageSaved);

				// Reread values in case ini file was automatically created
				WelraNorLibrary.QReReadRecordsIni();
			}


			// Initialize the engine before continuing
			WelraNorLibrary.QWelraNorDoInitialize(1024,768);

			// Install any WelraNor zip files that exist in the downloads folder
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				downloadsDirectory = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				downloadFiles = downloadsDirectory.list();
				if (downloadFiles != null) {
					for (String fileName : downloadFiles) {
						if (fileName.matches("(?i:dyned.*\\.zip)")) {
							publishProgress(0);

							File zipFile = new File(downloadsDirectory,
									fileName);
							WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT INSTALL " + zipFile.toString());
							try {
								FileInputStream downloadStream = new FileInputStream(
										zipFile);
								unzipInputStream(downloadStream);
								downloadStream.close();
								zipFile.delete();
								WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT DELETED");
							} catch (IOException f) {
								WelraNorLibrary.QWelraNorWriteLog(0, "FAST CONTENT FAILED " + f.toString() + " on " + zipFile.toString());
							}
						}
					}
				}
			}
			else
			{
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.doInBackground: NOT Environment.MEDIA_MOUNTED.equals(state)");
			}

			// Copy files from internal storage into the local directory where missing
			findLocalWelraNorDirectory(-2);
			File filesDirectory = getFilesDir();
			if (filesDirectory != localWelraNorDirectory)
			{
				CopyFolder(filesDirectory,localWelraNorDirectory);
			}

			// Log model, version and display size details
			DisplayMetrics currentDisplay = getResources().getDisplayMetrics();
			
			float gGlobalScaleFactor = Math.min(currentDisplay.widthPixels / 1256.0f, currentDisplay.heightPixels / 896.0f);
			
			String dynedbucket;
			
			if (currentDisplay.widthPixels < 470 || currentDisplay.heightPixels < 320) {
				dynedbucket = "small";
			} else if (currentDisplay.widthPixels < 640 || currentDisplay.heightPixels < 480) {
				dynedbucket = "normal";
			} else if (currentDisplay.widthPixels < 960 || currentDisplay.heightPixels < 720) {
				dynedbucket = "large";
			} else {
				dynedbucket = "xlarge";
			}
			
			String densityBucket = currentDisplay.densityDpi + "dpi";
			if (currentDisplay.densityDpi == 320) {
				densityBucket = "xhdpi";
			} else if (currentDisplay.densityDpi == 240) {
				densityBucket = "hdpi";
			} else if (currentDisplay.densityDpi == 160) {
				densityBucket = "mdpi";
			} else if (currentDisplay.densityDpi == 120) {
				densityBucket = "ldpi";
			} else if (currentDisplay.densityDpi == 213) {
				densityBucket = "tvdpi";
			} else if (currentDisplay.densityDpi == 480) {
				densityBucket = "xxhdpi";
			}

			WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android OS " + Build.MANUFACTURER + ' '
					+ Build.MODEL + ' ' + Build.VERSION.RELEASE + ' '
					+ Build.DISPLAY + ' ' + System.getProperty("os.arch") + ' '
					+ System.getProperty("os.version") + ' '
					+ getResources().getConfiguration().locale.getCountry()
					+ ' ' + getResources().getConfiguration().locale.getLanguage() + ' ' + localWelraNorLocale + ' ' + localWelraNorLocaleIndex);
			WelraNorLibrary.QWelraNorWriteLog(0, "@@@@@ Android DISPLAY " + currentDisplay.widthPixels
					+ " by " + currentDisplay.heightPixels + " at "
					+ currentDisplay.densityDpi + "dpi "
					+ df.format(currentDisplay.widthPixels / currentDisplay.xdpi)
					+ "\" by "
					+ df.format(currentDisplay.heightPixels / currentDisplay.ydpi)
					+ "\" " + currentDisplay.density
					+ " " + currentDisplay.scaledDensity
					+ " "+ df.format(gGlobalScaleFactor * 8.0f) + "/8 "
					+ dynedbucket + "-" + densityBucket + " from "
					+ getResources().getText(R.string.deviceResolution));

			localWelraNorModel = Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + localWelraNorDescription + '|'
					+ Build.VERSION.RELEASE + '|' + currentDisplay.widthPixels + 'x'
					+ currentDisplay.heightPixels + ' ' + currentDisplay.densityDpi
					+ "dpi " + df.format(currentDisplay.widthPixels / currentDisplay.xdpi) + "in " + dynedbucket + "-" + densityBucket;
			WelraNorLibrary.QWelraNorSetDeviceModel(Build.MANUFACTURER + ' ' + Build.MODEL);
			String[] parts = Build.VERSION.RELEASE.split("\\.");
			WelraNorLibrary.QWelraNorSetAndroidVersion(
					(parts.length >= 1)?(Integer.parseInt(parts[0])):(0),
					(parts.length >= 2)?(Integer.parseInt(parts[1])):(0),
					(parts.length >= 3)?(Integer.parseInt(parts[2])):(0));

			publishProgress(100);

			// Keep this screen up for at least five seconds unless click-through is set
			long currentTimeMillis = System.currentTimeMillis();
			if (!clickThrough && currentTimeMillis < deadline) {
					Thread.sleep(deadline - currentTimeMillis);
			}
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 0) {
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onProgressUpdate first");
				showDialog(0);
			} else if (values[0] == 100) {
				WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onProgressUpdate last");
				removeDialog(0);
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			WelraNorLibrary.QWelraNorWriteLog(4, "InstallAndGoToLoginTask.onPostExecute");
			removeDialog(0);
			if (currentActivity == ActiveScreen.STARTUP)
			{
				nextActivity = ActiveScreen.LOGIN;
		
				configureScreenState();
			}
			installAndGoToLoginTask = null;
		}

		// Recursively copy files that do not yet exist in the target; existing files are left alone.
		private void CopyFolder(File strSource, File strTarget)
		{
			String[] toThings;

			if (strSource.isDirectory())
			{
				// Make sure that parent directory actually exists
				if (!strTarget.exists())  
				{
					// It does not exist, so create it now
					strTarget.mkdir();
				}

				toThings = strSource.list();
				for (String toThing : toThings) {
					CopyFolder(new File(strSource, toThing),new File(strTarget, toThing));
				}
			}
			else // File
			{
				if (!strTarget.exists()) {
					WelraNorLibrary.CopyFile(strSource,strTarget);
				}
			}
		}

	} // end class InstallAndGoToLoginTask

	public class CourseGalleryAdapter extends BaseAdapter {
		private final Context mContext;
		private int mCurrentSelection;
		private final Integer[] mImageMap = {0,
									10, 11, 12, 13, 14, 21, 27, 28, 30, 31, 34, 
									35, 38, 39, 49, 50, 52, 53, 54, 55, 56, 57, 
									58, 59, 60, 61, 62, 63, 64, 72, 73, 80, 81,
									82, 83, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 
									121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132,
									133, 134, 135, 136, 137, 138};

		private final Integer[] mImageIds = {
				R.drawable.icon_000, // 000
				R.drawable.icon_010, R.drawable.icon_011,
				R.drawable.icon_012, R.drawable.icon_013, R.drawable.icon_014,
				R.drawable.icon_021, R.drawable.icon_027, R.drawable.icon_028,
				R.drawable.icon_030, R.drawable.icon_031, R.drawable.icon_034,
				R.drawable.icon_035, R.drawable.icon_038, R.drawable.icon_039,
				R.drawable.icon_049, R.drawable.icon_050, R.drawable.icon_052,
				R.drawable.icon_053, R.drawable.icon_054, R.drawable.icon_055,
				R.drawable.icon_056, R.drawable.icon_057, R.drawable.icon_058,
				R.drawable.icon_059, R.drawable.icon_060, R.drawable.icon_061,
				R.drawable.icon_062, R.drawable.icon_063, R.drawable.icon_064,
				R.drawable.icon_072, R.drawable.icon_073, R.drawable.icon_080,
				R.drawable.icon_081, R.drawable.icon_082, R.drawable.icon_083,
				R.drawable.icon_111, R.drawable.icon_112, R.drawable.icon_113,
				R.drawable.icon_114, R.drawable.icon_115, R.drawable.icon_116,
				R.drawable.icon_117, R.drawable.icon_118, R.drawable.icon_119,
				R.drawable.icon_120, R.drawable.icon_121, R.drawable.icon_122,
				R.drawable.icon_123, R.drawable.icon_124, R.drawable.icon_125,
				R.drawable.icon_126, R.drawable.icon_127, R.drawable.icon_128,
				R.drawable.icon_129, R.drawable.icon_130, R.drawable.icon_131,
				R.drawable.icon_132, R.drawable.icon_133, R.drawable.icon_134,
				R.drawable.icon_135, R.drawable.icon_136, R.drawable.icon_137,
				R.drawable.icon_138
		};

		// Constructor
		public CourseGalleryAdapter(Context c, int defaultSelection) {
			mContext = c;
			// give default position for initial view
			mCurrentSelection = defaultSelection;
		}

		@Override
		public int getCount() {
			return WelraNorLibrary.QWelraNorGetProductCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (null == itemView) {
				LayoutInflater inflator = LayoutInflater.from(mContext);
				itemView = inflator.inflate(R.layout.coursegalleryitem, parent, false);
			}
			int currentCourse = WelraNorLibrary.QWelraNorGetProductNumber(position);
			int assetIndex = getAssetFromPosition(position);
			int decorator = WelraNorLibrary.QWelraNorGetProductDecorator(position);
			
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.getView " + position + " product " + currentCourse + " asset " + assetIndex);

			ImageView iv = (ImageView) itemView.findViewById(R.id.courseGalleryBox);
			if (position == mCurrentSelection)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);

			iv = (ImageView) itemView.findViewById(R.id.courseGalleryImage);
			iv.setImageResource(mImageIds[assetIndex]);

			TextView tv = (TextView) itemView.findViewById(R.id.courseGalleryTitle);
			tv.setText(WelraNorLibrary.QWelraNorGetProductName(position));
			
			if ((decorator==0) || (decorator==2)) // Fully opaque course
			{
				iv.setAlpha(255);
				if (position == mCurrentSelection)
					tv.setTextColor(0xFFFFFF00);
				else
					tv.setTextColor(0xFFFFFFFF);
			}
			else // Dimmed course
			{
				iv.setAlpha(128);
				if (position == mCurrentSelection)
					tv.setTextColor(0x80FFFF00);
				else
					tv.setTextColor(0x80FFFFFF);
			}
			
			iv = (ImageView) itemView.findViewById(R.id.courseGalleryMark);
			switch (decorator) {
				case 1:
				case 6:
					if (canPeerDownload(position))
					{
						iv.setImageResource(R.drawable.selectcopy);
					}
					else // Download first
					{
						iv.setImageResource(R.drawable.selectdownload);
					}
					break;
				case 2:
					iv.setImageResource(R.drawable.selectupdate);
					break;
				case 3:
					iv.setImageResource(R.drawable.selectdelete);
					break;
				case 4:
					iv.setImageResource(R.drawable.selectlock);
					break;
					
				default:
					iv.setVisibility(View.INVISIBLE);
					break;
			}

			scaleViewTree(itemView, gCurrentScaleFactor);
			return itemView;
		}

		// allow activity to change mCurrentSelection
		public void setCurrentSelection(int position) {
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection " + position);
			mCurrentSelection = position;
			WelraNorLibrary.QWelraNorSetProductSaved(position);
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection-2 " + position);
			notifyDataSetChanged();
			WelraNorLibrary.QWelraNorWriteLog(5,"CourseGalleryAdapter.setCurrentSelection-3 " + position);
		}

		// return activity's currentCourse
		public int getCurrentCourse() {
			return mImageMap[getAssetFromPosition(mCurrentSelection)];
		}
		
		public boolean getIsActive() {
			WelraNorLibrary.QWelraNorWriteLog(5,"getIsActive-1 ");
			int retval = WelraNorLibrary.QWelraNorGetProductDecorator(mCurrentSelection);
			if (retval == 0)
				return true;
			if (retval == 2)
				return true;
			return false;
		}
		
		public boolean getIsLocked(int position) {
			return (WelraNorLibrary.QWelraNorGetProductDecorator(position) == 4);
		}

		// return activity directive for what must be done before continuing to page turner
		public int getMustDownload() {
			switch (WelraNorLibrary.QWelraNorGetProductDecorator(mCurrentSelection))
			{
				case 0:
					return 0;
				case 1:
					return 1;
				case 2:
					return 2;
				case 6:
					return 6;
				case 7:
					return 7;

				case 3:
				case 4:
				default:
					return 0;
			}
		}		

		public int getAssetFromPosition(int position)
		{
			int currentCourse = WelraNorLibrary.QWelraNorGetProductNumber(position);
			for(int i = 0; i < mImageMap.length; i++) 
			{
				if(mImageMap[i] == currentCourse) {
					return i;
				}
			}
			return 0;
		}
	}

}
