/*
 * Checks a key online by building a device id and sending the key, the id and the reinstall flag
 * in a GET request. The reply is mapped to VALID_KEY, INVALID_KEY or TEMPORARY_ERROR for
 * LicenseChecker. A response without "200 OK" or any exception gives TEMPORARY_ERROR; otherwise
 * the XML is parsed with VerifyResponseHandler, and only an exact match with the
 * key_verified_response string counts as valid. Each call uses its own HTTP client and shuts down
 * its connection manager in finally.
 */
package com.galrovex.nrg.player.license2;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.xml.XmlParseException;

import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LicenseVerifier {
  private Context context;

  static final int VALID_KEY = 0;
  static final int INVALID_KEY = 1;
  static final int TEMPORARY_ERROR = 2;

  private Resources resources;

  private SAXParser saxParser;

  /**
   * Static, so every instance shares the id built by the latest request.
   */
  private static String deviceUuid;

  /**
   * Throws if no SAX parser can be created, and LicenseChecker turns that into TEMPORARY_ERROR.
   */
  public LicenseVerifier(Context context) throws Exception{
    resources = context.getResources();
    this.context = context;
    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
    saxParser = saxParserFactory.newSAXParser();
  }

  public final int requestVerification(String key, boolean reinstall) {
    DefaultHttpClient client = new DefaultHttpClient();
    HttpResponse response;
    try {
      String devicemUmberUuid = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
      String androidDeviceUuid = "" + Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
      // The high half of the UUID is the hash of the ANDROID_ID string. The low half has the
      // device id string's hash shifted into its upper 32 bits, ORed with the hash of "null". The
      // "" prefixes make a null value hash as the text "null".
      deviceUuid = new UUID(androidDeviceUuid.hashCode(),
              ((long) devicemUmberUuid.hashCode() << 32) | "null".hashCode()).toString();

      HttpGet get = new HttpGet(resources.getString(R.string.verify_key_host) +
          String.format(resources.getString(R.string.verify_key_url), key, deviceUuid, reinstall));
      response = client.execute(get);
      // Success is judged by the status line text containing "200 OK".
      boolean responseOK = response.getStatusLine().toString().contains("200 OK");
          
      if (!responseOK) {
        return TEMPORARY_ERROR;
      }

      final VerifyResponseHandler verifyResponseHandler = new VerifyResponseHandler();
      try {
        saxParser.parse(response.getEntity().getContent(), verifyResponseHandler);
      } catch (XmlParseException e) {
        // ignored; whatever result was read so far is checked below
      }

      // A missing verify_response element leaves the result null, which never equals the resource
      // string, so the reply counts as INVALID_KEY.
      return resources.getString(R.string.key_verified_response).equals(verifyResponseHandler.getVerifyResult()) ?
        VALID_KEY : INVALID_KEY;
    } catch (Exception e) {
      return TEMPORARY_ERROR;
    } finally {
      client.getConnectionManager().shutdown();
    }
  }
}
