/*
 * Sends the driver app's REST calls. A caller passes a numeric call type, then path segments and
 * an optional JSON body, all as strings. accessWeldadexEngine maps the call type to a URL and an
 * HTTP method, sends the request over HttpURLConnection and packs the status code and body text
 * into a WeldadexAPIResponse. The versioned base URLs depend on Constants.country, which is read
 * again on every call. A static initializer also builds two pooled Apache HttpClient instances,
 * stored by service name in a shared concurrent map and reached through getHttpClient, while the
 * request path opens its own connection each time.
 */
package weldadex.driverapp.api;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import weldadex.driverapp.Constants;
import weldadex.driverapp.model.WeldadexAPIResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * Stateless apart from the static client map, so every member is static and each request stands
 * alone; callers are expected to run it off the main thread, since each call blocks until the
 * response is read or the timeout expires.
 */
public class WeldadexAPI 
{
	/**
	 * Keys of the httpClients map; getHttpClient only finds a client under one of these two
	 * strings.
	 */
	private static final String OPERATOR_HTTP_SERVICE = "OPERATOR_SERVICE";
	private static final String TRACKING_HTTP_SERVICE = "TRACKING_SERVICE";
	
	/**
	 * Filled once by the static initializer and then only read, so the concurrent map lets any
	 * thread look a client up without extra locking.
	 */
	private static ConcurrentMap<String, HttpClient> httpClients = new ConcurrentHashMap<String, HttpClient>();
	/**
	 * Call-type codes passed as args[0]; each selects one case of the first switch in
	 * accessWeldadexEngine, and a code with no case there, such as 33, sends nothing.
	 */
	public static final int GET_VEHICLES = 1;
	public static final int GET_ROUTES = 2;
	public static final int GET_ROUTE = 3;
	public static final int GET_WAYPOINT = 4;
	public static final int GET_TRANSACTIONS = 5;
	public static final int POST_WAYPOINT = 6;
	public static final int POST_DRIVER_LOGIN = 7;
	public static final int POST_LOCATION = 8;
	public static final int GET_APP_UPDATE = 9;
	public static final int GET_ROUTE_VERSION = 10;
	public static final int GET_ALL_ROUTE_VERSIONS = 11;
	public static final int GET_ROUTE_DETAIL = 12;
	public static final int GET_ALL_ROUTE_DETAILS = 13;
	public static final int POST_DRIVER_DEPLOYMENT_LOG = 14;
	public static final int GET_SERVER_TIME = 15;
	public static final int GET_LATEST_APP_VERSION = 16;
	public static final int POST_DRIVER_COMMENTS = 17;	
	public static final int GET_OUT_BOUNDED_ROUTES = 18;	
	public static final int POST_LOGS_TO_SERVER = 19;
	public static final int POST_GCM_REG_ID = 20;
	public static final int POST_VERIFICATION_CODE_SMS = 21;
	public static final int POST_SCANNED_PARCELS = 22;
	public static final int GET_PENDING_ORDERS = 23;
	public static final int GET_ALL_PENDING_ORDERS = 24;
	public static final int GET_FEEDER_ROUTE_START = 25;
	public static final int POST_TAG_STAMP = 26;
	public static final int POST_CLAIM_ROUTE = 27;
	public static final int POST_UNCLAIM_ROUTE = 28;
	public static final int GET_ALL_RESUP_ROUTES = 29;
	public static final int GET_RESUP_TRUCK_ROUTE_START = 30;
	public static final int GET_ROUTE_CHECKSUM_VALUE = 31;
	public static final int GET_DRIVER_CONFIG_PARAMS = 32;
	public static final int POST_DELETE_GCM_REG_ID = 34;
	
	/**
	 * HTTP method codes for the second switch. They share numbers with the call types but live in
	 * a separate variable, so GET == GET_VEHICLES causes no clash.
	 */
	public static final int POST = 2;
	public static final int PUT = 3;
	public static final int GET = 1;

	/**
	 * Connect and read timeout of every request: 180000 ms (3 minutes), as for the pooled clients.
	 */
	private static final int TIMEOUT_MILLIS = 180000;
	
	/**
	 * Builds both pooled clients at class load. Each pool is capped at 2 connections per host and
	 * 4 in total, and uses the same timeouts as the direct requests.
	 */
	static
	{
		try
		{				    
		    HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(TIMEOUT_MILLIS));
			httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, new Integer(TIMEOUT_MILLIS));
			httpParams.setParameter(CoreConnectionPNames.TCP_NODELAY, Boolean.TRUE);
			// With 2 per route and 4 total, at most two hosts can each hold their full share of
			// connections at once.
			httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(2));
			httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, new Integer(4));
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// ThreadSafeClientConnManager lets several threads share one DefaultHttpClient, with
			// requests waiting for a free pooled connection once the caps are reached.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);		
			HttpClient client = new DefaultHttpClient(cm, httpParams);
			httpClients.put(OPERATOR_HTTP_SERVICE, client);
			
			schemeRegistry = new SchemeRegistry();
			// The tracking client differs only here: plain http goes to port 9000 instead of 80,
			// while https stays on 443.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 9000));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			client = new DefaultHttpClient(cm, httpParams);
			httpClients.put(TRACKING_HTTP_SERVICE, client);
		}
		catch(Exception e)
		{
			// A failure is only printed, so the class still loads, and the map may then hold one
			// client or none.
			e.printStackTrace();
		}
	}
	
	/**
	 * args[0] is the call type, args[1] to args[3] are path segments (such as driver, route and
	 * waypoint ids), and args[4] is the request body for POST and PUT. Every index a case reads
	 * must be present, or an ArrayIndexOutOfBoundsException escapes the method. Network and URL
	 * errors are caught and printed instead of thrown, so a failure shows up as a response left
	 * unfilled by the request.
	 */
	public static WeldadexAPIResponse accessWeldadexEngine(String... args)
	{
		
		String apiBaseURI = "";
		String apiBaseURI2 = "";
		// Any country other than MY, ID, VN and DEV, including an unset one, falls through to the
		// final else.
		if(Constants.country == Constants.Country.MY)
		{
			apiBaseURI = "https://api.my.example/1.0";
		}
		else if(Constants.country == Constants.Country.ID)
		{
			apiBaseURI = "https://api.id.example/1.0";
		}
		else if(Constants.country == Constants.Country.VN)
		{
			apiBaseURI = "https://api.vn.example/1.0";
		}
		else if(Constants.country == Constants.Country.DEV)
		{
			apiBaseURI = "https://api-staging.sg.example/1.0";
		}
		else
		{
			apiBaseURI = "https://api.sg.example/1.0";
		}
		
		// Same country choice for the second base, which carries the 2.0 operator path; the call
		// type decides which base a request uses.
		if(Constants.country == Constants.Country.MY)
		{
			apiBaseURI2 = "https://api.my.example/2.0/operator";
		}
		else if(Constants.country == Constants.Country.ID)
		{
			apiBaseURI2 = "https://api.id.example/2.0/operator";
		}
		else if(Constants.country == Constants.Country.VN)
		{
			apiBaseURI2 = "https://api.vn.example/2.0/operator";
		}
		else if(Constants.country == Constants.Country.DEV)
		{
			apiBaseURI2 = "https://api-staging.sg.example/2.0/operator";
		}
		else
		{
			apiBaseURI2 = "https://api.sg.example/2.0/operator";
		}
		
		//Initialize variables
		String data = "";
		String url = "";
		int requestType = 0;
		// A non-numeric args[0] throws NumberFormatException here, before any request is made.
		int callType = Integer.valueOf(args[0]);
		// A new response object for each call; it is returned even when no request is sent, so
		// callers must check the code they get back.
		WeldadexAPIResponse apiResponse = new WeldadexAPIResponse();
		
		//Switch case for calling different API calls
		switch(callType)
		{
			// This case and the cases that use a fixed host ignore Constants.country.
			case WeldadexAPI.GET_VEHICLES:
				url = "https://operator.sg.example/vehicles";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_ALL_PENDING_ORDERS:
				// Example: args {"24", "D1"} builds apiBaseURI2 +
				// "/drivers/D1/routes/pendingorders" and sends a GET with no body.
				url = apiBaseURI2 + "/drivers/" + args[1]+ "/routes/pendingorders";
				requestType = GET;
				break;
			case WeldadexAPI.GET_PENDING_ORDERS:
				url = apiBaseURI2 + "/drivers/" + args[1]+ "/routes/"+args[2]+"/pendingorders";
				requestType = GET;
				break;
			
			case WeldadexAPI.POST_SCANNED_PARCELS:
				url = apiBaseURI2 + "/inbounds";
				requestType = POST;
				// POST cases always read the body from index 4, even when indices 2 and 3 go
				// unused, so callers must pad args to five entries, e.g. {"22", "", "", "", json}.
				data = args[4];
				break;
				
			case WeldadexAPI.POST_VERIFICATION_CODE_SMS:
				url = apiBaseURI2 + "/messaging/sms";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_GCM_REG_ID:
				url = apiBaseURI2+"/drivers/" + args[1]+"/postlogin";
				requestType = POST;
				data = args[4];
				break;
			case WeldadexAPI.POST_DELETE_GCM_REG_ID:
				url = apiBaseURI2+"/drivers/" + args[1]+"/deletegcm";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_LOGS_TO_SERVER:
				// Goes to the fixed tracking host, with the device id taken from args[2].
				url = "https://track.sg.example" + "/drivers/" + args[1] + "/deviceId/" + args[2] + "/postLogs";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.GET_OUT_BOUNDED_ROUTES:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/assignedroutes";
				requestType = GET;
				break;
			
			case WeldadexAPI.GET_APP_UPDATE:
				url = "https://www.sg.example/appupdate.json";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_DRIVER_CONFIG_PARAMS:
				url = apiBaseURI2 + "/driverapp/configcontent";
				requestType = GET;
				break;
				
			// The 1.0 base serves routes, waypoints, versions and comments, while the 2.0 base
			// serves most other calls.
			case WeldadexAPI.GET_ROUTES:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes";
				requestType = GET;
				break;
			
			case WeldadexAPI.GET_ALL_RESUP_ROUTES:
				url = apiBaseURI2 + "/v2/resupplyroutes";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_ROUTE:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/" + args[2];
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_WAYPOINT:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/" + args[2] + "/waypoints/" + args[3];
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_TRANSACTIONS:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/" + args[2] + "/waypoints/" + args[3] + "/transactions";
				requestType = GET;
				break;
				
			case WeldadexAPI.POST_WAYPOINT:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/" + args[2] + "/waypoints/" + args[3] + "/bulkUpdate";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_DRIVER_LOGIN:
				url = apiBaseURI2 + "/drivers/logindriver";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_DRIVER_DEPLOYMENT_LOG:
				url = "https://track.sg.example" + "/postDeployment";
				requestType = POST;
				data = args[4];
				break;
			
			case WeldadexAPI.POST_DRIVER_COMMENTS:
				url = apiBaseURI + "/drivers/" + args[1] + "/comments";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_LOCATION:
				url = "https://track.sg.example" + "/drivers/" + args[1] + "/updateLocation";
				requestType = POST;
				data = args[4];
				break;
			
			case WeldadexAPI.GET_ROUTE_VERSION:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/" + args[2] + "/version";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_ALL_ROUTE_VERSIONS:
				url = apiBaseURI + "/drivers/" + args[1] + "/routes/versions";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_ROUTE_DETAIL:
				// The v2 segment comes before the driver id here, not after it.
				url = apiBaseURI2 + "/drivers/v2/" + args[1] + "/routes/" + args[2];
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_ALL_ROUTE_DETAILS:
				url = apiBaseURI2 + "/drivers/v2/" + args[1] + "/routes";
				requestType = GET;
				break;
			
			case WeldadexAPI.GET_FEEDER_ROUTE_START:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/routes/" + args[2] + "/start";
				requestType = GET;
				break;
			
			// Sent as a POST with args[4] as the body, whatever its constant name says.
			case WeldadexAPI.GET_RESUP_TRUCK_ROUTE_START:
				url = apiBaseURI2 + "/resupdrivers/" + args[1] + "/resupplyroutes/" + args[2]+"/start";
				requestType = POST;
				data = args[4];
				break;
				
			// The only case that uses PUT.
			case WeldadexAPI.POST_TAG_STAMP:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/routes/" + args[2] + "/waypoints/" + args[3] + "/tagstamps";
				requestType = PUT;
				data = args[4];
				break;
			
				
			case WeldadexAPI.POST_CLAIM_ROUTE:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/claim" ;
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.POST_UNCLAIM_ROUTE:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/routes/" + args[2] + "/unclaim";
				requestType = POST;
				data = args[4];
				break;
				
			case WeldadexAPI.GET_SERVER_TIME:
				url = apiBaseURI2 + "/driverapp/getservertime";
				requestType = GET;
				break;
				
			case WeldadexAPI.GET_LATEST_APP_VERSION:
				url = apiBaseURI2 + "/driverapp/currentversion";
				requestType = GET;
				break;
			
			case WeldadexAPI.GET_ROUTE_CHECKSUM_VALUE:
				url = apiBaseURI2 + "/drivers/" + args[1] + "/routes/" + args[2] + "/checksum";
				requestType = GET;
				break;
			
				
		}
		// A requestType of 0, left by an unknown call type, matches no case, so the blank response
		// is returned.
		switch(requestType)
		{
			case GET:
				try
				{
					URL obj = new URL(url);
					// A new connection is opened for each request; none of the pooled clients
					// built above is used.
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setConnectTimeout(TIMEOUT_MILLIS);
					con.setReadTimeout(TIMEOUT_MILLIS);
					con.setRequestMethod("GET");
					// Basic credentials are sent on GET and POST; the PUT branch below sets only
					// the content type.
					con.setRequestProperty("Authorization", getB64Auth("USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER"));
					int responseCode = con.getResponseCode();
					apiResponse.setCode(responseCode);
					// Only 200 counts as success; any other code is read from the error stream like
					// a failure. A code with no error stream, such as 201 or 204, comes back alone.
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						  // readLine drops line terminators, so a multi-line body is stored as one
						  // joined string; "a\nb" becomes "ab".
						  BufferedReader in = new BufferedReader(
						          new InputStreamReader(con.getInputStream()));
						  String inputLine;
						  StringBuilder response = new StringBuilder();
						 
						  // Reads until end of stream; the BufferedReader is only closed on this
						  // normal path, not when readLine throws.
						  while ((inputLine = in.readLine()) != null) {
							  response.append(inputLine);
						  }
						  in.close();
						  apiResponse.setBody(response.toString());

						  return apiResponse;
					}
					else if(con.getErrorStream() != null)
					{
						  BufferedReader in = new BufferedReader(
						          new InputStreamReader(con.getErrorStream()));
						  String inputLine;
						  StringBuilder response = new StringBuilder();
						 
						  while ((inputLine = in.readLine()) != null) {
							  response.append(inputLine);
						  }
						  in.close();
						  apiResponse.setBody(response.toString());
						  
						  // For these three call types a 500 response also reads the normal input
						  // stream and, if that works, replaces the error body.
						  // HttpURLConnection.getInputStream throws IOException for status codes
						  // of 400 and above, in which case the catch below prints it, the method
						  // falls through to the final return, and the error body already stored
						  // stays in the response.
						  if( (callType == GET_ROUTE_DETAIL || callType==GET_ALL_ROUTE_DETAILS || callType==GET_ALL_RESUP_ROUTES ) 
						   && responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR  )
						  {
							 
							  in = new BufferedReader(new InputStreamReader(con.getInputStream()));
							  response = new StringBuilder();
							  while ((inputLine = in.readLine()) != null){
								  response.append(inputLine);
							  }
							  in.close();
							  apiResponse.setBody(response.toString());
						  }
						  return apiResponse;
						  
					}
					
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Reached after a caught exception or a code without an error stream; the code set
				// before the failure, if any, stays in the response.
				break;
			
			case POST:
				try
				{
					URL obj = new URL(url);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setConnectTimeout(TIMEOUT_MILLIS);
					con.setReadTimeout(TIMEOUT_MILLIS);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-type", "application/json");
					con.setRequestProperty("Authorization", getB64Auth("USERNAME_PLACEHOLDER","PASSWORD_PLACEHOLDER"));
					// Must come before getOutputStream so the connection accepts a request body.
					con.setDoOutput(true);
					
					// Writes data with the platform default charset; an empty data string sends an
					// empty body.
					OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
					os.write(data);
					os.flush();
					os.close();
					
					// getResponseCode finishes the request, so the body must be fully written and
					// the stream closed before this call.
					int responseCode = con.getResponseCode();
					apiResponse.setCode(responseCode);
					 if(responseCode == HttpURLConnection.HTTP_OK)
					 {
						  BufferedReader in = new BufferedReader(
						          new InputStreamReader(con.getInputStream()));
						  String inputLine;
						  StringBuilder response = new StringBuilder();
						 
						  while ((inputLine = in.readLine()) != null) {
							  response.append(inputLine);
						  }
						  in.close();
						  apiResponse.setBody(response.toString());
					  }
					  // A code with no error stream, such as 201 or 204, comes back alone.
					  else if(con.getErrorStream() != null)
					  {
						  BufferedReader in = new BufferedReader(
						          new InputStreamReader(con.getErrorStream()));
						  String inputLine;
						  StringBuilder response = new StringBuilder();
						 
						  while ((inputLine = in.readLine()) != null) {
							  response.append(inputLine);
						  }
						  in.close();
						  apiResponse.setBody(response.toString());
						  
   						  // The same 500 fallback as in the GET branch, applied to claim, unclaim
   						  // and login; a thrown IOException again leaves the error-stream body in
   						  // place.
   						  if((callType == WeldadexAPI.POST_CLAIM_ROUTE || 
							 callType == WeldadexAPI.POST_UNCLAIM_ROUTE || 
							 callType == WeldadexAPI.POST_DRIVER_LOGIN) && responseCode==HttpURLConnection.HTTP_INTERNAL_ERROR)
						  {
							  in = new BufferedReader(new InputStreamReader(con.getInputStream()));
							  response = new StringBuilder();
							  while ((inputLine = in.readLine()) != null) 
							  {
								  response.append(inputLine);
							  }
							  in.close();
							  apiResponse.setBody(response.toString());
						  }
					}
				
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Unlike GET, the POST branch never returns early; every outcome leaves through
				// the final return.
				break;
			
			case PUT:
				try
				{
					URL obj = new URL(url);
					HttpURLConnection con = (HttpURLConnection) obj.openConnection();
					con.setConnectTimeout(TIMEOUT_MILLIS);
					con.setReadTimeout(TIMEOUT_MILLIS);
					con.setRequestMethod("PUT");
					// The PUT branch reads a body only on 200; any other code leaves just the
					// status code in the response.
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/json");
					OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
					os.write(data);
					os.flush();
					os.close();
					
					int responseCode = con.getResponseCode();
					apiResponse.setCode(responseCode);
					// Without an error-stream branch, a 4xx or 5xx reply to a PUT carries no body
					// back to the caller.
					if(responseCode == HttpURLConnection.HTTP_OK)
					{
						  BufferedReader in = new BufferedReader(
						          new InputStreamReader(con.getInputStream()));
						  String inputLine;
						  StringBuilder response = new StringBuilder();
						 
						  while ((inputLine = in.readLine()) != null) {
							  response.append(inputLine);
						  }
						  in.close();
						  apiResponse.setBody(response.toString());
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
		}
		// Reached by POST, PUT, failed GET, GET without an error stream and unknown call types;
		// GET success and GET error return earlier.
		return apiResponse;
	}
	
	/**
	 * Returns null for any name other than the two registered keys, or when the static initializer
	 * failed before storing that client.
	 */
	private static HttpClient getHttpClient(String service)
	{
		return httpClients.get(service);
		
	}

	/**
	 * Builds a Basic Authorization header value from "login:pass". The bytes come from the
	 * platform default charset, and the colon means a login containing ':' cannot be split back
	 * apart unambiguously.
	 */
	private static String getB64Auth(String login, String pass) 
	{
		String source = login + ":" + pass;
		// NO_WRAP keeps the encoding on one line, as a header value requires, and URL_SAFE writes
		// '-' and '_' in place of '+' and '/'. Every 3 input bytes become 4 characters, so a
		// 6-byte source gives 8 characters after "Basic ".
		return "Basic " + Base64.encodeToString(
				source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
