package com.fenlatix;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user's account on the bike-sharing service. The login data is kept in its own private file,
 * as SavedPreferences keeps its values: the username on the first line, the password on the
 * second. Every request to the service first takes a fresh random key for the user; the password
 * itself is never sent, only its HMAC-SHA256 under that key (strCipherText).
 */
class UserAccountManager {
    private static String LoginFileName="login.txt";

    private Context ctx;
    private String mUsername="~";
    private String mPassword="~";

    UserAccountManager(Context context)
    {
        ctx=context;
    }

    /** "~" when no username is stored. */
    String getUsername()
    {
        return mUsername;
    }

    /** "~" when no password is stored. */
    String getPassword()
    {
        return mPassword;
    }

    /**
     * Reads the stored login data and returns how many of the two values were read, 0 when
     * nothing is stored. An empty value reads as "~".
     */
    int readLoginData()
    {
        int read=0;
        mUsername="~";
        mPassword="~";
        FileInputStream fIS=null;
        try {
            fIS = ctx.openFileInput(LoginFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            String VLine;
            while (read<2 && (VLine = reader.readLine()) != null)
            {
                if (!VLine.equals("")) {
                    if (read==0) mUsername=VLine;
                    else         mPassword=VLine;
                }
                read++;
            }
        } catch (IOException e)
        {
            read=0;
        }finally {
            if (fIS!=null) {
                try {
                    fIS.close();
                } catch (IOException e) {
                    read=0;
                }
            }
        }
        return read;
    }

    private void saveLoginData(String username,String password)
    {
        FileOutputStream fOS=null;
        try {
            fOS = ctx.openFileOutput(LoginFileName, Context.MODE_PRIVATE);
            fOS.write((username+"\n"+password+"\n").getBytes());
        } catch (IOException e) {
            Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
        }finally {
            if (fOS!=null) {
                try {
                    fOS.flush();
                    fOS.close();
                } catch (IOException e) {
                    Toast.makeText(ctx, "ERROR IN FILE SAVING", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks for username and password (filled with the stored ones), stores them, then fetches and
     * shows the account data.
     */
    void login()
    {
        readLoginData();
        LinearLayout fields=new LinearLayout(ctx);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText textUsername=new EditText(ctx);
        textUsername.setHint(R.string.username_string);
        textUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText textPassword=new EditText(ctx);
        textPassword.setHint(R.string.password_string);
        textPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (!mUsername.equals("~")) textUsername.setText(mUsername);
        if (!mPassword.equals("~")) textPassword.setText(mPassword);
        fields.addView(textUsername);
        fields.addView(textPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.insert_username_password_string);
        builder.setView(fields);
        builder.setNegativeButton(R.string.cancel_string, null);
        builder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                saveLoginData(textUsername.getText().toString(), textPassword.getText().toString());
                readLoginData();
                withRandomKey(new KeyUser()
                {
                    @Override
                    public void useKey(String key)
                    {
                        InternetAdapter getUserData=new InternetAdapter(ctx);
                        getUserData.setImplementedMethods(new ShowAnswer());
                        getUserData.getUserDataAPP(mUsername, language(), cipherText(key, mPassword));
                    }
                });
            }
        });
        builder.create().show();
    }

    /** Sends the unlock of the bike at bikePosition of the station, then shows the answer code. */
    void UnlockBike(final int stationId, final String bikePosition)
    {
        readLoginData();
        withRandomKey(new KeyUser()
        {
            @Override
            public void useKey(String key)
            {
                InternetAdapter unlock=new InternetAdapter(ctx);
                unlock.setImplementedMethods(new ShowAnswer());
                unlock.unlockBike(mUsername, "" + stationId, bikePosition, cipherText(key, mPassword));
            }
        });
    }

    /** Downloads the developer data file and shows it as it came. */
    void getEncData()
    {
        InternetAdapter download=new InternetAdapter(ctx);
        download.setImplementedMethods(new ShowAnswer());
        download.getEncData();
    }

    private interface KeyUser
    {
        void useKey(String key);
    }

    private void withRandomKey(final KeyUser user)
    {
        InternetAdapter getKey=new InternetAdapter(ctx);
        getKey.setImplementedMethods(new ShowAnswer()
        {
            @Override
            public void onPostExecution(Object MyObj, String MyExcetpionMsg)
            {
                if (MyExcetpionMsg.equals("")) user.useKey((String) MyObj);
                else                           super.onPostExecution(MyObj, MyExcetpionMsg);
            }
        });
        getKey.getRandomKey(mUsername);
    }

    /** Shows the server's answer, or the error, in a dialog. */
    private class ShowAnswer extends InternetAdapter.implementedMethods
    {
        @Override
        public void onPreExecution() {}

        @Override
        public void onBackgroundExecution(Object MyObj, String MyExcetpionMsg) {}

        @Override
        public void onPostExecution(Object MyObj, String MyExcetpionMsg)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            if (MyExcetpionMsg.equals("")) builder.setMessage((String) MyObj);
            else                           builder.setMessage(MyExcetpionMsg);
            builder.setPositiveButton(R.string.ok_string, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        }

        @Override
        public void onCancelledExecution() {}
    }

    private static String language()
    {
        if (Locale.getDefault().getISO3Language().equals("ita")) return "ita";
        return "eng";
    }

    /** HMAC-SHA256 of the password under the random key, as lower-case hex. */
    static String cipherText(String key, String password)
    {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(password.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException | IOException e) {
            return "";
        }
    }
}
