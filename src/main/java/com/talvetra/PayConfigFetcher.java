/*
 * Fetches the payment-channel configuration from a remote server on a background thread, stores
 * the result, and later picks a payment SDK for a given price. requestPayConfigure starts the
 * thread; fetchPayConfig posts device and game fields built by fillRequestParams through
 * doHttpRequest, then parseConfig and chooseDefaultSdk turn the JSON reply into PaySdkInfo entries
 * that savePayList writes to ConfigStore. When the request or the reply fails, enableAllChannels
 * turns every channel back on instead. The engine's status moves from 1 to 2 to 3 as the fetch
 * runs. selectPaySdk reads the stored list back through loadPaySdkList and fills the static
 * candidateSdks list, which getNextPaySdkName then walks, so selectPaySdk must run first.
 */
package com.talvetra;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayConfigFetcher extends Thread {

    private static String logTag = "payReq";

    /**
     * Must be an Activity, because enableAllChannels and parseConfig cast it in order to post
     * tasks to the UI thread.
     */
    Context context = null;

    private String packageName;

    private final String baseUrl = "http://payconfig.example:12123/";
    private final String configPath = "Api/GetGameConfigInfoV4.aspx";
    /**
     * Holds the request target. It starts as baseUrl plus configPath, and fillRequestParams may
     * swap the base for a domain supplied by the engine, so the value is only settled once the
     * params have been filled.
     */
    private String hostUrl = baseUrl + configPath;

    private String extraInfo = null;

    /**
     * Private, so instances only come from requestPayConfigure. Building one sets the shared
     * engine status to 1 before the thread starts.
     */
    private PayConfigFetcher() {
        stPayEngine.getInstance().status = 1;
    }

    /**
     * Appends one key/value form field to the list that doHttpRequest URL-encodes into the POST
     * body. Keys are not checked, so adding the same key twice sends it twice.
     */
    public void addParam(List<NameValuePair> nameValuePairList, String key,
                         String value) {
        if (nameValuePairList == null) {
            nameValuePairList = new ArrayList<NameValuePair>();
        }
        nameValuePairList.add(new BasicNameValuePair(key, value));
    }

    /**
     * Runs on the caller's thread and returns at once. The fetch, the parse and the storage writes
     * all happen later on the new thread.
     */
    public static void requestPayConfigure(final Context context) {

        Util.debugi(logTag, "requestPayConfigure==>");
        PayConfigFetcher configFetcher = new PayConfigFetcher();
        configFetcher.setPackageName(context.getPackageName());
        configFetcher.setContext(context);
        configFetcher.start();
    }

    /**
     * The only work the thread does is one fetch. Nothing here retries it.
     */
    public void run() {
        super.run();
        fetchPayConfig();
    }

    /**
     * Fills the form fields in a fixed order: package, area name, area code, values from the
     * stored config JSON, channel meta-data, game version and session id. It can also replace the
     * base of hostUrl, so it has to run before the request URL is read.
     */
    private void fillRequestParams(List<NameValuePair> nvps) {

        addParam(nvps, "packageName", context.getPackageName());

        String myArea = null;
        String myAreaCode = null;
        // area name supplied by the engine, else the stored one
        Object areaParam = stPayEngine.getInstance().getParameter(null, 1001, null);
        // Engine parameter 1001 is used when it is a String. Otherwise the area saved by an
        // earlier parseConfig is sent. Either way an areaname field is always added.
        if (areaParam != null && areaParam instanceof String) {
            myArea = (String) areaParam;
            addParam(nvps, "areaname", myArea);
        } else {
            myArea = ConfigStore.getInstance(context).getArea();
            addParam(nvps, "areaname", myArea);
        }

        // domain override supplied by the engine
        Object domainParam = stPayEngine.getInstance().getParameter(null, 1000,
                null);
        if (domainParam != null && domainParam instanceof String) {
            hostUrl = domainParam + configPath;
        }

        try {
            JSONObject jsonObject = null;
            // The stored config JSON supplies the version, time and network and device fields.
            // When nothing is stored, an empty object is used and every opt call below returns its
            // default.
            if (ConfigStore.getInstance(context).getConfigJson() != null) {
                jsonObject = new JSONObject(
                        ConfigStore.getInstance(context).getConfigJson());
            } else {
                jsonObject = new JSONObject();
            }

            myAreaCode = ConfigStore.getInstance(context).getAreaCode();
            addParam(nvps, "areaCode", myAreaCode);

            // The defaults are "1.0.0" for the version, 0 for the numbers and "0000" for the three
            // string identifiers. Numbers are sent as decimal text.
            String version = jsonObject.optString("version", "1.0.0");
            addParam(nvps, "version", version);

            long time = jsonObject.optLong("time", 0);
            addParam(nvps, "time", time + "");

            int mcc = jsonObject.optInt("MCC", 0);
            addParam(nvps, "MCC", mcc + "");

            int mnc = jsonObject.optInt("MNC", 0);
            addParam(nvps, "MNC", mnc + "");

            int lac = jsonObject.optInt("LAC", 0);
            addParam(nvps, "LAC", lac + "");

            int cid = jsonObject.optInt("CID", 0);
            addParam(nvps, "CID", cid + "");

            String IMEI = jsonObject.optString("IMEI", "0000");
            addParam(nvps, "IMEI", IMEI);

            String IMSI = jsonObject.optString("IMSI", "0000");
            addParam(nvps, "IMSI", IMSI);

            String MAC = jsonObject.optString("MAC", "0000");
            addParam(nvps, "MAC", MAC);


            // umchannel
            String umChannelId = Util.getMetaValue(context, "tt_channel");
            addParam(nvps, "umchannel", umChannelId);

            // game version
            String gameVersion = GameInfo.getGameVersion(context);
            addParam(nvps, "gamever", gameVersion);

            // session id
            String sessionId = ConfigStore.getInstance(context).getSessionId();
            addParam(nvps, "sessid", sessionId);


        } catch (JSONException e) {
            // Reached when the stored JSON cannot be parsed. An empty object is used, so the same
            // field names go out with their default values and the server still gets a complete
            // form.
            JSONObject jsonObject = new JSONObject();

            myAreaCode = ConfigStore.getInstance(context).getAreaCode();
            addParam(nvps, "areaCode", myAreaCode);

            String version = jsonObject.optString("version", "1.0.0");
            addParam(nvps, "version", version);

            long time = jsonObject.optLong("time", 0);
            addParam(nvps, "time", time + "");

            int mcc = jsonObject.optInt("MCC", 0);
            addParam(nvps, "MCC", mcc + "");

            int mnc = jsonObject.optInt("MNC", 0);
            addParam(nvps, "MNC", mnc + "");

            int lac = jsonObject.optInt("LAC", 0);
            addParam(nvps, "LAC", lac + "");

            int cid = jsonObject.optInt("CID", 0);
            addParam(nvps, "CID", cid + "");

            String IMEI = jsonObject.optString("IMEI", "0000");
            addParam(nvps, "IMEI", IMEI);

            String IMSI = jsonObject.optString("IMSI", "0000");
            addParam(nvps, "IMSI", IMSI);

            String MAC = jsonObject.optString("MAC", "0000");
            addParam(nvps, "MAC", MAC);


            // umchannel
            String umChannelId = Util.getMetaValue(context, "tt_channel");
            addParam(nvps, "umchannel", umChannelId);

            // game version
            String gameVersion = GameInfo.getGameVersion(context);
            addParam(nvps, "gamever", gameVersion);

            // session id
            String sessionId = ConfigStore.getInstance(context).getSessionId();
            addParam(nvps, "sessid", sessionId);
        }

    }

    /**
     * Returns null rather than throwing when anything fails, including a URL that is null, an
     * encoding error or an I/O error. Callers have to treat null the same way as a failed request.
     */
    public HttpResponse doHttpRequest(final List<NameValuePair> params) {
        HttpResponse httpResp = null;
        try {
            // Must run before hostUrl is read below, because filling the params may replace the
            // URL's base.
            fillRequestParams(params);

            HttpPost req = null;

            Util.debugi(logTag, "KHttpThread::stHttpRequestClient cmnet");
            if (hostUrl != null) {
                Util.debugi(logTag, "KHttpThread::DoRequest begin  url="
                        + hostUrl);
                Util.debugi(logTag, "KHttpThread::postParams count="
                        + params.size());
                req = new HttpPost(hostUrl);
                UrlEncodedFormEntity urlentity = new UrlEncodedFormEntity(
                        params, HTTP.UTF_8);
                req.setEntity(urlentity);
                BasicHttpParams httpParams = new BasicHttpParams();
                // Both timeouts are in milliseconds: 100 seconds to connect and 300 seconds to
                // wait for data. A new client is created for each call, so nothing is pooled
                // between requests.
                HttpConnectionParams.setConnectionTimeout(httpParams, 100000);
                HttpConnectionParams.setSoTimeout(httpParams, 300000);

                DefaultHttpClient client = new DefaultHttpClient(httpParams);
                httpResp = client.execute(req);
            } else {
                Util.debuge(logTag, "HostUrl error:" + hostUrl);
            }
        } catch (ClientProtocolException e) {
            Util.debugi(logTag, "stHttpRequestClient ClientProtocolException:" + e.toString());
        } catch (UnsupportedEncodingException e) {
            Util.debugi(logTag, "stHttpRequestClient UnsupportedEncodingException:" + e.toString());
        } catch (IOException e) {
            Util.debugi(logTag, "stHttpRequestClient IOException:" + e.toString());
        } catch (Exception e) {
            Util.debugi(logTag, "stHttpRequestClient Exception:" + e.toString());
        }
        // Still null if an exception was caught or hostUrl was null. Otherwise it holds whatever
        // status the server sent, which the caller checks.
        return httpResp;

    }

    /**
     * Runs on the fetcher thread. Every exit path that ends the fetch sets the engine status to 3.
     * Only the JSON branch stores a new channel list; a null or non-200 response, an empty body,
     * an I/O error or a body that is not JSON-shaped calls enableAllChannels instead.
     */
    private void fetchPayConfig() {
        InputStream in = null;

        // Status 2 marks the request as in flight. The final status of 3 is set on every branch
        // below once the outcome is known.
        stPayEngine.getInstance().status = 2;
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            HttpResponse response = doHttpRequest(params);

            // A null response from doHttpRequest and any code other than 200 are handled the same
            // way: all channels are enabled and the method returns without reading a body.
            if (response != null
                    && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                in = response.getEntity().getContent();
            } else {
                enableAllChannels();
                stPayEngine.getInstance().status = 3;
                Util.debugi(logTag, "DoRequest:status="
                    + stPayEngine.getInstance().status);
                if (response != null) {
                    Util.debugi(logTag, "request response code="
                    + response.getStatusLine().getStatusCode());
                } else {
                    Util.debugi(logTag, "request response code=null");
                }
                return;
            }

            // Reads the whole body into memory before any parsing. The finally block closes the
            // stream, even on the early returns.
            String jsstring = readStream(in);
            Util.debugi(logTag, "jsstring length=" + jsstring.length());
            if (jsstring == null || jsstring.length() <= 0) {
                enableAllChannels();
                stPayEngine.getInstance().status = 3;
                Util.debugi(logTag, "DoRequest:status="
                        + stPayEngine.getInstance().status);
                return;
            }

            // This is only a shape check before parsing. For example, "reset" is 5 characters long
            // and fails it, while a body such as {"a":1,"b":2} passes and goes to the JSON parser.
            if (jsstring.length() > 10 && jsstring.contains("{")
                    && jsstring.contains("}")) {

                try {
                    JSONObject serverjsonObj = new JSONObject(jsstring);

                    Vector<PaySdkInfo> payVec = new Vector<PaySdkInfo>();
                    parseConfig(serverjsonObj, payVec);
                    // Runs only when parseConfig did not throw. It is what writes the default SDK
                    // and the stored pay list, so a JSONException leaves the previously stored
                    // list in place.
                    chooseDefaultSdk(payVec);

                } catch (JSONException e) {
                    Util.debuge(logTag,
                            "DoRequest:JSONException=" + e.toString());
                    e.printStackTrace();
                }
                // Set even after a JSONException. In that case no fallback runs, so the channels
                // keep their earlier settings.
                stPayEngine.getInstance().status = 3;
                Util.debugi(logTag, "DoRequest:status="
                        + stPayEngine.getInstance().status);
            } else {
                // The literal "reset" and every other non-JSON body end the same way: all channels
                // are enabled and the status becomes 3.
                if (jsstring.compareTo("reset") == 0) {

                    enableAllChannels();
                    stPayEngine.getInstance().status = 3;
                    Util.debugi(logTag, "DoRequest:status="
                            + stPayEngine.getInstance().status);
                } else {
                    enableAllChannels();
                    stPayEngine.getInstance().status = 3;
                    Util.debugi(logTag, "DoRequest:status="
                            + stPayEngine.getInstance().status);
                }
            }

        } catch (IOException e) {
            // Covers read errors from the body stream. It behaves like a failed request, so the
            // channels are enabled and the status becomes 3.
            enableAllChannels();
            stPayEngine.getInstance().status = 3;
            Util.debugi(logTag, "DoRequest:status="
                    + stPayEngine.getInstance().status);
            Util.debugi(logTag, e.toString());
        } finally {
            // Closes the body stream on every path that opened it. An error while closing is only
            // logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.debugi(logTag, e.toString());
                }
            }
        }

    }

    /**
     * The fallback used whenever no usable config arrives. The uu and ft flags are stored as true
     * and a ResetPayTask is posted to the UI thread, which requires context to be an Activity.
     */
    public void enableAllChannels() {
        final boolean use_uu = true;
        final boolean use_tt = true;
        final boolean use_ft = true;

        // reset
        Util.debuge(logTag, "use_tt=" + use_tt + ",use_uu=" + use_uu
                    + ",use_ft=" + use_ft);

        ConfigStore.getInstance(context).setUseUu(use_uu);
        ConfigStore.getInstance(context).setUseFt(use_ft);
        ((Activity) context).runOnUiThread(new ResetPayTask(this));
    }

    /**
     * Applies the server reply. It stores the area, the session id and the channel flags, then
     * builds one PaySdkInfo for each paysdkConfig entry whose SDK the engine knows and which has a
     * price block for the current carrier. payVec is filled in place for chooseDefaultSdk.
     */
    private void parseConfig(JSONObject jsonObject, Vector<PaySdkInfo> payVec) {
        // The reply's area is saved for later requests and is also used below to match each
        // entry's restInfoListArr against this device.
        String myArea = jsonObject.optString("myArea");
        if (myArea != null) {
            ConfigStore.getInstance(context).setArea(myArea);
        } else {
            myArea = ConfigStore.getInstance(context).getArea();
        }

        String sessionId = jsonObject.optString("sessionid");
        if (sessionId != null) {

            // Session info is kept as a JSON object under GameInfo's session key. A blank stored
            // string starts from a new object.
            String jsstring = Util.readSessionInfo();

            try {
                JSONObject jObject = null;
                String existSessId = null;
                if (jsstring != null && jsstring.length() > 0) {
                    jObject = new JSONObject(jsstring);
                    existSessId = jObject.optString(
                            GameInfo.getSessionKey(context), null);
                }
                // Writes the stored session info only when the key is missing or holds a different
                // value, so an unchanged session causes no write.
                if (existSessId == null
                        || existSessId.compareTo(sessionId) != 0) {
                    if (jObject == null) {
                        jObject = new JSONObject();
                    }
                    jObject.put(GameInfo.getSessionKey(context), sessionId);
                    Util.saveSessionInfo(jObject.toString());
                }
            } catch (Exception e) {
                // stored session info is unreadable; leave it as is
            }

            ConfigStore.getInstance(context).setSessionId(sessionId);
        }

        boolean use_ft = false;
        boolean use_tt = false;
        boolean use_uu = false;
        // A missing key reads as false, so a reply without use_uu or use_tt switches those
        // channels off.
        use_uu = jsonObject.optBoolean("use_uu");
        use_tt = jsonObject.optBoolean("use_tt");
        if (sessionId != null) {
            Util.debuge(logTag, "use_tt=" + use_tt);
            Util.debuge(logTag, "use_uu=" + use_uu);

            // Only use_uu is stored here. use_tt goes only to ApplyChannelsTask, which runs later
            // on the UI thread.
            ConfigStore.getInstance(context).setUseUu(use_uu);

            ((Activity) context).runOnUiThread(new ApplyChannelsTask(this,
                    use_uu, use_tt));
        }

        use_ft = jsonObject.optBoolean("use_ft");
        if (sessionId != null) {
            Util.debuge(logTag, "use_ft=" + use_ft);

            ConfigStore.getInstance(context).setUseFt(use_ft);
        }

        // Without a paysdkConfig array, payVec stays empty, so chooseDefaultSdk sets no default
        // and saves an empty list.
        JSONArray jsonArray = jsonObject.optJSONArray("paysdkConfig");

        if (jsonArray != null) {
            // The carrier is read once and used to choose the price block for every entry.
            int carrierid = ConfigStore.getInstance(context).getCarrier();
            for (int i = 0; i < jsonArray.length(); i++) {

                PaySdkInfo payInfo = new PaySdkInfo();
                JSONObject jobj = jsonArray.optJSONObject(i);
                if (jobj != null) {
                    JSONObject priceObj = null;
                    // The server's sdkId becomes the entry's period and defaults to 10. Throughout
                    // the selection code, a lower period means higher priority.
                    payInfo.period = jobj.optInt("sdkId", 10);
                    payInfo.sdkName = jobj.optString("sdkName", null);
                    // Entries with no sdkName, or whose name the engine cannot find, are skipped
                    // and never reach payVec.
                    if (payInfo.sdkName != null) {
                        PayBase tmpPayChannel = stPayEngine.getInstance().
                                findPaySdk(payInfo.sdkName);
                        if (tmpPayChannel == null) {
                          continue;
                        }
                    } else {
                        continue;
                    }

                    // price config per carrier
                    if (carrierid == 0) {
                        // Carrier ids 0, 1 and 2 select the keys shown. Any other id leaves
                        // priceObj null, so the entry is dropped.
                        priceObj = jobj.optJSONObject("yidong");
                    } else if (carrierid == 1) {
                        priceObj = jobj.optJSONObject("liantong");
                    } else if (carrierid == 2) {
                        priceObj = jobj.optJSONObject("dianxin");
                    } else {
                        priceObj = null;
                    }

                    // An entry is kept only when a price block exists for this carrier, even if
                    // that block has no prices or no areas.
                    if (priceObj != null) {
                        JSONArray priceArray = priceObj
                                .optJSONArray("priceListArr");

                        if (priceArray != null) {
                            for (int j = 0; j < priceArray.length(); j++) {
                                payInfo.priceList.add(priceArray.optInt(j));
                            }
                        }

                        JSONArray areaArray = priceObj
                                .optJSONArray("restInfoListArr");

                        // The first matching area row fills in the entry's rest and its hour
                        // window. With no match, enabled stays false and the entry keeps its
                        // default fields.
                        if (areaArray != null && areaArray.length() > 0) {
                            for (int j = 0; j < areaArray.length(); j++) {

                                JSONObject areaObj = areaArray.optJSONObject(j);
                                String area = areaObj.optString("area", null);
                                int rest = areaObj.optInt("rest", 0);
                                int isopen = areaObj.optInt("isopen", 0);
                                int start = areaObj.optInt("start", 0);
                                int end = areaObj.optInt("end", 24);

                                // A row matches when the areas are equal or either one is null,
                                // rest is above zero and isopen is 1. For example, myArea "A" with
                                // a row of area "A", rest 30, isopen 1, start 8 and end 22 enables
                                // the entry with that window, while a row for area "B" is skipped.
                                if (!(myArea != null && area != null
                                        && myArea.compareTo(area) != 0)
                                        && rest > 0 && isopen == 1) {
                                    Util.debugi(logTag, "name:" + payInfo.sdkName + ",validarea true");
                                    payInfo.enabled = true;
                                    payInfo.rest = rest;
                                    payInfo.start = start;
                                    payInfo.end = end;
                                    break;
                                }
                            }
                        }
                        // Disabled entries are still added here. chooseDefaultSdk can pick one of
                        // them as the default, and savePayList then drops it from storage.
                        payVec.add(payInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns the device's local hour, from 0 to 23, which selectPaySdk compares with each entry's
     * inclusive start and end.
     */
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Records the payType of the latest selectPaySdk call.
     */
    private static int currentPayType = 0;
    /**
     * Shared between selectPaySdk, which clears and refills it, and getNextPaySdkName, which reads
     * it. Each selection replaces the previous list.
     */
    private static ArrayList<PaySdkInfo> candidateSdks = new ArrayList<PaySdkInfo>();

    /**
     * Clears every channel's flag so that markPayFlag can show which channels the stored config
     * mentions.
     */
    private static void resetPayFlags(PayBase[] payArray) {
        if (payArray != null) {
            for (PayBase pay : payArray) {
                if (pay != null) {
                    pay.flag = 0;
                }
            }
        }
    }

    /**
     * Sets the flag on the first channel whose name matches. It returns false when the array or
     * name is null or when no channel matches, and callers use that result to drop the config
     * entry.
     */
    private static boolean markPayFlag(PayBase[] payArray, String name, int flag) {
        if (payArray != null && name != null) {
            // search and mark
            boolean ret = false;
            for (PayBase pay : payArray) {
                if (pay != null && pay.name().compareTo(name) == 0) {
                    pay.flag = flag;
                    ret = true;
                    break;
                }
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Returns the name of the SDK that can take payType with the lowest period, or null. For each
     * stored entry it checks that the channel is present, that rest exceeds payType, that the hour
     * falls in the window and that payType is in the price list. payVec is a fresh copy from
     * loadPaySdkList, so the edits below are never saved.
     */
    public static String selectPaySdk(Context context, int payType, PayBase[] payArray) {

        String retpayname = null;
        Vector<PaySdkInfo> payVec = PayConfigFetcher.loadPaySdkList(context);
        if (payVec != null) {
            final int now = PayConfigFetcher.currentHour();
            currentPayType = payType;
            candidateSdks.clear();
            // Flags must be cleared before the loop, because after it any flag still at 0 marks a
            // channel the config does not mention.
            resetPayFlags(payArray);

            PaySdkInfo retsdk = null;
            for (int i = 0; i < payVec.size(); i++) {
                Util.debugi(logTag, "now:" + now + ",pay" + (i + 1) + ":" + payType);
                PaySdkInfo sdkinfo = payVec.get(i);
                sdkinfo.state = 1;
                // An entry whose SDK is not in payArray gets state -1 and is removed after the
                // loop.
                if (!markPayFlag(payArray, sdkinfo.sdkName, 1)) {
                    sdkinfo.state = -1;
                    continue;
                }
                Util.debugi(logTag, "sdkinfo name:" + sdkinfo.sdkName + ",rest:" + sdkinfo.rest + ",start:" + sdkinfo.start + ",end:" + sdkinfo.end);
                // rest must be strictly greater than payType, and the window includes both ends
                // unless start or end is negative. For example, with rest 50, start 8 and end 22,
                // payType 10 at hour 14 passes, while payType 50 or hour 23 fails.
                if (sdkinfo.rest > payType
                    && (sdkinfo.start < 0 || sdkinfo.end < 0
                            || now >= sdkinfo.start && now <= sdkinfo.end)) {
                    sdkinfo.inRange = true;
                    sdkinfo.state = 2;
                } else {
                    sdkinfo.inRange = false;
                    continue;
                }

                // Each matching price adds the entry to candidateSdks. retsdk keeps the lowest
                // period, and on a tie the earlier entry stays.
                for (int j = 0; j < sdkinfo.priceList.size(); j++) {
                    if (payType == sdkinfo.priceList.get(j)) {
                        candidateSdks.add(sdkinfo);
                        if (retsdk == null || retsdk.period > sdkinfo.period) {
                            Util.debugi(logTag, "sdkinfo name:" + sdkinfo.sdkName + ",retsdk:" + sdkinfo);
                            retsdk = sdkinfo;
                        }
                    }
                }
            }
            // remove entries whose pay channel is not in payArray
            Iterator<PaySdkInfo> infoIterator = payVec.iterator();
            // Drops the entries marked -1 so that payVec only lists channels present in payArray.
            while (infoIterator.hasNext()) {
                if (infoIterator.next().state == -1) {
                    infoIterator.remove();
                }
            }
            // Unlisted channels get periods counting down from the array length. For example, with
            // 3 channels where the first and third are unlisted, they get periods 3 and 2 in that
            // order.
            int period = payArray.length;
            // add pay channels missing from the config
            for (PayBase pay : payArray) {
                if (pay != null && pay.flag == 0) {
                    PaySdkInfo info = new PaySdkInfo();
                    info.state = 0;
                    info.sdkName = pay.name();
                    info.inRange = false;
                    info.period = period--;
                    payVec.add(info);
                }
            }

            // The order set here by PeriodComparator is the order getNextPaySdkName steps through.
            Collections.sort(candidateSdks, new PeriodComparator());
            StringBuffer logBuffer = new StringBuffer();
            Iterator<PaySdkInfo> iterator = candidateSdks.iterator();
            while (iterator.hasNext()) {
                logBuffer.append(iterator.next().sdkName + ",");
            }

            Util.debugi(logTag, "sdk period:" + logBuffer);
            if (retsdk != null) {
                retpayname = retsdk.sdkName;
            }
        } else {
            retpayname = null;
        }

        return retpayname;
    }

    /**
     * Steps through candidateSdks as sorted by the last selectPaySdk call. With candidates A, B
     * and C, null gives A, "A" gives B, and both "C" and an unknown name give null.
     */
    public static String getNextPaySdkName(String paySdkName) {
        String retpaySdkName = null;
        if (candidateSdks == null || candidateSdks.size() <= 0) {
            return null;
        }
        Util.debugi(logTag, "getNextPaySdkName currentSdkName:" + paySdkName);
        // A null name means no SDK has been tried yet, so the first candidate is returned.
        if (paySdkName == null) {
            return candidateSdks.get(0).sdkName;
        }
        for (int i = 0; i < candidateSdks.size(); i++) {
            if (candidateSdks.get(i) != null && paySdkName.compareTo(candidateSdks.get(i).sdkName) == 0) {
                if ((i + 1) < candidateSdks.size() && candidateSdks.get(i + 1) != null) {
                    retpaySdkName = candidateSdks.get(i + 1).sdkName;
                    break;
                }
            }
        }
        return retpaySdkName;
    }

    /**
     * Rebuilds the list saved by savePayList and marks every entry enabled. It returns null when
     * nothing is stored. On a parse error it returns the entries read before the error.
     */
    public static Vector<PaySdkInfo> loadPaySdkList(Context context) {
        Vector<PaySdkInfo> payVec = new Vector<PaySdkInfo>();
        String paystring = ConfigStore.getInstance(context).getPaySdkJson();
        Util.debugi(logTag, "paystring:" + paystring);
        try {
            if (paystring != null && paystring.length() != 0) {
                JSONArray jsonArray = new JSONArray(paystring);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject pobj = jsonArray.optJSONObject(i);
                    PaySdkInfo pinfo = new PaySdkInfo();
                    pinfo.end = pobj.optInt("end");
                    pinfo.start = pobj.optInt("start");
                    // Reads the same key name that savePayList writes, so the two must change
                    // together.
                    pinfo.period = pobj.optInt("peroid");
                    pinfo.sdkName = pobj.optString("name");
                    pinfo.rest = pobj.optInt("rest");
                    pinfo.enabled = true;
                    // Unlike the opt reads, a missing pricelist throws here and ends the loop,
                    // keeping only the earlier entries.
                    JSONArray prices = pobj.getJSONArray("pricelist");
                    for (int p = 0; p < prices.length(); p++) {
                        pinfo.priceList.add(prices.getInt(p));
                    }
                    payVec.add(pinfo);
                }
            } else {
                // selectPaySdk treats null as having no stored config and returns no SDK.
                payVec = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payVec;
    }

    /**
     * Replaces the stored list with the enabled entries only, using the keys that loadPaySdkList
     * reads back. A null vector leaves the stored value unchanged.
     */
    private void savePayList(Vector<PaySdkInfo> payVec) {
        if (payVec != null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < payVec.size(); i++) {
                PaySdkInfo pinfo = payVec.get(i);
                // Disabled entries are left out, so after a reload every stored entry counts as
                // enabled.
                if (pinfo.enabled) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("start", pinfo.start);
                        obj.put("end", pinfo.end);
                        obj.put("peroid", pinfo.period);
                        obj.put("name", pinfo.sdkName);
                        obj.put("rest", pinfo.rest);
                        JSONArray prices = new JSONArray();
                        for (int j = 0; j < pinfo.priceList.size(); j++) {
                            prices.put(pinfo.priceList.get(j));
                        }
                        obj.put("pricelist", prices);
                        jsonArray.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            ConfigStore.getInstance(context).setPaySdkJson(
                    jsonArray.toString());
        }
    }

    /**
     * Picks the entry with the lowest period as the server default, stores its name and then saves
     * the enabled entries. The default may come from a disabled entry, because the period check
     * runs before the enabled test.
     */
    private void chooseDefaultSdk(Vector<PaySdkInfo> payVec) {
        PaySdkInfo defaultInfo = null;
        Hashtable<Integer, PriceCandidate> hash = new Hashtable<Integer, PriceCandidate>();
        for (int i = 0; i < payVec.size(); i++) {
            PaySdkInfo pinfo = payVec.elementAt(i);
            // A strict comparison means that on a tie the earlier entry stays the default. For
            // example, periods 5, 3 and 3 select the second entry.
            if (defaultInfo == null) {
                defaultInfo = pinfo;
            } else {
                if (defaultInfo.period > pinfo.period) {
                    defaultInfo = pinfo;
                }
            }
            if (pinfo.enabled) {
                for (int j = 0; j < pinfo.priceList.size(); j++) {
                    int price = pinfo.priceList.elementAt(j);
                    PriceCandidate pcandi = hash.get(price);
                    if (pcandi == null) {
                        PriceCandidate candidate = new PriceCandidate(price,
                                pinfo.sdkName, pinfo.period);
                        hash.put(price, candidate);
                    } else if (pcandi.period > pinfo.period && pinfo.rest > price) {
                        PriceCandidate candidate = new PriceCandidate(price,
                                pinfo.sdkName, pinfo.period);
                        hash.put(price, candidate);
                    }
                }
            }
        }

        if (defaultInfo != null) {
            Util.debugi(logTag, "default Server sdk:" + defaultInfo.sdkName);
            ConfigStore.getInstance(context).setDefaultSdk(defaultInfo.sdkName);
        }

        // Runs even when payVec is empty, in which case an empty array is stored and later
        // selections return null.
        savePayList(payVec);
    }

    /**
     * Reads until end of stream in 4 KB chunks and returns the text. An empty stream gives "", not
     * null.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        StringBuilder result = new StringBuilder();
        while (true) {
            int len = inputStream.read(buffer, 0, buffer.length);
            if (len == -1) {
                break;
            }
            // Each chunk is decoded with the platform's default charset.
            result.append(new String(buffer, 0, len));
        }
        return result.toString();
    }

    public void setPackageName(String name) {
        this.packageName = name;
    }

    public void setContext(Context con) {
        this.context = con;
    }

    /**
     * Holds one price together with the SDK name and period offered for it.
     */
    class PriceCandidate {
        public PriceCandidate(int price, String name, int period) {
            this.price = price;
            this.sdkName = name;
            this.period = period;
        }

        int price;
        String sdkName;
        int period;
    }

}
