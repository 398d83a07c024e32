/*
 * Sends HTTP requests, OAuth-signed when a consumer is given, to one base URL and returns each
 * response body as a string, or null when the request fails. The JSON helpers turn a map or
 * JSONObject into a JSON body and pass it to post or put, the photo methods send one multipart
 * file, and getJSON and deleteJSON only build a URL. Each request method clears and then
 * overwrites the shared ret, response and request fields, so an instance holds the state of its
 * latest call. Non-200 statuses and many exceptions also build a text report that
 * EmailErrorReportTask posts in the background to a reporting endpoint.
 */
package com.talteria.android.webservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.talteria.android.TalteriaApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	private static final String TAG = "RestClient";

	/**
	 * Base URL; each methodName is appended to it with no separator added.
	 */
	String webServiceUrl;
	//Body of the last response.
	private String ret;

	/**
	 * Overwritten by every request method, so calls on one instance share them; abort reads
	 * httpPost, which only POST methods set.
	 */
	HttpResponse response=null;
	HttpPost httpPost=null;
	HttpGet httpGet = null;
	HttpPut httpPut = null;
	HttpDelete httpDelete = null;
	DefaultHttpClient httpClient;
	HttpContext localContext;

	/**
	 * Create a RestClient that sends requests to the given url, or to the talteria.api system property when set.
	 */
	public RestClient(String url) {
		//Instantiate an HttpClient
		HttpParams myParams = new BasicHttpParams();
		// connection timeout of 10 sec
		HttpConnectionParams.setConnectionTimeout(myParams, 10000);
		// socket read timeout of 100 sec
		HttpConnectionParams.setSoTimeout(myParams, 100000);
		// With Expect: 100-continue off, the body is sent with the headers instead of after an
		// interim server reply.
		HttpProtocolParams.setUseExpectContinue(myParams, false);
		httpClient = new DefaultHttpClient(myParams);
		localContext = new BasicHttpContext();
		// The talteria.api system property wins when set; the url argument is only the fallback.
		webServiceUrl = System.getProperty("talteria.api", url);
	}

	@SuppressLint("SimpleDateFormat")
	private void sendSyncErrorEmail(Exception e, String requestObject, String method) {
		// The timestamp uses the device's default time zone; sections are split by blank lines so
		// the report reads as plain text.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String body = "Timestamp: " + strDate + "\n\n";
		body += "User: " + TalteriaApplication.getApp().getUserEmail() + "\n\n";
		body += "App Version: " + TalteriaApplication.getApp().getAppVersion() + "\n\n";
		body += "Endpoint: " + method + "\n\n";
		body += "Exception Details: \n" + e + "\n\n";
		body += "Request Details: \n" + requestObject;
		// The report is sent by an AsyncTask, so this method returns before the report goes out
		// and never blocks the failing request.
		new EmailErrorReportTask("user/report_android_client_error", body).execute();
	}

	@SuppressLint("SimpleDateFormat")
	private void sendSyncErrorEmail(HttpResponse details, String response, String requestObject, String method) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String body = "Timestamp: " + strDate + "\n\n";
		body += "User: " + TalteriaApplication.getApp().getUserEmail() + "\n\n";
		body += "App Version: " + TalteriaApplication.getApp().getAppVersion() + "\n\n";
		body += "Endpoint: " + method + "\n\n";
		body += "Server Response: \n" + details.getStatusLine() + "\n" + response + "\n\n";
		body += "Request Details: \n" + requestObject;
		new EmailErrorReportTask("user/report_android_client_error", body).execute();
	}

	/**
	 * Only String and nested Map values survive createJsonObject; the result is sent by post with
	 * error reporting on.
	 */
	public String postJSON(OAuthConsumer consumer, String methodName, Map<String, Object> params) {
		JSONObject jsonObject = createJsonObject(params);
		Log.v(TAG, "jsonObject = " + jsonObject.toString());

		return post(consumer, methodName, jsonObject.toString(), "application/json");
	}

	public String postJSON(OAuthConsumer consumer, String methodName, JSONObject jsonObject) {
		Log.v(TAG, "jsonObject = " + jsonObject.toString());

		return post(consumer, methodName, jsonObject.toString(), "application/json");
	}

	public String postPhoto(OAuthConsumer consumer, String methodName, String params, String fileLoc){

		ret=null;
		response=null;
		// params is appended after "?" as given, with no encoding, so it must already be a valid
		// query string.
		httpPost = new HttpPost(webServiceUrl + methodName + "?" + params);		
		try {
			//Create multi part entity
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			//Create ContentBody to attach a file
			FileBody imageBody =new FileBody(new File(fileLoc),"image/jpg");

			//Attach the file to multipart entity
			entity.addPart("image",imageBody);
			// The request is signed before the multipart entity is attached to it.
			if (consumer != null) {
				consumer.sign(httpPost);
			}
			httpPost.setEntity(entity);
			//Send it
			response= httpClient.execute(httpPost, localContext);    	
			//if there is a response
			if(response!=null){
				//get the return string
				ret=EntityUtils.toString(response.getEntity());
				// A non-200 reply is reported, but its body is still returned like a successful
				// one.
				if (response.getStatusLine().getStatusCode() != 200) {
					sendSyncErrorEmail(response, ret, params, methodName);
				}
			}
		} 
		catch (Exception e) {			
			// Any failure here, including a missing file, leaves ret null.
			Log.e(TAG, "HttpUtils: "+e);	
			sendSyncErrorEmail(e, params, methodName);
		}
		return ret;
	}

	public String putPhoto(OAuthConsumer consumer, String methodName, String params, String fileLoc){

		ret=null;
		response=null;
		httpPut = new HttpPut(webServiceUrl + methodName + "?" + params);		
		try {
			//Create multi part entity
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
			//Create ContentBody to attach a file
			FileBody imageBody =new FileBody(new File(fileLoc),"image/jpg");

			//Attach the file to multipart entity
			entity.addPart("image",imageBody);
			if (consumer != null) {
				consumer.sign(httpPut);
			}
			httpPut.setEntity(entity);
			//Send it
			response= httpClient.execute(httpPut, localContext);    	
			//if there is a response
			if(response!=null){
				//get the return string
				ret=EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() != 200) {
					sendSyncErrorEmail(response, ret, params, methodName);
				}
			}
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, "HttpUtils: "+fnfe);	
			sendSyncErrorEmail(fnfe, params, methodName);
			ret="notFound";
		} catch (Exception e) {			
			Log.e(TAG, "HttpUtils: "+e);	
			sendSyncErrorEmail(e, params, methodName);
		}
		return ret;
	}

	public String putJSON(OAuthConsumer consumer, String methodName, Map<String, Object> params) {
		JSONObject jsonObject = createJsonObject(params);
		Log.v(TAG, "jsonObject = " + jsonObject.toString());
		
		return put(consumer, methodName, jsonObject.toString(), "application/json");
	}
	
	public String putJSON(OAuthConsumer consumer, String methodName, JSONObject jsonObject) {
		Log.v(TAG, "jsonObject = " + jsonObject.toString());
		
		return put(consumer, methodName, jsonObject.toString(), "application/json");
	}

	/**
	 * Copies String values and recurses into Map values; any other value type is dropped without a
	 * log. Example: {a:"x", b:5, c:{d:"y"}} becomes {"a":"x","c":{"d":"y"}}. A failing entry is
	 * logged and skipped, and the rest are still copied.
	 */
	private JSONObject createJsonObject(Map<String, Object> params) {
		JSONObject result = new JSONObject();

		for (Map.Entry<String, Object> param : params.entrySet()) {

			try {
				if(param.getValue() instanceof String){
					result.put(param.getKey(), param.getValue());
				} else {
					if(param.getValue() instanceof Map) {
						result.put(param.getKey(), createJsonObject((Map<String, Object>) param.getValue()));
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "inner JSONException : " + e);
			} catch (Exception e) {
				Log.e(TAG, "Unexpected exception creating JSONObject: " + e);
			}
		}
		return result;
	}

	/**
	 * Short form used by the public JSON methods; it always reports errors.
	 */
	private String post(OAuthConsumer consumer, String methodName, String data, String contentType) {
		return post(consumer, methodName, data, contentType, true);
	}

	private String post(OAuthConsumer consumer, String methodName, String data, String contentType, boolean reportError) {
		ret=null;
		// Set on the shared client's parameters, so the cookie policy also applies to later GET
		// and DELETE calls on this instance.
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2109);
		Log.v(TAG, "webServiceUrl = " + webServiceUrl + ", methodName = " + methodName);
		httpPost = new HttpPost(webServiceUrl + methodName);
		response=null;
		StringEntity entity=null;

		// The Accept header leads with the body's own content type and then falls back to any
		// type.
		httpPost.setHeader("Accept",contentType +", text/javascript, */*");

		if (contentType != null) {
			httpPost.setHeader("Content-Type", contentType);
		} else {
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		}

		try {
			// The body is encoded as UTF-8 regardless of the content type.
			entity=new StringEntity(data,"UTF-8");
		} catch (UnsupportedCharsetException e) {
			Log.e(TAG, "HttpUtils : UnsupportedCharsetException : " + e);
			if (reportError) {
				sendSyncErrorEmail(e, data, methodName);
			}
		}
		// If the StringEntity could not be built, entity is still null and the request goes out with no
		// body.
		httpPost.setEntity(entity);

		// Logs the base URL with the raw body appended, for debugging only; the request itself is
		// not sent this way.
		Log.d(TAG,webServiceUrl+"?"+data);

		try {
			if (consumer != null) {
				consumer.sign(httpPost);
			}

			Log.v(TAG, "Before call to execute: " + System.currentTimeMillis());
			response = httpClient.execute(httpPost,localContext);
			Log.v(TAG, "After call to execute: " + System.currentTimeMillis());
			if(response != null){
				Log.v(TAG, "response is: " + response);
				long start = System.currentTimeMillis();
				Log.v(TAG, "Convert to string start: " + start);
				ret = EntityUtils.toString(response.getEntity());
				Log.v(TAG, "ret is: " + ret);
				long end = System.currentTimeMillis();
				Log.v(TAG, "Convert to string end: " + end);
				Log.v(TAG, "total time = " + (end-start));
				// A 401 reply has its body replaced by "401 Unauthorized", which the caller can
				// match. It is still non-200, so with reportError true it is also reported, and
				// the report carries that marker instead of the server's body.
				if (response.getStatusLine().getStatusCode() == 401) {
					ret = "401 Unauthorized";
				}
				if (response.getStatusLine().getStatusCode() != 200 && reportError) {
					sendSyncErrorEmail(response, ret, data, methodName);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "HttpUtils: " + e);
			// reportError false is what keeps the error-report request from reporting its own
			// failure.
			if (reportError) {
				sendSyncErrorEmail(e, data, methodName);
			}
		}
		return ret;
	}

/**
 * Same flow as post with three differences: no reportError switch, a 401 reply is not turned into
 * a marker, and consumer.sign is called without a null check, so a null consumer ends in the catch
 * below and returns null after a report.
 */
private String put(OAuthConsumer consumer, String methodName, String data, String contentType) {
		
		ret=null;
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2109);
		
		Log.v(TAG, "webServiceUrl = " + webServiceUrl + ", methodName = " + methodName);
		
		httpPut = new HttpPut(webServiceUrl + methodName);
		response=null;
		StringEntity entity=null;
		
		httpPut.setHeader("Accept",contentType +", text/javascript, */*");
		
		if (contentType != null) {
			httpPut.setHeader("Content-Type", contentType);
		} else {
			httpPut.setHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		
		try {
			entity=new StringEntity(data,"UTF-8");
		} catch (UnsupportedCharsetException e) {
			Log.e(TAG, "HttpUtils : UnsupportedCharsetException : " + e);
		}
		httpPut.setEntity(entity);
		Log.d(TAG,webServiceUrl+"?"+data);
		try {
			consumer.sign(httpPut);
			Log.v(TAG, httpPut.toString());
			
			response = httpClient.execute(httpPut,localContext);
			if(response != null){
				ret = EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() != 200) {
					sendSyncErrorEmail(response, ret, data, methodName);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "HttpUtils: "+e);
			sendSyncErrorEmail(e, data, methodName);
		}
		return ret;
	}

	/**
	 * Builds a query string from params: the first pair follows "?", the rest follow "&", and only
	 * values are URL-encoded. Example: {page:"2", q:"a b"} gives methodName?page=2&q=a+b, in the
	 * map's iteration order. Keys are used as given.
	 */
	public String getJSON(OAuthConsumer consumer, String methodName, Map<String, String> params) {

		ret=null;
		String getUrl = webServiceUrl + methodName;
		int i = 0;
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (i == 0) {
				getUrl += "?";
			} else {
				getUrl += "&";
			}
			try {
				getUrl += param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			i++;
		}

		httpGet = new HttpGet(getUrl);
		response=null;
		httpGet.setHeader("Accept","application/json, text/javascript, */*");

		Log.e(TAG, "WebGetURL: " + getUrl);

		try {
			if (consumer != null) {
				consumer.sign(httpGet);
			}
			// Executed without localContext, unlike post and put.
			response = httpClient.execute(httpGet);

		} 
		catch (Exception e) {			
			Log.e(TAG, "HttpGet execute error: "+e.getMessage());
			sendSyncErrorEmail(e, getUrl, methodName);
		}
		// Get the response entity  
		if (response != null) {
			HttpEntity entity;
			try {
				entity = response.getEntity();
				ret = EntityUtils.toString(entity);    
				if (response.getStatusLine().getStatusCode() != 200) {
					sendSyncErrorEmail(response, ret, getUrl, methodName);
				}
			} catch (IOException e) {
				Log.e(TAG, "response.getEntity error: "+e.getMessage());
			}
		}
		return ret;
	}
	
	/**
	 * Sends no error reports, and calls consumer.sign without a null check; it returns the
	 * response body whatever the status, or null on failure.
	 */
	public String deleteJSON(OAuthConsumer consumer, String methodName) {
		
		ret=null;
		response=null;
		String getUrl = webServiceUrl + methodName;
		
		httpDelete = new HttpDelete(getUrl);
		httpDelete.setHeader("Accept","application/json, text/javascript, */*");
		
		Log.e(TAG, "WebGetURL: " + getUrl);
		
		try {
			consumer.sign(httpDelete);
			
			response = httpClient.execute(httpDelete);
			
		} 
		catch (Exception e) {			
			Log.e(TAG, "httpDelete execute error: "+e.getMessage());
		}
		
		if (response != null) {
			try {
				ret = EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
				Log.e(TAG, "response.getEntity error: "+e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Serializes o with Gson and parses the text back. A value whose JSON is not an object, such
	 * as the string "abc" (JSON "\"abc\""), makes the parse throw, so null is returned.
	 */
	public JSONObject toJsonObject(Object o) {
		JSONObject object = null;
		try {
			object = new JSONObject(new Gson().toJson(o));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Opens a plain HttpURLConnection outside the shared client, so there is no OAuth signing and
	 * no cookie store. Returns the body stream only for status 200; any other status disconnects
	 * and returns null.
	 */
	public InputStream getHttpStream(String urlString) throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		if(!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();

			// The caller owns this stream and has to close it.
			if(response == HttpURLConnection.HTTP_OK){
				in = httpConn.getInputStream();
			} else {
				httpConn.disconnect();
			}
		} catch(Exception e){
			// Every failure becomes the same IOException, which keeps neither the original message
			// nor its cause.
			throw new IOException("Error connecting");
		}

		return in;
	}

	/**
	 * Clears the cookie store the shared client uses for every later request on this instance.
	 */
	public void clearCookies() {
		httpClient.getCookieStore().clear();
	}

	/**
	 * Aborts only the last POST built by post or postPhoto; if none has been built, httpPost is
	 * null and the exception is caught and printed.
	 */
	public void abort(){
		try{
			if(httpClient!=null){
				System.out.println("Abort.");
				httpPost.abort();
			}
		}catch(Exception e){
			System.out.println("Talteria: " + e);
		}
	}

	/**
	 * Posts one error report in the background. The constructor takes the endpoint first and the
	 * report text second.
	 */
	private class EmailErrorReportTask extends AsyncTask<Void, Integer, Boolean> {
		private String mBody;
		private String mMethodName;

		public EmailErrorReportTask(String methodName, String body) {
			super();
			mBody = body;
			mMethodName = methodName;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The report text travels as the single "details" field of a JSON body.
			JSONObject object = new JSONObject();
			try {
				object.put("details", mBody);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// The report is posted on a client of its own, so it leaves the fields and the
				// client of the request that failed to that request's caller; with no consumer and
				// reportError false, a failing report never triggers another report. An
				// OutOfMemoryError is swallowed so the background task does not crash.
				new RestClient(webServiceUrl).post(null, mMethodName, object.toString(), "application/json", false);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			// Always returns null, so the Boolean result carries nothing.
			return null;
		}
	}
}
