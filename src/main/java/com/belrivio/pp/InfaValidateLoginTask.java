/*
 * Checks a saved account against a list of portals fetched from an auth server and reports the
 * first portal that accepts it. On a worker thread, doInBackground builds a request URL carrying a
 * token derived from the app signing certificate, parses the returned portal list, then tries each
 * portal in order. xc portals are checked by querying player_api.php with the account's
 * credentials, m3u portals by the playlist response status and headers. onPostExecute, on the main
 * thread, copies the winning portal's type and URLs into the shared UserModel and calls
 * onLoginSuccess, while failures reach onLoginFailed from the worker thread.
 */
package com.belrivio.pp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InfaValidateLoginTask extends AsyncTask<Void, Void, InfaValidateLoginTask.InfaPortalDataObj> {

    private String username;
    private String password;
    private Context context;
    private LoginTaskResponse responseHandler;
    /**
     * Uppercase hex digits indexed by nibble value in bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The model passed in is updated in place: validateXcUser stores user_info into it and
     * onPostExecute sets its type and URLs before handing it back.
     */
    InfaMUDBHelper.UserModel userModel;


    /**
     * Credentials are copied from the model here, so later edits to its username or password do
     * not affect this task.
     */
    public InfaValidateLoginTask(Context context, LoginTaskResponse loginTaskResponse, InfaMUDBHelper.UserModel userModel) {
        this.responseHandler = loginTaskResponse;
        username = userModel.username;
        password = userModel.password;
        this.context = context;
        this.userModel = userModel;
    }

    /**
     * The token and ts come from one timestamp taken once, so both describe the same moment;
     * username and password are URL-encoded as UTF-8, and String.valueOf sends a null value as the
     * text null.
     */
    private URL getBaseUrl() throws Exception{

        String urlStr = "http://auth-server.example/p/api/portal.php";
        urlStr += "?action=geturlarr";
        long currTimeStmp = System.currentTimeMillis();
        urlStr += "&tk="+generateToken(currTimeStmp, context);
        urlStr += "&ts="+String.valueOf(currTimeStmp);
        urlStr += "&pkg="+context.getPackageName();
        urlStr += "&un="+URLEncoder.encode(String.valueOf(this.username), "UTF-8");
        urlStr += "&pw="+URLEncoder.encode(String.valueOf(this.password), "UTF-8");

        URL url = new URL(urlStr);
        return url;

    }

    private ArrayList<InfaPortalDataObj> getAllPortals(URL baseUrl) throws Exception{

        ArrayList<InfaPortalDataObj> portalUrlArr = new ArrayList<>();

        // A 10 second connect timeout is set; the whole body is read into memory line by line
        // before parsing.
        HttpURLConnection conn = (HttpURLConnection) baseUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.connect();

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8")
        );

        StringBuilder builder = new StringBuilder();

        String line;

        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        conn.disconnect();

        JSONTokener tokener = new JSONTokener(builder.toString());
        JSONObject resJsonObj = new JSONObject(tokener);
        // A missing or non-boolean status throws and propagates to doInBackground, which reports a
        // server error; status false yields an empty list, which doInBackground treats the same
        // way.
        boolean resStatus = resJsonObj.getBoolean("status");

        if(resStatus)
        {
            try
            {
                JSONArray array = resJsonObj.getJSONArray("data");

                for (int i = 0; i < array.length(); i++) {
                    // Each entry is parsed on its own, so a missing key or malformed URL drops
                    // just that entry; a missing or non-array data field leaves the whole list
                    // empty.
                    try {
                        JSONObject resDataObj = array.getJSONObject(i);
                        InfaPortalDataObj portalDataObj = new InfaPortalDataObj();
                        String portalType = resDataObj.getString("portal_type");
                        // xc entries need only baseUrl; m3u entries need all five m3u keys, and
                        // any one missing drops the entry.
                        if(portalType.equalsIgnoreCase("xc")){
                            portalDataObj.xcPortalUrl = new URL(resDataObj.getString("baseUrl"));
                            portalDataObj.accountType = "xc";
                        }
                        else if(portalType.equalsIgnoreCase("m3u")){
                            portalDataObj.accountType = "m3u";
                            portalDataObj.m3uUrl = new URL(resDataObj.getString("m3u_url"));
                            portalDataObj.m3uEpgUrl = new URL(resDataObj.getString("m3u_epg_url"));
                            portalDataObj.validContentType = resDataObj.getString("valid_content_type");
                            portalDataObj.validContentLenghtCheck = resDataObj.getBoolean("valid_content_lenght_check");
                            portalDataObj.requestMethod = resDataObj.getString("request_method");
                        }
                        portalUrlArr.add(portalDataObj);
                    } catch (Exception e) {

                    }
                }
            }
            catch (Exception e){
            }
        }

        return portalUrlArr;
    }

    /**
     * An m3u portal counts as valid when a request with the configured method returns 200 and a
     * Content-Type starting with the expected prefix, plus a Content-Length above zero if the
     * length check is on. A missing header or a non-numeric length throws, and doInBackground
     * counts that as this portal failing.
     */
    private boolean validateM3uPortal(InfaPortalDataObj portalDataObj) throws IOException {
        URL url = portalDataObj.m3uUrl;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(portalDataObj.requestMethod);
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(5000);

        if(conn.getResponseCode() == 200) {

            String contentLenght = conn.getHeaderField("Content-Length");
            String contType = conn.getHeaderField("Content-Type");
            if(contType.startsWith(portalDataObj.validContentType)) {

                if(portalDataObj.validContentLenghtCheck){

                    // For example Content-Length 0 fails here while 1024 passes; the header text
                    // is parsed as an int.
                    if(Integer.valueOf(contentLenght) > 0) {
                        return true;
                    }
                }
                else {
                    return true;
                }
            }
        }

        conn.disconnect();

        return false;
    }

    /**
     * Success needs HTTP 200 and a JSON body holding a user_info object whose auth is the string 1
     * and whose status is Active in any letter case; on success user_info is kept on userModel for
     * later saving.
     */
    private boolean validateXcUser(InfaPortalDataObj portalDataObj){

        HttpURLConnection httpConn = null;

        try{

            URL requestUrl = new URL(portalDataObj.xcPortalUrl+"/player_api.php?username="+URLEncoder.encode(String.valueOf(this.username), "UTF-8")+"&password="+URLEncoder.encode(String.valueOf(this.password), "UTF-8"));

            httpConn = (HttpURLConnection)
                    requestUrl.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setConnectTimeout(5000);
            if(httpConn.getResponseCode() == 200){
                StringBuilder response = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getInputStream()));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                br.close();
                JSONObject resObj = new JSONObject(response.toString());
                if(resObj.has("user_info")){
                    JSONObject accInfo = resObj.getJSONObject("user_info");
                    // getString throws when auth or status is missing, which lands in the
                    // JSONException branch and returns false.
                    if(accInfo.getString("auth").equals("1") && accInfo.getString("status").equalsIgnoreCase("Active")){
                        userModel.userInfo = accInfo;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else{
                    return false;
                }
            }
            else{
                // A non-200 reply has its error body read and discarded, then falls through to
                // return false.
                StringBuilder response = new StringBuilder();
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getErrorStream()));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
                br.close();
            }

        }
        catch (SocketTimeoutException stexc){

            stexc.printStackTrace();
            return false;
        }
        catch (IOException ioexc){

            ioexc.printStackTrace();
            return false;
        }
        catch (JSONException jsonexc){

            jsonexc.printStackTrace();
            return false;
        }
        catch (Exception exc){
            exc.printStackTrace();
        }
        finally {
            if(httpConn != null)
                httpConn.disconnect();
        }
        return false;
    }

    /**
     * Returns the first portal that validates, or null after calling onLoginFailed; portals are
     * tried in the server's order and the loop stops at the first success.
     */
    @Override
    protected InfaPortalDataObj doInBackground(Void... voids) {

        ArrayList<InfaPortalDataObj> portalDataArray;
        try{
            URL baseUrl = getBaseUrl();

            portalDataArray = getAllPortals(baseUrl);
            // An empty list covers both status false and a data array whose entries all failed to
            // parse.
            if(portalDataArray.isEmpty()){
                this.responseHandler.onLoginFailed("Could not get response from server. please try again");
                return null;
            }
        }
        catch (Exception exc){

            this.responseHandler.onLoginFailed("Could not get response from server. please try again");
            return null;
        }

        InfaPortalDataObj currentCheckPortal = null;

        boolean accValidation = false;
        for(InfaPortalDataObj portalDataObj : portalDataArray){
            // Holds the portal being tried so the one that breaks the loop is returned; it is
            // cleared below when none succeeded, since it would otherwise hold the last portal
            // tried.
            currentCheckPortal = portalDataObj;
            if (portalDataObj.accountType.equalsIgnoreCase("xc")){

                try{

                    if(validateXcUser(portalDataObj)){
                        accValidation = true;
                        break;
                    }

                }catch (Exception exc) {

                }

            }
            else if (portalDataObj.accountType.equalsIgnoreCase("m3u")){

                try{
                    // A thrown exception counts as this portal failing and the loop moves on to
                    // the next one.
                    if(validateM3uPortal(portalDataObj)){
                        accValidation = true;
                        break;
                    }
                }catch (Exception exc){

                }
            }
        }
        if(!accValidation){
            responseHandler.onLoginFailed("Verifique seus acesso ");
            currentCheckPortal = null;
        }
        return currentCheckPortal;

    }

    /**
     * Receives doInBackground's result on the main thread; a null result does nothing here because
     * the failure was already reported.
     */
    @Override
    protected void onPostExecute(InfaPortalDataObj validAccount) {

        if(validAccount != null){
            // Only the fields for the winning type are written, so an xc match sets url and leaves
            // m3uUrl and m3uEpgUrl as they were.
            if(validAccount.accountType.equalsIgnoreCase("xc")) {
                userModel.accountType = "xc";
                userModel.url = validAccount.xcPortalUrl.toString();
            }
            else if(validAccount.accountType.equalsIgnoreCase("m3u")){
                userModel.accountType = "m3u";
                userModel.m3uUrl = validAccount.m3uUrl.toString();
                userModel.m3uEpgUrl = validAccount.m3uEpgUrl.toString();
            }
            responseHandler.onLoginSuccess(userModel);
        }
    }

    /**
     * The token is the uppercase hex MD5 of the signing certificate's hex text followed by the
     * decimal timestamp, 32 hex characters in all. With exactly one signer its certificate bytes
     * are used; with any other count, fixed bytes are used.
     */
    private String generateToken(long timestamp, Context context)
            throws Exception{

        byte[] sigBytes;

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (packageInfo.signatures.length == 1) {
            sigBytes = packageInfo.signatures[0].toByteArray();
        }
        else {
            sigBytes = "NotAuth".getBytes();
        }

        Log.d("InfaLoginTest", "Sig : "+bytesToHex(sigBytes));

        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(bytesToHex(sigBytes).getBytes("UTF-8"));
        digest.update(String.valueOf(timestamp).getBytes("UTF-8"));
        byte[] result = digest.digest();
        return bytesToHex(result);
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; masking with 0xFF undoes
     * sign extension, so byte -89 becomes 167, whose nibbles 10 and 7 give A7.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds a DES key from the same certificate bytes that generateToken uses; DESKeySpec takes
     * the first 8 bytes and throws InvalidKeyException if fewer are given.
     */
    private SecretKey generateKey(Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            PackageManager.NameNotFoundException, InvalidKeyException {

        byte[] sigBytes;

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (packageInfo.signatures.length == 1) {
            sigBytes = packageInfo.signatures[0].toByteArray();
        }
        else {
            sigBytes = "NotAuth".getBytes();
        }

        DESKeySpec keySpec = new DESKeySpec(sigBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(keySpec);
        return key;
    }

    /**
     * Decrypts with the provider's default DES mode and padding and decodes the plaintext bytes as
     * UTF-8.
     */
    public static String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secret);
        byte[] plainTextPwdBytes = cipher.doFinal(cipherText);
        String plainText = new String(plainTextPwdBytes, "UTF-8");
        return plainText;
    }

    /**
     * One portal entry from the server list, where accountType decides which fields matter:
     * xcPortalUrl for xc, and the two m3u URLs, content type, length flag and request method for
     * m3u.
     */
    public class InfaPortalDataObj{

        String accountType = null;
        boolean validContentLenghtCheck;
        String validContentType = null;
        URL xcPortalUrl = null;
        URL m3uUrl = null;
        URL m3uEpgUrl = null;

        String requestMethod = null;
    }
}
