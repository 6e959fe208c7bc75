package com.welranor.engine;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Covers the deprecated showDialog and ProgressDialog calls.
 */
@SuppressWarnings("deprecation")

public class WelraNorActivity extends Activity
{
    private boolean progressDialogCancelled;
    private ProgressDialog progressDialog;
    /**
     * Static, so it is shared by every instance within the process.
     */
    private static boolean paused = false;
    /**
     * Credentials passed to the native library by the LOGIN phase.
     */
    private String selectedUserName;
    private String selectedPassword;
    /**
     * Course index and unit passed to the native library by the DOWNLOAD and SELECT phases.
     */
    private int selectedIndex = 0;
    private int selectedUnit = 0;
    private int nativeCodeResult = 0;

    private ActiveScreen currentActivity;
    private NativeState nativeCodeRunPhase;

    @Override
    protected void	onStop() {
        Log.d("AndroidLifecycle", "onStop");
        WelraNorLibrary.QWelraNorWriteLog(4, "onStop LIFECYCLE start");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onStop LIFECYCLE");
        super.onStop();
        WelraNorLibrary.QWelraNorWriteLog(4, "onStop LIFECYCLE done");
    }

    @Override
    protected void onRestart() {
        Log.d("AndroidLifecycle", "onRestart");
        WelraNorLibrary.QWelraNorWriteLog(4, "onRestart LIFECYCLE start");
        super.onRestart();
        findLocalWelraNorDirectory(-2);
        WelraNorLibrary.QWelraNorWriteLog(4, "onRestart LIFECYCLE done");
    }

    @Override
    protected void	onSaveInstanceState(Bundle bundle) {
        WelraNorLibrary.QWelraNorWriteLog(4, "onSaveInstanceState LIFECYCLE");
        super.onSaveInstanceState(bundle);
        // Saves the app state after the framework has written its own state into the bundle.
        saveStateInBundle(bundle);
    }

    @Override
    protected void	onDestroy() {
        Log.d("AndroidLifecycle", "onDestroy");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy LIFECYCLE start");
        WelraNorLibrary.QWelraNorWriteLog(4, "Android onDestroy LIFECYCLE");
        // Everything after killProcess is skipped, so logging has to come before it. The static
        // paused flag and all native state end with the process.
        super.onDestroy();
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy =========================================================================================");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy LIFECYCLE done");
        WelraNorLibrary.QWelraNorWriteLog(4, "onDestroy =========================================================================================");

        // Ends the whole process once the activity is destroyed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_VOLUME_DOWN");
                // The volume keys always adjust the music stream. Returning true consumes the key,
                // so the default volume handling never runs.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_VOLUME_UP");
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                WelraNorLibrary.QWelraNorWriteLog(4, "onKeyDown KEYCODE_BACK");
                WelraNorLibrary.QWelraNorWriteLog(4, "Android onKeyDown KEYCODE_BACK LIFECYCLE");
                // Back is handled here and consumed, so it always goes through onBackPressed.
                onBackPressed();
                return true;
            default:
                WelraNorLibrary.QWelraNorWriteLog(5, "onKeyDown ignored " + keyCode);
                break;
        }
        // Only keys not handled above reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    switch(currentActivity) {
        case SELECT:
        // While a progress dialog is shown, Back only marks it as cancelled and does not offer to
        // exit.
        if(progressDialog != null) { progressDialogCancelled = true; }
        else {
            WelraNorLibrary.QWelraNorWriteLog(4, "onBackPressed LIFECYCLE terminate the application");
            WelraNorLibrary.QWelraNorWriteLog(4, "Android onBackPressed LIFECYCLE");
            showDialog(16);
        }
        break;
        // During a presentation, Back is passed to the native loop as control flag 5 instead of
        // ending the screen.
        case PRESENT: WelraNorLibrary.QWelraNorSetControlFlag(5); break;
        default:
            WelraNorLibrary.QWelraNorWriteLog(4, "onBackPressed LIFECYCLE terminate the application");
            WelraNorLibrary.QWelraNorWriteLog(4,"Android onBackPressed LIFECYCLE");
            showDialog(16);
            break;
        }
    }

    // Walks the view tree; only recurses into the children
    void analyzeViewTree(View view, int depth) {
        if(view == null) return;
        if(view instanceof ViewGroup) {
            android.view.ViewGroup eg = (ViewGroup)view;
            for(int i = 0; i < eg.getChildCount(); i++) analyzeViewTree(eg.getChildAt(i), depth + 1);
        }
    }

    /**
     * Stays 0 until a fit is computed, so getView then fits each gallery item from its own layout
     * size.
     */
    private float gCurrentScaleFactor;
    void scaleViewTree(View view, float scaleFactor) {

        if(view == null) return;
        {
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout != null) {
                // A factor of zero or less means "fit to screen". It is worked out only from a
                // view with a fixed positive width and height; otherwise the same value passes
                // down and the first such child computes it.
                if (scaleFactor <= 0 && layout.width > 0 && layout.height > 0) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int deviceWidth = metrics.widthPixels;
                    int deviceHeight = metrics.heightPixels;

                    float widthScaleFactor = (float) deviceWidth / (float) layout.width;
                    // Fit factor is the smaller of the width and height ratios, with only 96% of
                    // the height usable. Example: a 1080x1920 screen and an 800x600 root give 1.35
                    // by width and 3.07 by height, so 1.35 is used.
                    scaleFactor = (float) deviceHeight * 0.96f / (float) layout.height;  // keep the full height on screen and a little bottom margin
                    if (widthScaleFactor < scaleFactor) scaleFactor = widthScaleFactor;

                    gCurrentScaleFactor = scaleFactor;
                }
                if (scaleFactor > 0) {
                    // Negative sizes such as MATCH_PARENT and WRAP_CONTENT stay as they are. Fixed
                    // sizes are rounded up, so 100 * 1.35 gives 135 and 101 * 1.35 gives 137.
                    if (layout.width >= 0) layout.width = (int) (layout.width * scaleFactor + 0.9999f);
                    if (layout.height >= 0) layout.height = (int) (layout.height * scaleFactor + 0.9999f);

                    if (layout instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) layout;
                        // Left and top are truncated while right and bottom are rounded up.
                        margin.setMargins((int) (margin.leftMargin * scaleFactor),
                                (int) (margin.topMargin * scaleFactor),
                                (int) (margin.rightMargin * scaleFactor + 0.9999f),
                                (int) (margin.bottomMargin * scaleFactor + 0.9999f));
                    }
                    view.setLayoutParams(layout);
                }
            }
        }

        // next scale the text size and paddings as well
        {
            if(scaleFactor > 0) {
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    // getTextSize returns pixels, so the new size must also be set in pixels, or
                    // it would be scaled a second time by the density.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            text.getTextSize() * scaleFactor);
                }

                view.setPadding((int) (view.getPaddingLeft() * scaleFactor),
                        (int) (view.getPaddingTop() * scaleFactor),
                        (int) (view.getPaddingRight() * scaleFactor + 0.9999f),
                        (int) (view.getPaddingBottom() * scaleFactor + 0.9999f));
            }
        }

        if(view instanceof ViewGroup) {
            android.view.ViewGroup eg = (ViewGroup)view;
            for(int i = 0; i < eg.getChildCount(); i++) scaleViewTree(eg.getChildAt(i), scaleFactor);
        }
    }

    private void getMicrophonePermissions() {
        int permission1 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permission1 != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    200);
    }

    private void getStoragePermissions() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    201);
    }

    private boolean arePermissionsAccepted() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission1 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        // Both storage and microphone permissions are needed. Either one missing gives false.
        return (permission == PackageManager.PERMISSION_GRANTED &&
                permission1 == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.i("PermissionsManager", "Record Audio Permission Granted!");
                else
                    Log.e("PermissionsManager", "Record Audio Permission Denied!");
                break;
            case 201:
                // An empty grantResults array counts as a denial, which closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PermissionsManager", "Write Storage Permission Granted!");
                    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                    int storageSetting = preferences.getInt("storagePref", -1);

                    File[] dirs = ContextCompat.getExternalFilesDirs(this, null);
                    // More than one external files directory means the user can choose where to
                    // store data.
                    boolean twoPlacesReal = dirs.length > 1;
                    if (twoPlacesReal) {
                        // Let the user pick the storage unless a choice was already saved
                        if (storageSetting == -1) {
                            showDialog(21);
                        } else {
                            doBasicStartup(storageSetting);
                        }
                    } else {
                        SharedPreferences.Editor pedit = preferences.edit();
                        pedit.putInt("storagePref", 0);
                        // commit writes the preference synchronously, so the default 0 is stored
                        // before startup runs with it.
                        pedit.commit();
                        doBasicStartup(0);
                    }
                } else {
                    Log.e("PermissionsManager", "Write Storage Permission Denied!");
                    finish();
                }
                break;
        }
    }

    public class NativeCodeLoopRunnable implements WelraNorIRunnable {

        private boolean running = false;
        private boolean quit = false;

        @Override
        public void setRunning() {
            running = true;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void quitRunning() {
            // The native library is told to quit first, so a cycle that is already running can
            // return. The local flag then stops the loop.
            WelraNorLibrary.QWelraNorSetQuitFlag(2);
            quit = true;
        }

        @Override
        public void run() {
            // Also set here, so isRunning is true even when run is called without setRunning.
            running = true;
            WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable START " + nativeCodeRunPhase.toString());
            // Each phase starts with a fresh cancel flag, so a cancel from an earlier run does not
            // carry over.
            progressDialogCancelled = false;
            switch(nativeCodeRunPhase) {
                case SYNC:
                    WelraNorLibrary.QWelraNorSyncAllRecordsNow();
                    removeSyncingDialog();
                    break;
                case LOGIN: {
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable login starts");
                    // Keeps the login result for later reading once the background run has
                    // finished.
                    nativeCodeResult = WelraNorLibrary.QWelraNorDoLogin(selectedUserName, selectedPassword);
                    LaunchAWebPage();
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable login ends");
                    break;
                }

                case DOWNLOAD:
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable download starts");
                    WelraNorLibrary.QWelraNorDoSelectCourse(selectedIndex, selectedUnit, true);
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable download ends successfully");
                    break;

                case SELECT:
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable select starts");
                    WelraNorLibrary.QWelraNorDoSelectCourse(selectedIndex, selectedUnit, false);
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable select ends");
                    break;

                case PRESENT: {
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable present starts");
                    // Keeps the screen awake only for the length of the presentation loop. It is
                    // released below once the loop ends.
                    preventDeviceSleep();

                    // Run the native cycle until it ends or quit is requested; while paused, just spin
                    while (!quit && (paused || WelraNorLibrary.QWelraNorCycle() != 0)) {}

                    allowDeviceSleep();
                    WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable present ends");
                }
                break;
            }
            WelraNorLibrary.QWelraNorWriteLog(4, "NativeCodeLoopRunnable END");
            running = false;
        }
    }

    public class UnitGalleryAdapter extends BaseAdapter {

        private final Context mContext;
        private boolean mIsLoaded;

        public UnitGalleryAdapter(Context context, boolean isCourseLoaded) {
            mContext = context;
            mIsLoaded = isCourseLoaded;
            // Before any selection, one tile shows the first image.
            mBase = 0;
            mCount = 1;
        }

        @Override
        public int getCount() {
            return mCount;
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
            if (convertView == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                convertView = layoutInflater.inflate(R.layout.unitgalleryitem, parent, false);
            }

            // The native library is queried with the unit position itself, not with mBase +
            // position.
            int decorator = WelraNorLibrary.QWelraNorGetUnitDecorator(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.unitGalleryImage);
            // position runs from 0 to mCount - 1 and is offset by mBase, so it never reaches
            // images that belong to another course.
            imageView.setImageResource(mImageIds[mBase + position]);
            // Any nonzero decorator, or a course that is not loaded, draws the tile at half alpha.
            boolean dimmed = !mIsLoaded || decorator != 0;
            imageView.setAlpha(dimmed ? 128 : 255);

            ImageView markImageView = (ImageView) convertView.findViewById(R.id.unitGalleryMark);
            if (decorator != 4 /* locked */ ) {
                markImageView.setVisibility(View.INVISIBLE);
            } else {
                markImageView.setVisibility(View.VISIBLE);
                markImageView.setImageResource(R.drawable.selectlock);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.unitGalleryTitle);
            textView.setText(WelraNorLibrary.QWelraNorGetUnitName(position));
            boolean textDimmed = !mIsLoaded || decorator != 0;
            // Half-transparent white for dimmed titles, opaque white otherwise.
            textView.setTextColor(textDimmed ? 0x80ffffff : 0xffffffff);

            scaleViewTree(convertView, gCurrentScaleFactor);

            return convertView;
        }


        // course ids, each starting a group of images in mImageIds
        private final Integer[] mImageMap = new Integer[]{
                0, 10, 11, 12, 13, 14, 21, 27, 28, 30, 31,
                34, 35, 38, 39, 49, 50, 52, 53, 54, 55, 56, 57, 58, 59,
                60, 61, 62, 63, 64, 72, 73, 80, 81, 82, 83,
                111, 112, 113, 114, 115, 116,
                117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
                127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138
        };

        // number of images of each course in mImageMap
        private final Integer[] mImageGroups = new Integer[]{
                1, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 12, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                3, 2, 2, 2, 2, 6, 10, 6, 6, 1, 1,
                1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };

        private final Integer[] mImageIds = new Integer[]{
                R.drawable.mod_000_00,
                R.drawable.mod_010_01, R.drawable.mod_010_02, R.drawable.mod_010_03, R.drawable.mod_010_04, R.drawable.mod_010_05, R.drawable.mod_010_06, R.drawable.mod_010_07, R.drawable.mod_010_08,
                R.drawable.mod_011_01,
                R.drawable.mod_012_01,
                R.drawable.mod_013_01,
                R.drawable.mod_014_01,
                R.drawable.mod_021_01,
                R.drawable.mod_027_01,
                R.drawable.mod_028_01,
                R.drawable.mod_030_01,
                R.drawable.mod_031_01,
                R.drawable.mod_034_01,
                R.drawable.mod_035_01,
                R.drawable.mod_038_01,
                R.drawable.mod_039_01,
                R.drawable.mod_049_01, R.drawable.mod_049_02, R.drawable.mod_049_03, R.drawable.mod_049_04, R.drawable.mod_049_05, R.drawable.mod_049_06, R.drawable.mod_049_07, R.drawable.mod_049_08, R.drawable.mod_049_09, R.drawable.mod_049_10, R.drawable.mod_049_11, R.drawable.mod_049_12,
                R.drawable.mod_050_01, R.drawable.mod_050_02,
                R.drawable.mod_052_01,
                R.drawable.mod_053_01,
                R.drawable.mod_054_01,
                R.drawable.mod_055_01,
                R.drawable.mod_056_01,
                R.drawable.mod_057_01,
                R.drawable.mod_058_01,
                R.drawable.mod_059_01,
                R.drawable.mod_060_01,
                R.drawable.mod_061_01,
                R.drawable.mod_062_01, R.drawable.mod_062_02, R.drawable.mod_062_03,
                R.drawable.mod_063_01, R.drawable.mod_063_02,
                R.drawable.mod_064_01, R.drawable.mod_064_02,
                R.drawable.mod_072_01, R.drawable.mod_072_02,
                R.drawable.mod_073_01, R.drawable.mod_073_02,
                R.drawable.mod_080_01, R.drawable.mod_080_02, R.drawable.mod_080_03, R.drawable.mod_080_04, R.drawable.mod_080_05, R.drawable.mod_080_06,
                R.drawable.mod_081_01, R.drawable.mod_081_02, R.drawable.mod_081_03, R.drawable.mod_081_04, R.drawable.mod_081_05, R.drawable.mod_081_06, R.drawable.mod_081_07, R.drawable.mod_081_08, R.drawable.mod_081_09, R.drawable.mod_081_10,
                R.drawable.mod_082_01, R.drawable.mod_082_02, R.drawable.mod_082_03, R.drawable.mod_082_04, R.drawable.mod_082_05, R.drawable.mod_082_06,
                R.drawable.mod_083_01, R.drawable.mod_083_02, R.drawable.mod_083_03, R.drawable.mod_083_04, R.drawable.mod_083_05, R.drawable.mod_083_06,


                R.drawable.mod_111_01,
                R.drawable.mod_112_01,
                R.drawable.mod_113_01,
                R.drawable.mod_114_01,
                R.drawable.mod_115_01,
                R.drawable.mod_116_01,
                R.drawable.mod_117_01,
                R.drawable.mod_118_01,
                R.drawable.mod_119_01,
                R.drawable.mod_120_01,
                R.drawable.mod_121_01,
                R.drawable.mod_122_01,
                R.drawable.mod_123_01,
                R.drawable.mod_124_01,
                R.drawable.mod_125_01,
                R.drawable.mod_126_01,
                R.drawable.mod_127_01,
                R.drawable.mod_128_01,
                R.drawable.mod_129_01,
                R.drawable.mod_130_01,
                R.drawable.mod_131_01,
                R.drawable.mod_132_01,
                R.drawable.mod_133_01,
                R.drawable.mod_134_01,
                R.drawable.mod_135_01,
                R.drawable.mod_136_01,
                R.drawable.mod_137_01,
                R.drawable.mod_138_01

        };

        private int mBase;
        private int mCount;

        public void setCurrentSelection(int eggId, boolean isCourseLoaded) {

            mBase = 0;
            mCount = 0;
            WelraNorLibrary.QWelraNorWriteLog(5, "UnitGalleryAdapter.setCurrentSelection-1 " + eggId + " at " + mBase + "[" + mCount + "]");

            // Entry i of mImageGroups is the image count for entry i of mImageMap. An offset is
            // right only if every earlier count matches the number of mImageIds entries for that
            // course.
            for (int i = 0; i < mImageMap.length; ++i) {
                // mBase adds up the group sizes of every earlier course, which gives the index of
                // this course's first image in mImageIds. Example: course 11 is the third entry,
                // so mBase = 1 + 8 = 9, which is mod_011_01.
                if (mImageMap[i] == eggId) {
                    mCount = mImageGroups[i];
                    // course 49 shows only 6 images when its first unit covers units 1-8
                    if (eggId == 49) {
                        String unit0Name = WelraNorLibrary.QWelraNorGetUnitName(0);
                        // Depends on the unit name returned by the native library. Only the
                        // wording "Units 1-8" shortens course 49 to 6 tiles.
                        if (unit0Name.contains("Units 1-8")) {
                            WelraNorLibrary.QWelraNorWriteLog(0, "ALDO-2a: " + unit0Name);
                            mCount = 6;
                        } else WelraNorLibrary.QWelraNorWriteLog(0, "ALDO-2b: " + unit0Name);
                    }

                    mIsLoaded = isCourseLoaded;
                    WelraNorLibrary.QWelraNorWriteLog(5, "UnitGalleryAdapter.setCurrentSelection-2 " + eggId + " at " + mBase + "[" + mCount + "]");
                    notifyDataSetChanged();
                    return;
                } else mBase += mImageGroups[i];
            }

            // The course was not found: show no units
            WelraNorLibrary.QWelraNorWriteLog(0, "UnitGalleryAdapter.setCurrentSelection-3 FAILED " + eggId + " not found");
            mBase = 0;
            mCount = 0;
            mIsLoaded = false;
            notifyDataSetChanged();
        }

        public int getInitialSelection() {
            int tiles = mCount;
            // 0-2 tiles start at tile 0, 3-4 tiles at tile 1, and more tiles at tile 2.
            if (tiles <= 2) return 0;
            if (tiles <= 4) return 1;
            return 2;
        }

        public boolean getIsActive(int position) {
            int decorator = WelraNorLibrary.QWelraNorGetUnitDecorator(position);
            // Decorators 0 and 2 count as active, even though getView dims decorator 2.
            switch (decorator) {
                case 0:
                    return true;
                case 2:
                    return true;
                default:
                    return false;
            }
        }
    }
}
