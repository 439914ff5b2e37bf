/*
 * Handles one scanned card or badge number against the shared BusinessLogic, on its own thread via
 * run. sendInput first checks readiness and session state. It then either unlocks the door for a
 * matching employee badge, or stores the scan as the current employee's badge in employee mode.
 * Otherwise it posts a JSON swipe request to the verify server's /vend/swiper/ path. The reply's
 * "result" field chooses between openDoor and badCard, while a non-200 status or any exception
 * ends in cannotConnect. Most kserver reads and writes sit inside synchronized(kserver), but the
 * HTTP request runs outside it.
 */
package com.quareria.cart;

import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class BarcodeReader implements Runnable {
	
	private final String TAG = this.getClass().getSimpleName();

	BusinessLogic kserver;
	/**
	 * When true the scan is sent with cardType "employer" and the raw number as stripe; otherwise
	 * cardType is "Barcode" and the stripe gets a "Barcode:" prefix.
	 */
	private boolean hid;
	private CardService cardService = null;

	private final String customer_id;
	
	String server = "";
	int serial = 0;
	
	String card_number = "";
	
	/**
	 * Customer id, verify server and serial are copied once here, so the request later uses the
	 * values current at construction rather than at send time.
	 */
	@SuppressWarnings("unused")
	public BarcodeReader( BusinessLogic k, String card_number, boolean swipe_by_hid )
	{
		this.kserver=k;
		this.customer_id=k.customer_id;
		this.card_number = card_number;
        this.server=kserver.verify_server;
        this.serial=kserver.serial;
        this.hid=swipe_by_hid;				
		synchronized(kserver)
		{
			kserver.oneSec();
		}
	}
		
	@Override
	public void run() {
		
		try
		{

		    String stripe = card_number;
		    String badge = stripe;
		    
		    sendInput( stripe, badge, null, null );

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	private void sendInput( String stripe, String badge, String type, String magnetic_stripe_type )
	{
		// Stays "credit" until the HTTP setup, so an exception before that point reports
		// cannotConnect with true as its second argument; afterwards the value is "Barcode" or
		// "employer" and the argument is false.
		String 		cardType= "credit";
		
		Employee	tmp;
		int			location_id=0;
		
		try
		{
		synchronized(kserver)
		{
			kserver.log("BarcodeReader: User entered -> "+stripe);
			kserver.sendMessageToXConfig("Barcode Swiped");
			
			// Returns without any server call when not ready, when a session is already open for a
			// non-employee, or when out of service; only the first matching reason is logged.
			if( !kserver.ready() )
			{
				kserver.log("Swipe - Not Ready");
				return;
			}
			else if( kserver.IsinSession() && !kserver.isEmployee )
			{
				kserver.log("Double Swipe - In Session");
				return;
			}
			else if( kserver.NotInService() )
			{
				kserver.log("BarcodeReader Swipe - Not In Service");
				return;
			}
		}
			synchronized(kserver)
			{
				// The location id is read here under the lock and sent with the request as a
				// quoted string.
				kserver.oneSec();
				location_id=kserver.get_location_id();
			}
						
			///
			// Check for employee badge scan.
			///
			if( stripe != null ) 
			{
				synchronized(kserver)
				{
		            // The match ignores case by upper-casing both sides; the first matching
		            // employee wins, and the door is unlocked with no server call.
		            for (int i=0; i<kserver.employees.size(); ++i )
		            {
		                tmp = kserver.employees.get(i);
		                if( tmp.badge.toUpperCase().equals(stripe.toUpperCase()) )
		                {
		                    kserver.xcard_person_name = tmp.first_name;
		                    kserver.employee_id = tmp.id;
		                    // open the door
		                    kserver.unlock_door(2211, false, false, false, "0", null, null);
		                    return;
		                }
		            }
				}
			}

			/////
			// Handle badge numbers
			/////
			if( stripe != null )
			{
				// A null card number skips both this block and the whole server request, so only
				// the guard checks above run; in employee mode the scan is stored instead, e.g.
				// ab"12 becomes BADGE:AB12 on the employee whose id equals employee_id.
				if( kserver.isEmployee )
				{
					// apply badge number to the employee matching kserver.employee_id.
					String message = "Badge:" + stripe;
					message = message.toUpperCase().replace("\"", "");
					for(int x=0; x<kserver.employees.size(); x++)
					{
						if( kserver.employees.get(x).id == kserver.employee_id )
						{
							Employee employee = kserver.employees.get(x);
							employee.badge = message;
							kserver.setEmployeeBadge(employee);
					
							break;
						}
					}
								
					return;
				}
			
			
			// Connect and read timeouts are both 12000 ms; a timeout throws into the catch below,
			// which reports cannotConnect.
			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 12000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 12000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {

				String url = server+"/vend/swiper/";
				
				synchronized(kserver)
				{
					kserver.log("BarcodeReader Swiper: "+url);
				}

				// These three values are read in one locked block so the request is built from a
				// single snapshot.
				int employer_id=0;
				boolean need_credit_card=false;
				int need_a_credit_card_account_id=0;

				StringEntity ent;
				synchronized(kserver)
				{
				
					employer_id=kserver.getEmployerID();
					
					need_credit_card=kserver.allowCreditCard;
					need_a_credit_card_account_id=kserver.need_a_credit_card_account_id;
				}
	
					HttpPost httppost = new HttpPost(url);
	
					cardType="Barcode";
					
					if( hid ) cardType = "employer";
					
		            // The body is built by concatenation, with only stripe escaped through
		            // JSONObject.quote; serial and location_id go as strings, the account and
		            // employer ids as bare numbers, e.g. "serial":"5","stripe":"Barcode:1234".
		            String jsonText ="{" +
		            "\"serial\":\"" + serial + "\"" +
		            "," ;
		            if( hid )
		            {
		            	jsonText += "\"stripe\":" + JSONObject.quote(stripe) + "," ;
		            }
		            else
		            {
			            jsonText += "\"stripe\":" + JSONObject.quote("Barcode:" + stripe) + "," ;		            					
		            }
		            jsonText += "\"swiper\":\"BarcodeReader\"," +
		            "\"customer_id\":" + "\""+customer_id+"\"," +
		            "\"cardType\":\"" + cardType + "\"," +
		            "\"need_a_credit_card_account_id\":" + need_a_credit_card_account_id + "," +
		            "\"location_id\":\"" + location_id + "\"" +
		            ",\"employer_id\":" + employer_id +
		            "}";
		            
		            synchronized(kserver)
		            {
		            	kserver.log("BarcodeReader Swiper: "+jsonText);
		            }
					ent = new StringEntity(jsonText);
					ent.setContentType("application/json");			
			        httppost.addHeader("accept", "application/json");
			        httppost.setEntity(ent);
			        // The request runs without the kserver lock, so other threads needing kserver
			        // do not wait for it.
			        HttpResponse response=httpClient.execute(httppost);
			        HttpEntity entrp=response.getEntity();			        
			        
					if(response.getStatusLine().getStatusCode() == 200 )
					{
						String resp = EntityUtils.toString(entrp);
						synchronized(kserver)
						{
		    				kserver.log("BarcodeReader Swiper: "+resp);
						}
						String transid="0";
						String result="";
						JSONObject jObject=null;
						// If parsing fails, jObject stays null and the getString below throws,
						// which the outer catch turns into cannotConnect.
						try {
							jObject=new JSONObject(resp);
							
							
						} catch (JSONException e1) {
							e1.printStackTrace();
						} 						
						result=jObject.getString("result");
						
						// "need credit card" opens with account_id and person_id only, while
						// "found" also appends transid.
						if(result.equals("need credit card"))
						{
							synchronized(kserver)
							{
							 	String read="open,"+jObject.getString("account_id")+","+jObject.getString("person_id");
								kserver.openDoor(read, stripe, "", cardType, jObject);
								
							}
						}else if( result.equals("found") )
						{
							synchronized(kserver)
							{
								// transid stays "0" unless the key is present and not JSON null;
								// the card type becomes "employer" whenever a credit-card account
								// id was configured.
								if(!jObject.isNull("transid"))
								if( jObject.get("transid")!=null )
								transid = jObject.getString("transid");
								if( need_a_credit_card_account_id>0 ) cardType="employer";
								kserver.openDoor("open,"+jObject.get("account_id")+","+jObject.get("person_id")+","+transid, stripe, "", cardType, jObject);
							}
						}
						else
						{
							synchronized(kserver)
							{
			    				kserver.log( response.getStatusLine().toString() );
			    				kserver.log( resp );	
							}
							synchronized(kserver)
							{
								// When the reply has no note, string concatenation passes "null "
								// plus the stripe to badCard.
								String note = null;
								
								if( jObject.has("note") )
									note = jObject.getString("note");
								
								kserver.badCard( note + " " + stripe);
							}
						}					
					}
					else
					{
						synchronized(kserver)
						{
		    				kserver.log( response.getStatusLine().toString() );
							kserver.cannotConnect(stripe,cardType.equals("credit"), "");
						}
					}
	        
			
			} 
			catch (Exception e) 
			{
				synchronized(kserver)
				{
					kserver.cannotConnect(stripe,cardType.equals("credit"), "");
					kserver.log("run:" + e.getMessage());					
				}
				
			    System.err.println("\n2");
			    System.err.println(e.getMessage());
			    System.err.println("\n3");
			    System.err.println(e.getLocalizedMessage());
			    System.err.println("\n4");
			    System.err.println(e.getCause());
			    System.err.println("\n5");
			    System.err.println(Arrays.toString(e.getStackTrace()));
			    System.err.println("\n6");
			    e.printStackTrace();
			} 
			finally {
			    // Each reader builds its own client, so its connection manager is shut down here
			    // after both success and failure.
			    httpClient.getConnectionManager().shutdown();
			}
			}
		}
		catch (Exception ex)
		{
			// Prints the failure and reports cannotConnect; anything thrown while doing so is
			// swallowed, so run never sees an exception from here.
			try
			{
		    System.err.println("\n2");
		    System.err.println(ex.getMessage());
		    System.err.println("\n3");
		    System.err.println(ex.getLocalizedMessage());
		    System.err.println("\n4");
		    System.err.println(ex.getCause());
		    System.err.println("\n5");
		    System.err.println(Arrays.toString(ex.getStackTrace()));
		    System.err.println("\n6");
		    ex.printStackTrace();
			synchronized(kserver)
			{
				kserver.cannotConnect(stripe,cardType.equals("credit"), "");
				kserver.log("run:" + ex.getMessage());					
			}
			}
			catch (Exception ignored)
			{
			}
		}
	}
}
