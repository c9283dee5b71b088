/*
 * Runs one HTTP request per instance on an AsyncTask worker, turns the reply into a typed result
 * chosen by the request kind, and reports it through the implementedMethods callbacks, while the
 * inner DownloadAllStations task fans out per-city requests and merges them. A public request
 * method such as getCities or insertComment stores the kind in CalledMethod, builds the parameter
 * map and calls execute, so an instance serves a single request because an AsyncTask executes only
 * once. doInBackground sends the map as a GET query or a request body, collapses the reply to a
 * string whose leading "!" marks failure, and passes it to elaborateData, which cuts the payload
 * out of the markup and, for known kinds, rewrites responseStr to an error message or to an empty
 * string. The parsed object reaches onBackgroundExecution on the worker thread and onPostExecution
 * on the UI thread, with responseStr as the second argument.
 */
package com.fenlatix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Type parameters: a URL string in, no progress values, and an Object result that is either a
 * parsed value or the raw reply string.
 */
class InternetAdapter extends AsyncTask<String, Void, Object> {
	private Context							context;
	private implementedMethods				mImplementedMethods;
	private implementedProgressMethods		mProgressMethods;
	/**
	 * Reply text, or an error text whose first character "!" marks failure; elaborateData later
	 * replaces it with a user-facing message, or with "" once a payload was extracted.
	 */
	private String							responseStr;
	private DownloadAllStations				mStationsDownloader;
	/**
	 * Selects the branch of elaborateData; null makes doInBackground return the raw reply. Cleared
	 * in onPostExecute and onCancelled.
	 */
	private String							CalledMethod;
	/**
	 * City whose stations are being fetched; it must be assigned before the task starts, because
	 * the getStationsInCity branch reads its id and name for every parsed station.
	 */
	private SavedCities						mCity;
	/**
	 * Parsed result kept so onPostExecute can hand it on; on that path it is the same object
	 * doInBackground returned.
	 */
	private Object							obj;

	private String							TOBikeServerUrl;
	private String							MyServerUrl;
	/**
	 * "GET" puts the parameters in the URL; any other value writes them as the request body.
	 */
	private String							RequestMethod;
	private HashMap<String, String>			parameters;
	
	InternetAdapter(Context con) {		
		// The leading "!" makes an untouched reply count as a failure.
		responseStr = "! ";
		TOBikeServerUrl = "https://www.stations-host.example/tobikestation";
		MyServerUrl = "https://www.stations-host.example/tobikestation/";
		parameters = null;
		RequestMethod = "GET";
		context = con;
	}
	
	public void setImplementedMethods(implementedMethods methods) {
	    mImplementedMethods = methods;
	}
	
	public void setImplementedProgressMethods(implementedProgressMethods methods) {
	    mProgressMethods = methods;
	}
	
	public void setRequestMethod(String method) {
	    RequestMethod = method;
	}
	
	public void setParameters(HashMap<String, String> params) {
	    parameters = params;
	}
    
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the request starts.
		if (mImplementedMethods != null) mImplementedMethods.onPreExecution();
	}

	@Override
	protected Object doInBackground(String... params) {
		try {						
			HttpURLConnection connection;
			// For GET the encoded parameters become the URL query, e.g. a base URL ending in
			// /GetRandomKey with {strUserName=a b} becomes that URL plus ?strUserName=a+b.
			if (RequestMethod.equals("GET"))
			{
			    connection = (HttpURLConnection)new URL(params[0] + getQuery(parameters)).openConnection();
			}
			else
			{
			    // Other methods send the same encoded pairs, without the "?", as a UTF-8 body, so
			    // output must be enabled before getOutputStream is called.
			    connection = (HttpURLConnection)new URL(params[0]).openConnection();
			    connection.setRequestMethod(RequestMethod);
			    
			    connection.setDoInput(true);
			    connection.setDoOutput(true);
			    // getOutputStream connects, so the timeouts are set before it here
			    connection.setConnectTimeout(5000);
			    connection.setReadTimeout(30000);

			    OutputStream os = connection.getOutputStream();
			    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			    try {
			        writer.write(getQuery(parameters));
			        writer.flush();
			    } finally {
			        writer.close();
			        os.close();
			    }
			}    
		    // On the GET path nothing has connected yet, so these are the values the request made
		    // by getResponseCode uses.
		    connection.setConnectTimeout(5000);
			connection.setReadTimeout(30000);
			
	        // getResponseCode sends the request if it has not been sent yet and waits for the
	        // status line.
	        int responseCode = connection.getResponseCode();
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	            String inputLine;
	            StringBuffer response = new StringBuffer();	
	            // Lines are joined with "\n" and the final one is removed below, so a reply of
	            // lines "a" and "b" becomes "a\nb" whatever line terminators the server used.
	            try (BufferedReader in = new BufferedReader(
	                                        new InputStreamReader(connection.getInputStream()))) {
	                while ((inputLine = in.readLine()) != null)
	                    response.append(inputLine + "\n");	
	            }
            	if (response.length() > 0) response.deleteCharAt(response.length()-1);
	            responseStr = response.toString();
	        }
	        else {
	        	connection.disconnect();
	        	// A non-200 status becomes "!Error code: " plus the code; the getCycleTracks
	        	// branch matches the exact text "!Error code: 404".
	        	responseStr ="!Error code: " + responseCode;	        	
	        }	  
        } catch (MalformedURLException ex) {
        	responseStr ="!Malformed URL Exception";
        	ex.printStackTrace();
		} catch (IOException ex) {
			// A bare "!" means failure with no detail, so the error messages built from it in
			// elaborateData end in a lone space.
			responseStr ="!";
			ex.printStackTrace();
		}
        
        // A cancelled task returns null without calling onBackgroundExecution; onCancelled reports
        // it instead.
        if (isCancelled()) return null;
        if (CalledMethod != null){
        	// elaborateData may overwrite responseStr, so the callback receives the message it
        	// produced rather than the raw reply.
        	obj = elaborateData(responseStr);
        	if (mImplementedMethods != null) mImplementedMethods.onBackgroundExecution(obj, responseStr);
        	return obj;
        }
        else {
        	// With no request kind the raw reply is both the second callback argument and the
        	// result.
        	if (mImplementedMethods != null) mImplementedMethods.onBackgroundExecution(null, responseStr);
        	return responseStr;
        }
    }

	/**
	 * Each known kind follows one pattern: a reply starting with "!" becomes a localized error
	 * message and leaves the result null (except a getCycleTracks 404), otherwise the payload
	 * between two markers is cut out and responseStr becomes "" on success or a "Wrong data
	 * format!" message when a marker is missing.
	 */
	private Object elaborateData(String res) {
		int i;
		Object tmpRes = null;
    	switch (CalledMethod){
    	case "getCities":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_cities_update_string) + " " + res.substring(1);
			}
			else{				
				// The payload lies between the text ">" with quotes and "</string> with a quote;
				// e.g. a payload "5;Alpha|7;Beta" yields two cities with ids 5 and 7 and names
				// Alpha and Beta.
				i = res.indexOf("\">\"");
				if (i != -1) {
					res = res.substring(i+3);
					i = res.indexOf("\"</string>");
					if (i != -1) {
						res = res.substring(0, i);						
						tmpRes = new ArrayList<SavedCities>();
						String[] param = res.split("\\|");
						String[] prop;
						for (String cset : param)
				        {
							// Each entry must be "id;name" with a numeric id, since prop[1] and
							// Integer.parseInt need both parts.
							prop = cset.split(";");
							// Escaped slashes are restored and two specific characters in the name
							// are removed or replaced, exactly as listed.
							prop[1] = prop[1].replace("\\/", "/");
							prop[1] = prop[1].replace("\u00ac", "");
							prop[1] = prop[1].replace('\u00c3', '\u00e0');
							((List<SavedCities>) tmpRes).add(new SavedCities(Integer.parseInt(prop[0]),prop[1],false));
				        }
						// Success is signalled to the callbacks by an empty message.
						responseStr = "";
					}	
					else {
						responseStr = context.getString(R.string.error_during_cities_update_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_cities_update_string) + " Wrong data format!";
				}
			}			
			break;
		case "getStationsInCity":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_stations_update_string) + " " + res.substring(1);
			}
			else{
				// Same markers as getCities; each "|" entry has seven ";" fields: integer, two
				// strings, integer, two doubles and a string, stored with the id and name of
				// mCity.
				i = res.indexOf("\">\"");
				if (i != -1) {
					res = res.substring(i+3);
					i = res.indexOf("\"</string>");
					if (i != -1) {
						res = res.substring(0, i);
						tmpRes = new ArrayList<SavedStations>();
						String[] param = res.split("\\|");
						String[] prop;
						for (String cset : param)
				        {
							// "&amp;" contains a ";", so it is unescaped before the split;
							// otherwise it would cut a field in two and shift every later field.
							cset = cset.replace("&amp;", "&");
							cset = cset.replace("\\/", "/");
							cset = cset.replace("\u00ac", "");
							cset = cset.replace('\u00c3', '\u00e0');
							prop = cset.split(";");
							((List<SavedStations>) tmpRes).add(new SavedStations(mCity.getId(),mCity.getCity(),Integer.parseInt(prop[0]),prop[1],prop[2],
									Integer.parseInt(prop[3]),Double.parseDouble(prop[4]),Double.parseDouble(prop[5]),prop[6]));
				        }
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_stations_update_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_stations_update_string) + " Wrong data format!";
				}
			}					
			break;
		case "getRandomKey":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_login_string) + " " + res.substring(1);
			}
			else{
				// str stays "" if the first marker is missing and keeps everything after it if
				// only the closing marker is missing; either way it is returned together with the
				// error message.
				String str = "";
				// The payload sits between x"> and </string>.
				i = res.indexOf("x\">");
				if (i != -1) {
					str = res.substring(i+3);
					i = str.indexOf("</string>");
					if (i != -1) {
						str = str.substring(0, i);
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_login_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_login_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// Parsed exactly like getRandomKey.
		case "getUserDataAPP":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_login_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("x\">");
				if (i != -1) {
					str = res.substring(i+3);
					i = str.indexOf("</string>");
					if (i != -1) {
						str = str.substring(0, i);
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_login_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_login_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		case "getStationComments":
			// The empty reply is tested first because charAt(0) below needs at least one
			// character.
			if (res.length() == 0){
				responseStr = context.getString(R.string.error_during_comments_loading_string) + " Response is empty";
			}
			else if (res.charAt(0) == '!'){				
				responseStr = context.getString(R.string.error_during_comments_loading_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				// Payload between <data> and </data>; 6 is the length of "<data>".
				i = res.indexOf("<data>");
				if (i != -1) {
					str = res.substring(i + 6);
					i = str.indexOf("</data>");
					if (i != -1) {
						str = str.substring(0, i);						
						str = str.replace("\n", "");
						// An empty payload is replaced by a placeholder record of five
						// "|"-separated fields, so the caller still gets a record to split.
						if (str.equals("")) str = "Nessun autore|"+"Nessun commento|"+"00-00-0000 00.00.00|"+"0|"+"0";
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_comments_loading_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_comments_loading_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// Same extraction as getStationComments, but newlines inside the payload are kept and an
		// empty payload stays empty.
		case "reportComment":
			if (res.length() == 0){
				responseStr = context.getString(R.string.error_in_comment_reporting_string) + " Response is empty";
			}
			else if (res.charAt(0) == '!'){				
				responseStr = context.getString(R.string.error_in_comment_reporting_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("<data>");
				if (i != -1) {
					str = res.substring(i + 6);
					i = str.indexOf("</data>");
					if (i != -1) {
						str = str.substring(0, i);						
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_in_comment_reporting_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_in_comment_reporting_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// Extracted the same way as reportComment.
		case "insertComment":
			if (res.length() == 0){
				responseStr = context.getString(R.string.error_in_comment_sending_string) + " Response is empty";
			}
			else if (res.charAt(0) == '!'){				
				responseStr = context.getString(R.string.error_in_comment_sending_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("<data>");
				if (i != -1) {
					str = res.substring(i + 6);
					i = str.indexOf("</data>");
					if (i != -1) {
						str = str.substring(0, i);						
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_in_comment_sending_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_in_comment_sending_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		case "getCycleTracks":
			if (res.startsWith("!")){
				// A 404 counts as success with empty data, so a city without a track file adds
				// nothing to the merged tracks and no error.
				if (res.equals("!Error code: 404")){ // LocalFile do not exist ==> No markers
					res = "";
					responseStr = "";
					tmpRes = res;
				}
				else{
					// Any other failure returns null, which DownloadAllStations records as a
					// download error.
					responseStr = context.getString(R.string.error_during_cycling_tracks_download_string);
					tmpRes = null;
				}					
			}
			else{
				// The file is kept whole with newlines removed, so per-city files can be
				// concatenated into one string.
				res = res.replace("\n", "");
				tmpRes = res;
				responseStr = "";
			}					
			break;
		// Payload between the <data> tags, with newlines removed.
		case "getNews":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_news_download_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("<data>");
				if (i != -1) {
					str = res.substring(i + 6);
					i = str.indexOf("</data>");
					if (i != -1) {
						str = str.substring(0, i);						
						str = str.replace("\n", "");
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_news_download_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_news_download_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// The body is returned unchanged.
		case "getEncData":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_data_download_string) + " " + res.substring(1);
			}
			else{
				responseStr = "";
				tmpRes = res;
			}
			break;
		// Same <data> extraction as reportComment.
		case "askUnlockPermission":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_permission_asking_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("<data>");
				if (i != -1) {
					str = res.substring(i + 6);
					i = str.indexOf("</data>");
					if (i != -1) {
						str = str.substring(0, i);						
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_permission_asking_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_permission_asking_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// Payload between x"> and </int>.
		case "unlockBike":
			if (res.startsWith("!")){				
				responseStr = context.getString(R.string.error_during_bike_unlocking_string) + " " + res.substring(1);
			}
			else{
				String str = "";
				i = res.indexOf("x\">");
				if (i != -1) {
					str = res.substring(i + 3);
					i = str.indexOf("</int>");
					if (i != -1) {
						str = str.substring(0, i);						
						responseStr = "";
					}
					else {
						responseStr = context.getString(R.string.error_during_bike_unlocking_string) + " Wrong data format!";
					}
				}
				else{
					responseStr = context.getString(R.string.error_during_bike_unlocking_string) + " Wrong data format!";
				}
				tmpRes = str;
			}					
			break;
		// Unknown kinds return the raw reply and leave responseStr as it is.
		default:
			tmpRes = res;
			break;
		}
	    return tmpRes;
	}
	
	@Override
    protected void onPostExecute(Object ret) {
		super.onPostExecute(ret);			
		// On this path ret and obj are the same object; onPostExecution gets it with the final
		// responseStr on the UI thread.
		if (CalledMethod != null){
			CalledMethod = null;
			if (mImplementedMethods != null) mImplementedMethods.onPostExecution(obj, responseStr);
		}
		else {
			// Without a request kind the result is passed as null and only responseStr carries the
			// reply.
			if (mImplementedMethods != null) mImplementedMethods.onPostExecution(null, responseStr);
		}
	}
	
	@Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs on the UI thread after a cancel; AsyncTask then skips onPostExecute, so this is the
        // only final callback.
        CalledMethod = null;
        if (mImplementedMethods != null) mImplementedMethods.onCancelledExecution();
	}
		
	/**
	 * Builds "k1=v1&k2=v2" with both sides URL-encoded as UTF-8, prefixed with "?" for GET; a null
	 * map gives "", so the bare URL is used. HashMap iteration order decides the order of pairs.
	 */
	private String getQuery(HashMap<String, String> input) {
	    if (input == null)
	        return "";
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    if (RequestMethod.equals("GET")) result.append('?');
	    for(Map.Entry<String, String> entry : input.entrySet()) {
	        if (first)
	            first = false;
	        else
	            result.append("&");
	
	        try {
	            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	            result.append("=");
	            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();	            
	            result.delete(0, result.length()-1);
	        }
	    }
	
	    return result.toString();
	}
	
	/**
	 * Reads a stream into one string with line breaks dropped; the reader is closed in the finally
	 * block and a read error keeps what was read so far.
	 */
	private String readStream(InputStream in) {
	    BufferedReader reader = null;
	    StringBuilder tmpString = new StringBuilder();
	    try {
	        reader = new BufferedReader(new InputStreamReader(in));
	        String line = "";
	        while ((line = reader.readLine()) != null) {
	            tmpString.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return tmpString.toString();
	}
	
	/**
	 * Each public request method sets CalledMethod, the parameters and, for some, the method
	 * before execute, because doInBackground reads them on the worker thread; the returned task
	 * lets the caller wait with get().
	 */
	public AsyncTask<String, Void, Object> getCities() {
		CalledMethod = "getCities";		
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("UsernameRivenditore", "RESELLER_USERNAME_PLACEHOLDER");
		tmpParam.put("PasswordRivenditore", "RESELLER_PASSWORD_PLACEHOLDER");
		tmpParam.put("IDPortale", "0");
		setParameters(tmpParam);		
		// execute queues the task on AsyncTask's serial executor.
		execute(TOBikeServerUrl + "/ElencoComuniPerPortaleJSON.php");
		return this;
	}
	
	public AsyncTask<String, Void, Object> getRandomKey(String strUserName) {
		CalledMethod = "getRandomKey";
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("strUserName", strUserName);
		setParameters(tmpParam);
		execute(TOBikeServerUrl + "/GetRandomKey");
		return this;
	}
	
	public AsyncTask<String, Void, Object> getUserDataAPP(String username, String lingua, String strCipherText) {
		CalledMethod = "getUserDataAPP";		
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("username", username);
		tmpParam.put("lingua", lingua);
		tmpParam.put("strCipherText", strCipherText);
		setParameters(tmpParam);
		execute(TOBikeServerUrl + "/DatiUtenteAPP");
		return this;
	}
	
	public AsyncTask<String, Void, Object> unlockBike(String strUserName, String strIdstazione, String strColonnina, String strCipherText){
		CalledMethod = "unlockBike";		
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("strUserName", strUserName);
		tmpParam.put("strIdstazione", strIdstazione);
		tmpParam.put("strColonnina", strColonnina);
		tmpParam.put("strCipherText", strCipherText);
		setParameters(tmpParam);
		execute(TOBikeServerUrl + "/MobileGetBike");
		return this;
	}
	
	/**
	 * POST request; RequestMethod must be set before execute since getQuery and doInBackground
	 * read it.
	 */
	public AsyncTask<String, Void, Object> getStationComments(int StationId) {		
		CalledMethod = "getStationComments";		
		setRequestMethod("POST");
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("station_id", "" + StationId);
		setParameters(tmpParam);
		execute(MyServerUrl + "tobikecommentsV20.php");
		return this;
	}
	
	/**
	 * The file is chosen by the default locale: ISO3 language "ita" gives "news-ita.txt", anything
	 * else "news-eng.txt". No parameters are set, so the URL is requested as is.
	 */
	public AsyncTask<String, Void, Object> getNews() {		
		CalledMethod = "getNews";		
		String news_file = "news-";
		// Language
		if (Locale.getDefault().getISO3Language().equals("ita")) news_file += "ita";
		else news_file += "eng";
		news_file += ".txt";		
		execute(MyServerUrl + news_file);		
		return this;
	}
	
	
	public AsyncTask<String, Void, Object> reportComment(String comment_id, String id_segnalatore, String id_segnalato) {		
		CalledMethod = "reportComment";		
		setRequestMethod("POST");
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("comment_id", comment_id);
		tmpParam.put("id_segnalatore", id_segnalatore);
		tmpParam.put("id_segnalato", id_segnalato);	
		setParameters(tmpParam);
		execute(MyServerUrl + "tobikereportcommentV20.php");
		return this;
	}
	
	public AsyncTask<String, Void, Object> insertComment(int station_id, String author, String text, String cell_id) {		
		CalledMethod = "insertComment";		
		setRequestMethod("POST");
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("station_id", "" + station_id);
		tmpParam.put("cell_id", cell_id);		
		tmpParam.put("author", author);
		tmpParam.put("text", text);
		setParameters(tmpParam);
		execute(MyServerUrl + "tobikeinsertcommentV20.php");
		return this;
	}
	
	/**
	 * language follows the same locale rule as getNews.
	 */
	public AsyncTask<String, Void, Object> askUnlockPermission(String username, String user_id) {		
		CalledMethod = "askUnlockPermission";
		setRequestMethod("POST");
		String language;
		// Language
		if (Locale.getDefault().getISO3Language().equals("ita")) language = "ita";
		else language = "eng";
		HashMap<String, String> tmpParam = new HashMap<>();		
		tmpParam.put("username", username);		
		tmpParam.put("user_id", user_id);
		tmpParam.put("language", language);
		setParameters(tmpParam);
		execute(MyServerUrl + "unlockpemissionV20.php");
		return this;
	}
	
	public AsyncTask<String, Void, Object> getEncData() {
		CalledMethod = "getEncData";
		// The file name comes from a string resource.
		String enc_file = context.getResources().getString(R.string.enc_data);
		execute(MyServerUrl + enc_file);		
		return this;
	}
	
	/**
	 * Called only by DownloadAllStations, which waits on the result; it runs on the thread pool
	 * because the waiting outer task occupies the serial executor, so a serially queued request
	 * would not start before get() timed out.
	 */
	private AsyncTask<String, Void, Object> getStations(SavedCities city) {		
		CalledMethod = "getStationsInCity";
		HashMap<String, String> tmpParam = new HashMap<>();
		tmpParam.put("UsernameRivenditore", "RESELLER_USERNAME_PLACEHOLDER");
		tmpParam.put("PasswordRivenditore", "RESELLER_PASSWORD_PLACEHOLDER");
		tmpParam.put("CodiceComune", "" + city.getId());
		setParameters(tmpParam);
		// Assigned before starting so the background parse can read it.
		mCity = city;
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TOBikeServerUrl + "/ElencoStazioniPerComuneJSON.php");
		return this;
	}
	
	private AsyncTask<String, Void, Object> getCycleTracks(SavedCities city) {		
		CalledMethod = "getCycleTracks";
		String local_file = "cycletracks/";
		// E.g. a city with id 12 maps to "cycletracks/12.txt".
		local_file += city.getId() + ".txt";
		mCity = city;		
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MyServerUrl + local_file);
		return this;
	}
	
	/**
	 * Inner rather than static, so it reports through the enclosing adapter's mImplementedMethods
	 * and mProgressMethods; takes the city list, publishes "percent|city" strings and returns
	 * every collected station.
	 */
	private class DownloadAllStations extends AsyncTask<List<SavedCities>, String, List<SavedStations>> {
		/**
		 * Stations from an earlier download, used as a per-city fallback; may be null.
		 */
		private List<SavedStations>	mPrevStations;
		private Context				ctx;
		/**
		 * The per-city adapters currently running, kept so onCancelled can cancel them.
		 */
		private InternetAdapter		getMyCity, getMyCycleTracks;
		/**
		 * Newline-joined error messages, at most one per city, passed to both result callbacks.
		 */
		private String				Errors = "";
		
		DownloadAllStations (Context context, List<SavedStations> stations) {
			super();
			ctx = context;
			mPrevStations = stations;
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
	        if (mImplementedMethods != null) mImplementedMethods.onPreExecution();
	    }

		@Override
		protected List<SavedStations> doInBackground(List<SavedCities>... starray) {
			List<SavedStations> allStations = new ArrayList<SavedStations>();
			boolean stations_response;
			List<String> Err = new ArrayList<String>();
			int cont=0;
			
			// Cycle track data of all cities
			StringBuilder fullCycleTrackData = new StringBuilder("");
			List<SavedCities> mCities;
			// Only the cities returned by SavedCities.getEnableCities are processed.
			mCities = SavedCities.getEnableCities(starray[0]);
			for (SavedCities city : mCities) {
				
				stations_response = false;
				if (!isCancelled()) {
					// The percentage is computed before the city's download, e.g. the second of
					// four cities (cont 1) gives "25%|" plus its name, so 100% is not published
					// here.
					publishProgress(((int)((float)cont/(mCities.size())*100)) + "%|" + city.getCity());
								
					stations_response = true;
					// New adapters each time because an AsyncTask instance runs only once.
					getMyCity = new InternetAdapter(ctx);
					getMyCycleTracks = new InternetAdapter(ctx);
					try {
						// get blocks this worker for up to 30 seconds; a null result means the
						// parse reported an error.
						List<SavedStations> response = (List<SavedStations>) getMyCity.getStations(city).get(30, TimeUnit.SECONDS);
						if (response != null) allStations.addAll(response);
						else{
							stations_response = false;
							Err.add(city.getCity() + ": " + ctx.getString(R.string.error_during_download_string));
						}
					} catch (InterruptedException e) {
						stations_response = false;
						Err.add(city.getCity() + ": " + ctx.getString(R.string.download_interrupted_string));
						e.printStackTrace();
					} catch (ExecutionException e) {
						stations_response = false;
						Err.add(city.getCity() + ": " + ctx.getString(R.string.error_during_download_string));
						e.printStackTrace();
					} catch (TimeoutException e) {
						stations_response = false;
						Err.add(city.getCity() + ": " + ctx.getString(R.string.download_interrupted_string) + ", " + ctx.getString(R.string.too_much_time_string));
						e.printStackTrace();
					}
					
					// Cycle-track errors are recorded only when the stations succeeded, so each
					// city adds at most one message.
					try {
						String response = (String) getMyCycleTracks.getCycleTracks(city).get(10, TimeUnit.SECONDS);
						// Track data of all cities is appended with no separator.
						if (response != null) fullCycleTrackData.append(response);
						else{
							if (stations_response) Err.add(city.getCity() + ": " + ctx.getString(R.string.error_during_download_string));	
						}
					} catch (InterruptedException e) {
						if (stations_response) Err.add(city.getCity() + ": " + ctx.getString(R.string.download_interrupted_string));
						e.printStackTrace();
					} catch (ExecutionException e) {
						if (stations_response) Err.add(city.getCity() + ": " + ctx.getString(R.string.error_during_download_string));
						e.printStackTrace();
					} catch (TimeoutException e) {
						if (stations_response) Err.add(city.getCity() + ": " + ctx.getString(R.string.download_interrupted_string) + ", " + ctx.getString(R.string.too_much_time_string));
						e.printStackTrace();
					}
				}
				// Keep the previous stations of a city that could not be downloaded
				if (!stations_response){
					// This also runs for cities reached after cancellation, which then keep only
					// their previous stations.
					if (mPrevStations != null){
						allStations.addAll(SavedStations.getStationsByCityId(mPrevStations, city.getId()));
					}
				}
				cont++;
			}
			// Each message ends with "\n", e.g. two failures give "A: msg\nB: msg\n".
			Errors = "";
			for (String err : Err) Errors += err + "\n";
			// Save CycleTracks
			SavedPreferences.SaveCycleTracks(ctx, fullCycleTrackData.toString());
			// Background calls
			if (mImplementedMethods != null) mImplementedMethods.onBackgroundExecution(allStations, Errors);
			return allStations;
		}
		
		@Override
        protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread with the "percent|city" string.
			if (mProgressMethods != null) mProgressMethods.onProgressExecutionUpdate(progress[0]);
        }
		
		@Override
        protected void onPostExecute(List<SavedStations> ret) {
			if (mImplementedMethods != null) mImplementedMethods.onPostExecution(ret, Errors);
		}
		
		@Override
	    protected void onCancelled(List<SavedStations> result) {
			// Also cancels the city requests in flight, with interruption allowed.
			if (getMyCity != null) getMyCity.cancel(true);
			if (getMyCycleTracks != null) getMyCycleTracks.cancel(true);
	        if (mImplementedMethods != null) mImplementedMethods.onCancelledExecution();
		}
	}
	
	/**
	 * True while the active network is connected or connecting; false when there is no active
	 * network.
	 */
	static boolean isOnline(Context mContext) {
	    ConnectivityManager cm =
	            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}	
	
	/**
	 * Public entry for the whole download, distinct from the private one-city getStations; the
	 * stored task is the one cancelGetStations cancels.
	 */
	public void getStations (Context ctx, List<SavedCities> cityList, List<SavedStations> prevList) {		
		mStationsDownloader = new DownloadAllStations(ctx, prevList);
		mStationsDownloader.execute(cityList);
	}
	
	/**
	 * Requires getStations(Context, ...) to have run first, since the field is assigned only
	 * there.
	 */
	public void cancelGetStations (boolean cancel) {
		mStationsDownloader.cancel(cancel);
	}
	
	/**
	 * Callback types taken by the setters; onPreExecution, onBackgroundExecution, onPostExecution
	 * and onCancelledExecution are called on the first, onProgressExecutionUpdate on the second.
	 */
	abstract static class implementedMethods implements InternetAdapterInterface {}
	
	abstract static class implementedProgressMethods implements InternetAdapterProgressInterface {}
	
	
}
