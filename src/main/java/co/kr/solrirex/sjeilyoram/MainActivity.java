/*
 * Starts the Cordova web app after checking runtime permissions, and keeps a small JSON file in
 * private storage describing the phone's authentication state. onCreate reads optional launch
 * extras into TargetID and the visit page URL. checkDangerousPerm then either proceeds at once or
 * asks for permissions and resumes in onRequestPermissionsResult. Proceeding means setDB, then
 * loading the visit page or Cordova's launch URL. On a first run setDB also starts
 * JSONParseByPhone, which asks the server about the phone number, writes the JSON file and clears
 * the IsFirst preference so later runs skip that request.
 */
package co.kr.solrirex.sjeilyoram;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    public final static int REQUEST_CODE = 65635;

    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    private SharedPreferences mPref;
    private String ServiceURL = "service.example";// 뒤에 슬러쉬 넣지 마세요.
    private String DBPathFileName = "";
    private String PhoneNumber = "";
    private File DBFile;
    private Boolean isFirstAct = true;   // 이 App이 처음 실행되는 것인지
    private String TargetID="";
    private String ActMode="";
    final int PERMISSION_CODE = 34354;
    private String visitUrl = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without extras b is null and the NullPointerException is swallowed, leaving TargetID,
        // ActMode and visitUrl empty so the launch URL is used.
        try {
            Bundle b = getIntent().getExtras();
            this.TargetID = NullToString(b.getString("targetID"));
            this.ActMode = NullToString(b.getString("actMode"));
            this.visitUrl = "https://" + ServiceURL + "/ActMode/VisitWrite.cshtml?targetId=" + TargetID;
        } catch (Exception e) {

        }
        // super.onCreate fills Cordova's launchUrl and prepares the web view, so the permission
        // check, which may call loadUrl, must come after it.
        super.onCreate(savedInstanceState);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before checkDangerousPerm because setDB, which that may call, uses this flag to
        // decide whether to build the local file.
        isFirstAct = mPref.getBoolean("IsFirst", true);
        Log.d("isFirstAct",isFirstAct.toString());

        checkDangerousPerm();

        checkOverLayPerm();

    }

    /**
     * Maps null and the empty string alike to "", so callers handle only one form of missing
     * value.
     */
    private String NullToString(String _checkString) {
        String _returnValue = "";
        if (_checkString == null || _checkString.length() == 0) {
            _returnValue = "";
        } else {
            _returnValue = _checkString;
        }
        return _returnValue;
    }

    public void checkDangerousPerm() {
        // Below API 23 permissions are granted at install, so the page loads at once. Otherwise
        // all six must already be granted; if any is missing, all six are requested and loading
        // waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                setDB();
                if (TargetID != "") {
                    loadUrl(visitUrl);
                } else {
                    loadUrl(launchUrl);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_CODE);
            }
        } else {
            setDB();
            if (TargetID != "") {
                loadUrl(visitUrl);
            } else {
                loadUrl(launchUrl);
            }
        }
    }
    /**
     * When the app may not draw over other apps, opens the system settings page for this package;
     * the answer comes back to onActivityResult under OVERLAY_PERMISSION_REQ_CODE.
     */
    public void checkOverLayPerm() {
        //권한 도 같이 넣어 줌.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result, CAMERA, is checked, so the page loads even if the other
            // permissions were denied; if CAMERA is denied, nothing loads.
            case PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same sequence as in checkDangerousPerm when the permissions were already
                    // held.
                    setDB();
                    if (TargetID != "") {
                        loadUrl(visitUrl);
                    } else {
                        loadUrl(launchUrl);
                    }
                }
                break;
        }
    }

    /**
     * Loads the phone number, makes sure the local JSON file exists, and on a first run starts the
     * server request that fills it.
     */
    private void setDB() {
        // 폰번호 세텅
        try {
            // A null number or a missing permission throws inside this try, leaving PhoneNumber
            // unchanged, which is "" on the first call.
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.PhoneNumber = mTelephonyManager.getLine1Number();
            // Example: "+821012345678" becomes "01012345678".
            if (this.PhoneNumber.startsWith("+82")){
                this.PhoneNumber = this.PhoneNumber.replace("+82","0");
            }
            Log.d("phonenumber",this.PhoneNumber);
        } catch (Exception err) {
            Log.d("errPhone",err.toString());
        }

        // 저장될 경로 세팅
        this.DBPathFileName = this.getFileStreamPath("v6database.db").getAbsolutePath();
        // getFileStreamPath points into the app's private files folder, so this file needs no
        // storage permission.
        this.DBFile = new File(this.DBPathFileName);

        // JSONParseByPhone writes the file in onPostExecute on the UI thread, which can't run
        // until setDB returns. The read below therefore still sees the file as it was before the
        // request; on a first run that is empty, and parsing fails into the catch.
        if (isFirstAct) {   // 처음 실행되는 것이라면..
            if (!DBFile.exists()) { // local db파일 없다면 새로 만들어 주어야 함.
                try {
                    Log.d("file","created");
                    DBFile.createNewFile();
                } catch (IOException err) {
                    err.printStackTrace();
                    Log.d("errMakeDB",err.toString());
                }
            }
            // DB Json 새로 만들어야 함.
            new JSONParseByPhone().execute();
        }

        String data = GetContentDB(DBFile);

        try {
            JSONObject jObj = new JSONObject(data);

            // get throws when a key is missing, which the catch below also absorbs.
            String USE_AUTH = jObj.get("USE_AUTH").toString();
            String USE_PHONENUMBER = jObj.get("USE_PHONENUMBER").toString();

            if (USE_AUTH.equalsIgnoreCase("true")) {
                if (!PhoneNumber.equalsIgnoreCase(USE_PHONENUMBER)) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();  // 돌다가 없으니까. error
        }

        Log.d("isFirstAct",isFirstAct.toString());

    }

    /**
     * Joins the lines with their line breaks dropped; a null or absent file gives "", and a read
     * error returns whatever was read before it.
     */
    private String GetContentDB(File file) {
        String rsltContent = "";

        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
                String temp;
                while ((temp = bufferReader.readLine()) != null) {
                    rsltContent += temp;
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rsltContent;
    }

    /**
     * Overwrites, not appends, and only an existing file. Returns false when the file is null or
     * missing or the content is null; otherwise true, since write errors are only printed.
     */
    private boolean writeFile(File file, byte[] file_content) {
        boolean result = false;
        if (file != null && file.exists() && file_content != null) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                try {
                    fos.write(file_content);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            result = true;
        }

        return result;
    }

    /**
     * Sends PhoneNumber to the server's phone authentication handler off the UI thread and turns
     * the answer into the local JSON file.
     */
    private class JSONParseByPhone extends AsyncTask<String, String, JSONObject> {
        // onPreExecute는 백그라운드 스레드가 실행되기 전에 UI 스레드에서 실행된다.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 핸들러가 비동기로 통신을 수행한다.
        @Override
        protected JSONObject doInBackground(String... args) {
            // JSONParser gets the URL, the parameter name and the phone number; setDB sets
            // PhoneNumber before it starts this task.
            JSONParser jParser = new JSONParser();

            return jParser.getJSONFromUrl("https://" + ServiceURL + "/handler/PhoneAuthJSon.asmx/CheckPhoneAuthSend", "paramHandphone",
                    PhoneNumber);
        }

        // 통신이 완료되면 호출됩니다.
        // 결과에 따른 UI 수정은 여기서 합니다.
        @Override
        protected void onPostExecute(JSONObject json) {
            // Fallback content, written when the answer can't be read: only USE_URL is filled and
            // every other field stays empty.
            String content = "{\"USE_URL\":\"" + ServiceURL + "\",\"USE_PHONENUMBER\":\"\",\"USE_PID\":\"\",\"USE_AUTH\":\"\","
                    + "\"USE_AGENT\":\"\",\"USE_AGENT_PRIVATE\":\"\",\"USE_AGENT_MASTER\":\"\",\"AGENT_POS\":\"\",\"PUSH_COMPANY_KEY\":\"\","
                    + "\"USER_ETC1\":\"\",\"USER_ETC2\":\"\",\"USER_ETC3\":\"\",\"USER_ETC4\":\"\",\"USER_ETC5\":\"\",\"USER_ETC6\":\"\",\"USER_ETC7\":\"\",\"USER_ETC8\":\"\",\"USER_ETC9\":\"\","
                    + "\"USER_ETC10\":\"\",\"USER_ETC11\":\"\",\"USER_ETC12\":\"\",\"USER_ETC13\":\"\",\"USER_ETC14\":\"\","
                    + "\"USER_ETC15\":\"\",\"USER_ETC16\":\"\",\"USER_ETC17\":\"\",\"USER_ETC18\":\"\",\"USER_ETC19\":\"\","
                    + "\"USER_ETC20\":\"\"}";

            try {
                // The answer holds its payload as a JSON string under "d", so it is parsed a
                // second time to get result and id. A null answer or a missing key jumps to the
                // catches and keeps the fallback.
                String jSonStr = json.getString("d");
                JSONObject dObj = new JSONObject(jSonStr);
                String result = dObj.getString("result");
                String id = dObj.getString("id");

                // result becomes USE_AUTH, which setDB later compares with "true", and the phone
                // number goes into both USE_PHONENUMBER and USER_ETC10.
                content = "{\"USE_URL\":\"" + ServiceURL + "\",\"USE_PHONENUMBER\":\"" + PhoneNumber + "\",\"USE_PID\":\"" + id
                        + "\",\"USE_AUTH\":\"" + result + "\",\"USE_AGENT\":\"false\","
                        + "\"USE_AGENT_PRIVATE\":\"false\",\"USE_AGENT_MASTER\":\"false\",\"AGENT_POS\":\"center\",\"PUSH_COMPANY_KEY\":\"\","
                        + "\"USER_ETC1\":\"\",\"USER_ETC2\":\"\",\"USER_ETC3\":\"\",\"USER_ETC4\":\"\",\"USER_ETC5\":\"\",\"USER_ETC6\":\"\",\"USER_ETC7\":\"\",\"USER_ETC8\":\"\",\"USER_ETC9\":\"\","
                        + "\"USER_ETC10\":\"" + PhoneNumber + "\",\"USER_ETC11\":\"\",\"USER_ETC12\":\"\",\"USER_ETC13\":\"\",\"USER_ETC14\":\"\","
                        + "\"USER_ETC15\":\"\",\"USER_ETC16\":\"\",\"USER_ETC17\":\"\",\"USER_ETC18\":\"\",\"USER_ETC19\":\"\","
                        + "\"USER_ETC20\":\"\"}";

                Log.d("phoneStr", content);

                // Once IsFirst is false, later launches skip this request and setDB only reads the
                // file; commit stores the flag synchronously.
                if (writeFile(DBFile, content.getBytes())) {
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putBoolean("IsFirst",false);
                    editor.commit();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (writeFile(DBFile, content.getBytes())) {  // 둘다 결국 여기로 수렴.
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("IsFirst",false);
                editor.commit();
            }
        }
    }

}
