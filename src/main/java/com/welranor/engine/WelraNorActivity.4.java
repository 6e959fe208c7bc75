package com.welranor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WelraNorActivity extends Activity
{
   private File localWelraNorDirectory;
   private String localWelraNorLocale;
   private int localWelraNorLocaleIndex;
   private WelraNorServer server;
   private final DialogInterface.OnClickListener infoMenuListener;
   private AlertDialog aboutDialog;

   private Dialog createInfoDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createInfoDialog");

      AlertDialog infoDialog;
      String emailItem = getLocalizedString("MSG_ReportProblem") + " (" + getLocalizedString("MSG_EmailNotFound") + ") ";

      String menuItems[] = { getLocalizedString("MSG_Menu_About"),
                     getLocalizedString("MSG_ReportProblem"),
                     emailItem,
                     getLocalizedString("MSG_LicenseAgreement"),
                     getLocalizedString("MSG_Menu_SyncAllRecordsNow"),
                     getLocalizedString("MSG_Button_SetPassword") };

      // The last entry (set password) is only offered when password changes are allowed
      int i = (WelraNorLibrary.AllowPasswordChange(this) ? 6 : 5);
      CharSequence menuSequence[] = new CharSequence[i];
      // Only the tail item is ever dropped, so each index passed to infoMenuListener keeps its
      // position in menuItems whether 5 or 6 items are shown.
      System.arraycopy(menuItems, 0, menuSequence, 0, i);

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Info"));
      builder.setItems(menuSequence, infoMenuListener);
      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"),
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            // removeDialog discards the managed dialog, so the next showDialog builds it again
            // instead of reusing this instance.
            removeDialog(3);
         }
      });

      infoDialog = builder.create();
      infoDialog.setCancelable(false);
      infoDialog.setCanceledOnTouchOutside(false);
      return infoDialog;
   }

   private String generateAboutMessageString()
   {
      DisplayMetrics dpm = getResources().getDisplayMetrics();

      // Stays 0 when the package lookup throws, so the about text then shows " - 0".
      int versionCode = 0;
      try {
        versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode;
      }
      catch (Exception e) { WelraNorUtilities.printExceptionToLog(e); }

      String serverInformationString =
        WelraNorLibrary.QWelraNorGetAppVersion() + "\n\n" +
        getResources().getText(R.string.deviceResolution) + " [" + dpm.widthPixels + "," + dpm.heightPixels + "]";

      // Inserts the version code just before the first ")\n\n(c)" in the version text, e.g.
      // "x)\n\n(c)" becomes "x - 42)\n\n(c)". If that sequence is absent the text is left
      // unchanged.
      serverInformationString = serverInformationString.replace(")\n\n(c)", " - " + versionCode + ")\n\n(c)");

      // Server details are appended only while a server object exists and has a non-empty address.
      if(server != null && !server.serverAddressString.isEmpty())
      {
        serverInformationString += " - " + server.serverAddressString;
        serverInformationString += "\nServing " + server.clientCounter.value() + " clients";
      }

      return serverInformationString;
   }

   private Dialog createAboutDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createAboutDialog");

      // Keeps the device awake while the about dialog is up. The Done handler undoes this together
      // with stopping the broadcast server.
      preventDeviceSleep();

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Menu_About"));
      builder.setMessage(generateAboutMessageString());
      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"),
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          // The about dialog cannot be cancelled, so this is the only path that stops the server
          // and restores sleep.
          stopBroadcastServer();
          allowDeviceSleep();
          aboutDialog = null;
        }
      });

      aboutDialog = builder.create();
      aboutDialog.setCancelable(false);
      aboutDialog.setCanceledOnTouchOutside(false);
      return aboutDialog;
   }

   /**
    * Tracks whichever instance is about to be shown. The broadcast server starts only when not
    * working offline, and Done stops it again.
    */
   private void prepareAboutDialog(AlertDialog prepareDialog)
   {
     if(aboutDialog != prepareDialog)
     {
        aboutDialog = prepareDialog;
     }

     if(WelraNorLibrary.QWelraNorGetWorkOffLine() == 0)
        startBroadcastServer();
   }

   /**
    * Returns the mismatch message when the two new entries differ or the new one is empty, and ""
    * otherwise. The current password does not affect the result.
    */
   String getPasswordErrorText(String _currentPassword, String _newPassword, String _newPassword2)
   {
      if(!_newPassword.equals(_newPassword2))
         return getLocalizedString("MSG_CMS_PasswordsDontMatch");
      else if(_newPassword.isEmpty())
         return getLocalizedString("MSG_CMS_PasswordsDontMatch");
      else
         return "";
   }

   private Dialog createChangePasswordDialog()
   {
      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.changepassworddialog,
                                     (ViewGroup) findViewById(R.id.changePasswordRoot));


      TextView currentPasswordText = (TextView) layout.findViewById(R.id.TextViewCurrentPassword);
      final EditText currentPassword = (EditText) layout.findViewById(R.id.EditTextCurrentPassword);
      TextView newPasswordText = (TextView) layout.findViewById(R.id.TextViewNewPassword);
      final EditText newPassword = (EditText) layout.findViewById(R.id.EditTextNewPassword);
      TextView confirmPasswordText = (TextView) layout.findViewById(R.id.TextViewConfirmPassword);
      final EditText confirmPassword = (EditText) layout.findViewById(R.id.EditTextConfirmPassword);
      final TextView errorText = (TextView) layout.findViewById(R.id.TextViewPasswordProblem);

      currentPasswordText.setText(getLocalizedString("MSG_CMS_StudentPassword"));
      newPasswordText.setText(getLocalizedString("MSG_Button_SetPassword"));
      confirmPasswordText.setText(getLocalizedString("MSG_Record_Psswrd2Prompt"));
      // All fields start empty, so the error is shown until valid entries are typed.
      errorText.setText(getLocalizedString("MSG_CMS_PasswordsDontMatch"));


      // Recomputes the error text from all three fields after every edit, so it always reflects
      // the current state of the fields.
      TextWatcher passwordListener = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s)
        {
           String currentPassword2 = currentPassword.getText().toString();
           String newPassword2 = newPassword.getText().toString();
           String confirmPassword2 = confirmPassword.getText().toString();
           String errorPasswordProblemText = getPasswordErrorText(currentPassword2, newPassword2, confirmPassword2);
           errorText.setText(errorPasswordProblemText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
        int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
        int before, int count)
        {

        }
      };



      currentPasswordText.addTextChangedListener(passwordListener);
      newPassword.addTextChangedListener(passwordListener);
      confirmPassword.addTextChangedListener(passwordListener);

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
      builder.setTitle(getLocalizedString("MSG_Button_SetPassword"));
      builder.setView(layout);
      builder.setNegativeButton(android.R.string.cancel,
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            removeDialog(18);
         }
      });


      builder.setPositiveButton(android.R.string.ok,
      new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            removeDialog(18);
         }
      });
      // Only the two buttons can close this dialog.
      builder.setCancelable(false);


      return builder.create();
   }


   private Dialog createLicenseDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createLicenseDialog");

      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

      File dir = null;
      byte []licenseBytes = null;

      // Called before the path below reads localWelraNorDirectory and localWelraNorLocale.
      findLocalWelraNorDirectory(-2);
      dir = new File(localWelraNorDirectory, "/support/licenses/license_" + localWelraNorLocale+".txt");
      WelraNorLibrary.QWelraNorWriteLog(0, localWelraNorDirectory.toString() + "/support/licenses/license_" + localWelraNorLocale+".txt");

      // Fall back to the English license when no localized one is readable
      if (!dir.canRead())
      {
           dir = new File(localWelraNorDirectory, "/support/licenses/license_eng.txt");
           WelraNorLibrary.QWelraNorWriteLog(0, localWelraNorDirectory.toString() + "/support/licenses/license_eng.txt");
      }

      try
      {
        InputStream licenseInputStream = new FileInputStream(dir);
        // The buffer is sized from the file length. read may return fewer bytes than asked, so the
        // loop repeats until the buffer is full or the stream ends. If opening the file throws,
        // licenseBytes stays null and the dialog gets no message.
        licenseBytes = new byte[(int)dir.length()];
        int totalLicenseLength = licenseBytes.length;
        WelraNorLibrary.QWelraNorWriteLog(0, "length " + licenseBytes.length);
        int offset = 0, numRead = 0;
        while (offset < totalLicenseLength && (numRead=licenseInputStream.read(licenseBytes, offset, totalLicenseLength-offset)) != -1)
            offset += numRead;
        WelraNorLibrary.QWelraNorWriteLog(0, "total " + offset);
        licenseInputStream.close();
      }

      catch (IOException ex)
      {
        WelraNorLibrary.QWelraNorWriteLog(4, "createLicenseDialog FAILED " + ex.toString());
      }

      builder.setTitle(getLocalizedString("MSG_LicenseAgreement"));
      // Bytes are decoded with the platform default charset.
      builder.setMessage(licenseBytes == null ? null : new String(licenseBytes));

      // A null listener means Done only dismisses the dialog.
      builder.setNegativeButton(getLocalizedString("MSG_Button_Done"), null);

      final Dialog licenseDialog = builder.create();
      licenseDialog.setCancelable(false);
      licenseDialog.setCanceledOnTouchOutside(false);
      return licenseDialog;
   }

   private Dialog createServerDialog()
   {
      WelraNorLibrary.QWelraNorWriteLog(4, "createServerDialog");

      Dialog dialog = new Dialog(this, R.style.ServerDialog);

      dialog.setContentView(R.layout.serverdialog);

      dialog.setTitle(getLocalizedString("MSG_Settings"));

      TextView recordsServer = (TextView) dialog.findViewById(R.id.recordsserver);
      recordsServer.setText(getLocalizedString("MSG_RecordsServer"));

      final Spinner serverSpinner = (Spinner) dialog.findViewById(R.id.serverspinner);
      serverSpinner.setPrompt(getLocalizedString("MSG_ChooseARecordsServer"));
      int numServers = WelraNorLibrary.QWelraNorGetServerCount();
      String[] serverEntries = new String[numServers];
      // Entries keep the native index order, so a spinner position can be passed straight to
      // QWelraNorSetServerSaved.
      for (int i = 0; i < numServers; i++)
        serverEntries[i] = convertToUnicode(WelraNorLibrary.QWelraNorGetServer(i),localWelraNorLocaleIndex,true);

      ArrayAdapter compatServerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, serverEntries);

      serverSpinner.setAdapter(compatServerAdapter);
      // A Spinner may report this initial selection through onItemSelected. That writes back the
      // same saved index and refreshes the login screen once.
      serverSpinner.setSelection(WelraNorLibrary.QWelraNorGetServerSaved());

      serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
         {
            WelraNorLibrary.QWelraNorWriteLog(4, "serverSpinner.onItemSelected " + position);
            WelraNorLibrary.QWelraNorSetServerSaved(position);
            // Refreshes the login screen so it reflects the newly chosen server.
            updateLoginScreen();
         }
         public void onNothingSelected(AdapterView<?> parent)
         {
            WelraNorLibrary.QWelraNorWriteLog(4, "serverSpinner.onNothingSelected");
         }
      });

      TextView supportedLanguages = (TextView) dialog.findViewById(R.id.supportlanguage);
      supportedLanguages.setText(getLocalizedString("MSG_Message_SupportLanguage"));

      final Spinner languageSpinner = (Spinner) dialog.findViewById(R.id.languagespinner);
      languageSpinner.setPrompt(getLocalizedString("MSG_Message_SupportLanguage"));
      int numLanguages = WelraNorLibrary.QWelraNorGetLanguageCount();
      String[] languageEntries = new String[numLanguages];
      // Entries keep the native index order, so a spinner position can be passed straight to
      // QWelraNorSetLanguageSaved.
      for (int i = 0; i < numLanguages; i++)
        languageEntries[i] = convertToUnicode(WelraNorLibrary.QWelraNorGetLanguage(i),localWelraNorLocaleIndex,true);

      ArrayAdapter compatLanguageAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, languageEntries);

      languageSpinner.setAdapter(compatLanguageAdapter);
      // As with the server spinner, the initial selection may be reported once and stored again
      // unchanged.
      languageSpinner.setSelection(WelraNorLibrary.QWelraNorGetLanguageSaved());

      languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        {
          WelraNorLibrary.QWelraNorWriteLog(4, "languageSpinner.onItemSelected " + position);
          WelraNorLibrary.QWelraNorSetLanguageSaved(position);
          updateLoginScreen();
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
          WelraNorLibrary.QWelraNorWriteLog(4, "languageSpinner.onNothingSelected");
        }
      });

      Button done = (Button) dialog.findViewById(R.id.donebutton);
      done.setText(getLocalizedString("MSG_Button_Done"));

      done.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          removeDialog(2);
        }
      });
      // Only the Done button closes this dialog. Back presses and touches outside are ignored.
      dialog.setCancelable(false);
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }
}
