package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import java.util.Locale;

/**
 * Activity that builds the app's modal dialogs and tracks which screen is showing
 * (currentActivity) and which one comes next (nextActivity).
 */
public class WelraNorActivity extends Activity {

	public enum ActiveScreen
	{
		UNUSED,
		STARTUP,
		LOGIN,
		SELECT,
		PRESENT,
		QUITTING,
	}

	private ActiveScreen currentActivity;
	private ActiveScreen nextActivity;

	private int localWelraNorLocaleIndex;

	/**
	 * Returns the storage-dialog text for "MSG", "BTN_IN" or "BTN_SD" in the device language. Any
	 * other key returns "TranslationError". Unlisted languages get the MSG_* key names, after a
	 * "MissingLocale" log line.
	 */
	private String getTranslationForStorageDialog(String key)
	{
		//examine the locale of the device
		String dwLanguage = Locale.getDefault().getLanguage();
		Log.d("UsingLocale", dwLanguage);

		String dwCountry = Locale.getDefault().getCountry();
		Log.d("UsingLocaleCountry", dwCountry);

		String dwLocale = dwLanguage + "-" + dwCountry;
		Log.d("UsingLocaleCombo", dwLocale);

		// Each branch compares against Locale's own normalised language code, not a literal, so
		// both sides are in the same form.
		if (dwLanguage.equals(new Locale("en").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("fr").getLanguage()))
		{
			if ( key == "MSG" ) return "Veuillez sélectionner la destination du stockage des données des cours.";
			else if ( key == "BTN_IN" ) return "Mémoire interne";
			else if ( key == "BTN_SD" ) return "Carte SD";
		}
		else if (dwLanguage.equals(new Locale("ja").getLanguage()))
		{
			if ( key == "MSG" ) return "コースデータの保存場所を選択してください。";
			else if ( key == "BTN_IN" ) return "内部ストレージ";
			else if ( key == "BTN_SD" ) return "SDカード";
		}
		else if (dwLanguage.equals(new Locale("es").getLanguage()))
		{
			if ( key == "MSG" ) return "Por favor, seleccione la ubicación de almacenamiento para los datos del curso.";
			else if ( key == "BTN_IN" ) return "Memoria interna";
			else if ( key == "BTN_SD" ) return "Tarjeta SD";
		}
		else if (dwLanguage.equals(new Locale("ko").getLanguage()))
		{
			if ( key == "MSG" ) return "프로그램을 저장할 위치를 선택하시오.";
			else if ( key == "BTN_IN" ) return "내장메모리";
			else if ( key == "BTN_SD" ) return "SD 카드";
		}
		else if (dwLanguage.equals(new Locale("pt-BR").getLanguage()) || dwLocale.equals("pt-BR"))
		{
			if ( key == "MSG" ) return "Por favor, selecione o local de armazenamento para os dados do curso.";
			else if ( key == "BTN_IN" ) return "Memória interna";
			else if ( key == "BTN_SD" ) return "Memória SD";
		}
		else if (dwLanguage.equals(new Locale("pt-PT").getLanguage()) || dwLanguage.equals(new Locale("PT").getLanguage()) || dwLocale.equals("pt-PT"))
		{
			if ( key == "MSG" ) return "Por favor, selecione o local de armazenamento para os dados do curso.";
			else if ( key == "BTN_IN" ) return "Memória interna";
			else if ( key == "BTN_SD" ) return "Cartão SD";
		}
		else if (dwLanguage.equals(new Locale("it").getLanguage()))
		{
			if ( key == "MSG" ) return "Si prega di selezionare la posizione di archiviazione dei corsi.";
			else if ( key == "BTN_IN" ) return "Memoria interna";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("de").getLanguage()))
		{
			if ( key == "MSG" ) return "MSG_SelectStorageLocation";
			else if ( key == "BTN_IN" ) return "MSG_InternalMemory";
			else if ( key == "BTN_SD" ) return "MSG_SDCard";
		}
		else if (dwLanguage.equals(new Locale("th").getLanguage()))
		{
			if ( key == "MSG" ) return "กรุณาเลือกพื้นที่จัดเก็บข้อมูลบทเรียน";
			else if ( key == "BTN_IN" ) return "ความจำในเครื่อง";
			else if ( key == "BTN_SD" ) return "เก็บในการ์ด SD";
		}
		else if (dwLanguage.equals(new Locale("zh-Hant").getLanguage()) || dwLocale.equals("zh-TW"))
		{
			if ( key == "MSG" ) return "請為課程數據選擇存儲路徑";
			else if ( key == "BTN_IN" ) return "內部存儲設備";
			else if ( key == "BTN_SD" ) return  "SD卡";
		}
		else if (dwLanguage.equals(new Locale("zh-Hans").getLanguage()) || dwLocale.equals("zh-CN"))
		{
			if ( key == "MSG" ) return "请为课程数据选择存储位置";
			else if ( key == "BTN_IN" ) return "内部存储设备";
			else if ( key == "BTN_SD" ) return  "SD卡";
		}
		else if (dwLanguage.equals(new Locale("tr").getLanguage()))
		{
			if ( key == "MSG" ) return "Lütfen, çalışma verilerinizin saklanacağı yeri seçin.";
			else if ( key == "BTN_IN" ) return "Dahili Hafıza";
			else if ( key == "BTN_SD" ) return "SD Kartı";
		}
		else if (dwLanguage.equals(new Locale("ar").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("ml").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("id").getLanguage()))
		{
			if ( key == "MSG" ) return "Pilih lokasi penyimpanan data program.";
			else if ( key == "BTN_IN" ) return "Memori internal";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("cs").getLanguage()))
		{
			if ( key == "MSG" ) return "Vyberte prosím místo uložení zdrojových dat.";
			else if ( key == "BTN_IN" ) return "Vnitřní paměť";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("sk").getLanguage()))
		{
			if ( key == "MSG" ) return "Prosím vyberte miesto uloženia dát kurzu";
			else if ( key == "BTN_IN" ) return "Interná pamäť";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("el").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("ro").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("hu").getLanguage()))
		{
			if ( key == "MSG" ) return "Kérjük válassza ki a tanfolyami adatok tárolási helyét.";
			else if ( key == "BTN_IN" ) return "Belső memória";
			else if ( key == "BTN_SD" ) return "Memóriakártya";
		}
		else if (dwLanguage.equals(new Locale("hi").getLanguage()))
		{
			if ( key == "MSG" ) return "कृपया पाठ्यक्रम डेटा के लिए भंडारण स्थान का चयन करें";
			else if ( key == "BTN_IN" ) return "आंतरिक मेमोरी";
			else if ( key == "BTN_SD" ) return "एसएसडी कार्ड";
		}
		else if (dwLanguage.equals(new Locale("pa").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else if (dwLanguage.equals(new Locale("uk").getLanguage()))
		{
			if ( key == "MSG" ) return "Please select the storage location for course data.";
			else if ( key == "BTN_IN" ) return "Internal Memory";
			else if ( key == "BTN_SD" ) return "SD Card";
		}
		else
		{
			Log.d("MissingLocale", dwLanguage + ", " + dwLocale);
			if ( key == "MSG" ) return "MSG_SelectStorageLocation";
			else if ( key == "BTN_IN" ) return "MSG_InternalMemory";
			else if ( key == "BTN_SD" ) return "MSG_SDCard";
		}

		return "TranslationError";
	}
	
  	/**
  	 * Dialog asking where course data lives. The choice is stored as "storagePref" (1 = SD card, 0
  	 * = internal) and is then passed to doBasicStartup.
  	 */
  	private Dialog createSelectStorageDialog() {

  		getTranslationForStorageDialog("1");
  		WelraNorLibrary.QWelraNorWriteLog(4, "createSelectStorageDialog");
  		getTranslationForStorageDialog("MSG");
		
        // Theme 5 is AlertDialog.THEME_DEVICE_DEFAULT_LIGHT. Every dialog in this class uses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

        builder.setMessage(getTranslationForStorageDialog("MSG"));

        builder.setPositiveButton(getTranslationForStorageDialog("BTN_SD"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               	dialog.cancel();
               	SharedPreferences.Editor prefEditor = getPreferences(0).edit();
               	prefEditor.putInt("storagePref", 1);
               	// commit() writes synchronously, so the preference is on disk before startup
               	// begins.
               	prefEditor.commit();
			    doBasicStartup(1);
           }
        });

        builder.setNegativeButton(getTranslationForStorageDialog("BTN_IN"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	SharedPreferences.Editor prefEditor = getPreferences(0).edit();
            	prefEditor.putInt("storagePref", 0);
            	prefEditor.commit();
			    doBasicStartup(0);
        }
        });

        final Dialog dialog = builder.create();
		// Back and outside taps cannot close it. Startup only continues through one of the two
		// buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Informational dialog. The Done button has no listener, so it only closes the dialog and
     * changes no screen state.
     */
    private Dialog createWrongDateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createWrongDateDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_Message_WrongSystemDate"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    private Dialog createLoginFailedDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginFailedDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_ProblemWithRS"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    private Dialog createLoginEmailDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginEmailDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_Message_InvalidEmail"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

    /**
     * Shows the error text held by the native library under "errorMessage". Returns null, with no
     * dialog built, when the bytes cannot be converted, so callers must handle a null result.
     */
    private Dialog createLoginMessageDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMessageDialog");
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

		byte[] rawErrorMessage = WelraNorLibrary.QWelraNorGetStringValue("errorMessage");
		String errorMessage = convertToUnicode(rawErrorMessage, localWelraNorLocaleIndex, true);
		if(errorMessage == null)
			return null;

	  	builder.setMessage(errorMessage);

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

  	private Dialog createLoginConnectDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginConnectDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_MustConnectOnline"));

	  	builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

	/**
	 * Offers offline study. OK moves on to the SELECT screen.
	 */
	private Dialog createLoginOfflineDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_Message_StudyOffline"));

	  	builder.setPositiveButton(getLocalizedString("MSG_Button_OK"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick");

			  	nextActivity = ActiveScreen.SELECT;
				configureScreenState();
			}
		});

	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
	/**
	 * Update notice whose Continue button only logs. The dialog closes and the screen state stays
	 * as it was.
	 */
	private Dialog createLoginMustUpdateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMustUpdateDialog");

		// The product name is substituted into the localized template before the second message is
		// appended after a blank line.
		String message = getLocalizedString1("MSG_Message_ThereIsANewerVersion", "WelraNor") + "\n\n";
		message += getLocalizedString("MSG_MustRunUpToDate");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
		builder.setMessage(message);
		builder.setPositiveButton(getLocalizedString("MSG_Dialog_Button_Continue"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Cancel");
			}
		});
	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
	/**
	 * Optional update. Yes starts the download; No finishes the login by moving to SELECT.
	 */
	private Dialog createLoginMayUpdateDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createLoginMayUpdateDialog");

		String message = getLocalizedString1("MSG_Message_ThereIsANewerVersion", "WelraNor") + "\n\n";
		message += getLocalizedString("MSG_Message_WouldYouLikeToDownload");
		message += "\n\n" + getLocalizedString("MSG_Message_RecommendedUpdate");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
		builder.setMessage(message);
		builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Update");
				DownloadApplicationUpdate();
			}
		});
		builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				WelraNorLibrary.QWelraNorWriteLog(4, "createLoginOfflineDialog.onClick Cancel");
				// continue to completion of login
			  	nextActivity = ActiveScreen.SELECT;
				configureScreenState();
			}
		});
	    final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}
	
  	/**
  	 * Yes ends the activity through finish(); No only logs and closes the dialog.
  	 */
  	private Dialog createReallyQuitDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createReallyQuitDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(getLocalizedString("MSG_ReallyQuit"));

        builder.setPositiveButton(getLocalizedString("MSG_Button_Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
            	finish();
            }
        });

        builder.setNegativeButton(getLocalizedString("MSG_Button_No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
        }
        });

        final Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

	/**
	 * Heuristic emulator check. A match on any one build field is enough to return true.
	 */
	public boolean isRunningOnEmulator() {
	    return Build.FINGERPRINT.startsWith("generic")
	    		|| Build.FINGERPRINT.startsWith("unknown")
	    		|| Build.MODEL.contains("google_sdk")
	            || Build.MODEL.contains("Emulator")
	            || Build.MODEL.contains("Android SDK built for x86")
	            || Build.MANUFACTURER.contains("Genymotion")
	            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
	            || "google_sdk".equals(Build.PRODUCT)
	            || Build.PRODUCT.contains("vbox86p")
	            || Build.DEVICE.contains("vbox86p")
	            || Build.HARDWARE.contains("vbox86");
	}

  	/**
  	 * Asks whether the logged-in user is still the one at the device, showing their name above the
  	 * question.
  	 */
  	private Dialog createStillYouDialog()
	{
		WelraNorLibrary.QWelraNorWriteLog(4, "createStillYouDialog");

	    AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);

	  	builder.setMessage(WelraNorLibrary.QWelraNorGetUserActualName() + "\n\n" + getLocalizedString("MSG_Message_SureWantToContinue"));

		builder.setNegativeButton(getLocalizedString("MSG_Menu_File_Quit"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick Yes");
                    // The logout and memory release must come before re-initialising the native
                    // engine at 1024x768. Only then does the login screen start from a fresh
                    // state.
                    WelraNorLibrary.QWelraNorWeShouldLogout();
                    WelraNorLibrary.QWelraNorMemoryFree();
                    
                    WelraNorLibrary.QWelraNorDoInitialize( 1024, 768 );
                    // Both states are set to LOGIN so that no screen change is pending once the
                    // login screen is configured.
                    currentActivity = ActiveScreen.LOGIN;
                    nextActivity = ActiveScreen.LOGIN;
                    configureLoginScreen();
                }
            });

          builder.setPositiveButton(getLocalizedString("MSG_Dialog_Button_Continue"), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  WelraNorLibrary.QWelraNorWriteLog(4, "createProgressCancelDialog.onClick No");
              }
          });
          
	    final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
	    return dialog;
	}

  	/**
  	 * Looks up a localized string in the native library and converts it with the current locale
  	 * index. Whatever convertToUnicode returns, including null, is passed straight through.
  	 */
  	String getLocalizedString(String localKey)
	{
	    return convertToUnicode(WelraNorLibrary.QWelraNorGetLocalizedString(localKey), localWelraNorLocaleIndex, true);
	}

}
