/*
 * Checks swiped or typed card data, posts it as JSON to the server's /vend/swiper/ endpoint and
 * passes the result to the shared BusinessLogic object, which opens a door, registers a face,
 * reports a bad card or reports a connection failure. validate_card is the entry point. It first
 * handles a few fixed command strings, then uses the sendingInput flag to block overlapping
 * swipes. It then pulls a card number out of the track text, picks a card type and checks the
 * number with the Luhn or the 9-digit weighted check. Most calls into BusinessLogic run while
 * holding its monitor. Employer-card replies are stored as small text files through
 * saveCachedInfo, and getCachedInfo reads such files back.
 */
package com.quareria.cart;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CardService {
	/**
	 * Sent as the "serial" string in the body of both request paths.
	 */
	int serial;
	private boolean testMode;
	private boolean sendingInput;
	/**
	 * Base URL for the swiper endpoint. The oti test path may switch it to a second fixed host
	 * after a non-200 reply, and the new value stays for later calls.
	 */
	String server;
	/**
	 * Shared BusinessLogic instance. Most calls into it are wrapped in synchronized(kserver), so
	 * logging, session checks and door actions run under its lock.
	 */
	BusinessLogic kserver;
	/**
	 * Added in front of the file name by plain concatenation in saveCachedInfo, so it must end
	 * with a path separator, or be empty, for files to land inside that directory.
	 */
	private final String filesPath;
	/**
	 * Copied once from BusinessLogic at construction, so later changes there are not seen here.
	 */
	private String customer_id;
	/**
	 * The regular swipe path refreshes these from kserver just before each request. The oti test
	 * path sends whatever was last stored, which is 0 before the first regular swipe.
	 */
	private int need_a_credit_card_account_id,employer_id;
	/**
	 * Copied from kserver on each regular swipe. When false, a card classed as "credit" is refused
	 * before its number is checked.
	 */
	private boolean allowCreditCard;
	/**
	 * Set when the track starts with "%B" or comes from the special-cased reader. Together with
	 * the Luhn result, it decides whether a failing number may be retried as an employer card.
	 */
	private boolean knowCreditCard;
	/**
	 * Reads the server URL and customer id from _svr once. The serial and the files path stay
	 * fixed for the life of the object.
	 */
	CardService(BusinessLogic _svr,int _serial,String _filesPath) throws FileNotFoundException, IOException, InterruptedException{
		employer_id=0;
		server="";
		serial=0;
		kserver=_svr;
		serial=_serial;
		server=_svr.verify_server;
		filesPath=_filesPath;
		customer_id=_svr.customer_id;
	}
	public String getCachedInfo(String key){
		String retJson = "";
		try {
			// The file name is key plus ".txt", resolved against the process working directory.
			// filesPath is not added in front here.
			File mfile=new File(key+".txt");
			if(!mfile.exists()) return null;
			BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream(mfile), "UTF-8"));
		    String line;
		     try {
		        while (( line = reader.readLine()) != null) {
		            // Line breaks are dropped, so a multi-line file comes back joined into one
		            // line.
		            retJson += line;
		        }
		    } finally {
		        reader.close();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    // An empty file, or a read that fails before any line is added, leaves retJson as the same
	    // "" literal, so this check returns null for those cases too.
	    if(retJson=="") return null;
	    return retJson;
	}
	// weighted digit sum (weights 9..1) must be divisible by 11
	private static boolean IsraCardCheck(String input)
	{
		int[] digits={9,8,7,6,5,4,3,2,1};
		int sum=0;
		try {
			// Only one zero is added in front. An 8-digit number becomes 9 digits, but a 7-digit
			// or shorter one makes substring throw inside the loop, and the method returns false.
			if(input.length()<9) input = "0" + input;
			// Example: "123456789" gives 9+16+21+24+25+24+21+16+9 = 165 = 15*11, so it passes.
			for (int i = 0; i < 9; i++)
			{
			    int s_val = Integer.parseInt(input.substring(i, i+1));
			    int mult_val = Integer.parseInt((digits[i])+"");
			    int product = s_val * mult_val;
			    sum += product;
			}
		    if (sum % 11 == 0) return true;
		} catch (Exception e) {
		}
		// Any parse error ends up in the empty catch and gives false. This covers a non-digit,
		// null input or a string that is too short.
		return false;
	}
	// Luhn check; shorter numbers use IsraCardCheck
	public boolean isCreditCardValid(String ccNumber) {
	    int sum = 0, digit = 0, addend = 0;
	    boolean timesTwo = false;
	    try
	    {
	    	// Strings of 9 or fewer characters never reach the Luhn loop. A null input throws
	    	// here, and the outer catch returns false.
	    	if(ccNumber.length()<10) return IsraCardCheck(ccNumber);
        // Walks from the rightmost character and doubles every second digit, taking 9 off any
        // doubled value above 9. Example: "79927398713" sums 3+2+7+7+9+6+7+4+9+9+7 = 70, a
        // multiple of 10, so it is valid.
        for (int i = ccNumber.length() - 1; i >= 0; i--) {
            digit = 0;
            try
            {
            	// A non-digit throws before timesTwo flips, so spaces or separators are skipped
            	// without shifting the doubling pattern.
            	digit = Integer.parseInt(ccNumber.substring(i, i + 1));
            	if (timesTwo) {
                    addend = digit * 2;
                    if (addend > 9) {
                        addend -= 9;
                    }
                } else {
                    addend = digit;
                }
                sum += addend;
                timesTwo = !timesTwo;
            }catch(Exception ex){}
        }
        // A string with no digits, or only zeros, sums to 0 and is rejected even though 0 is
        // divisible by 10.
        if(sum==0) return false;
        return sum % 10 == 0;
	    }catch(Exception ex){return false;}
    }
	char hexToChar(String hexCode){
		// Example: "4A" parses to 74 and comes back as the char with that code. Input that is not
		// hex throws NumberFormatException to the caller.
		int countryCode = Integer.parseInt(hexCode,16);  //decimal code
		System.out.println("Hex value is "+countryCode);
		return (char)countryCode;
	}
	public void saveCachedInfo(String retJson,String key){
		// A null payload writes nothing, so no empty file is created for it.
		if(retJson==null) return;
		try {
		    // The file is overwritten, not appended. If the directory under filesPath does not
		    // exist, the stream constructor throws and only a stack trace is printed.
		    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filesPath+key+".txt"), "UTF-8"));
		    try {
		        writer.write(retJson);
		    } finally {
		       writer.close();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	}
	private String cleanChars(String userinput){
		String new_input_buffer="";
		for(int i=0;i<userinput.length();i++){
			// Keeps only codes 48 ('0') to 90 ('Z'): digits, upper-case letters and ':;<=>?@'.
			// Lower-case letters, '^', '/', '%' and spaces are dropped.
			int c=userinput.charAt(i);
			if(c>=48&&c<='Z') new_input_buffer+=(char)c;
		}
		// Example: ";1234=5678?" passes the filter whole, then ';' and '?' become spaces and trim
		// leaves "1234=5678".
		return new_input_buffer.replace('?', ' ').replace(';', ' ').replace('%', ' ').trim();
	}
	// reversed digits read as octal, written as upper-case hex left-padded to 12 digits
	private String ncr_string_to_hex(String badge_number)
	{
		String new_badge="";
		try{
			String reversed="";
			// Example: "71" reverses to "17". Octal 17 is 15, which is hex "F" and pads to
			// "00000000000F".
			for(int i=0;i<badge_number.length();i++)reversed=badge_number.charAt(i)+reversed;
			System.out.println(new_badge=new_badge+(Long.toHexString(Long.parseLong(reversed,8))).toUpperCase());
			int hexLength=new_badge.length();
			// A hex form that already has 12 or more digits is left unpadded. A digit 8 or 9, or
			// an empty input, makes parseLong throw, and the caught error leaves new_badge as "".
			for(int i=0;i<12-hexLength;i++) new_badge="0"+new_badge;
			System.out.println(new_badge);
			
		}catch(Exception cx){
			System.out.println(cx);
		}
		return new_badge;
	}
	/**
	 * isTrack2 is sent as "encrypted" and picks the card type for the special-cased reader.
	 * cardInfo, person_name, surName and exp are only copied into the request. extra is raw JSON
	 * text that is also handed back to kserver.
	 */
	public void validate_card(boolean isTrack2,String cardService,String input,String cardInfo,String person_name,String surName,String exp,String extra,boolean _KnowCreditCard){
		String cardType="credit";
		String track2=input;
		System.out.println(input);
		// Nothing is processed until BusinessLogic reports its settings are done. This check runs
		// before every command string and card path.
		if(!kserver.doneSettings) {
			kserver.log("Settings is not done.. not card servicing");
			return;
		}
		// When BusinessLogic is in test mode, every input, commands included, only records the
		// name and unlocks.
		if(kserver.testMode){
			kserver.xcard_person_name=person_name;
			kserver.unlock_door(21,false,false,false,null,"","");
			return;
		}
		// The inputs d1 to d4 send fixed display lines straight to BusinessLogic. They do not
		// touch the sendingInput guard or the server.
		if(input.equals("d1")){
			synchronized(kserver){
				kserver.sendLines("c:display,0,|", null, 0);
			}
			return;
		}
		if(input.equals("d2")){
			synchronized(kserver){
				kserver.sendLines("c:display,0,|2,9998,20,Salut Marc,0,255,255,|", null, 0);
			}
			return;
		}
		if(input.equals("d3")){
			synchronized(kserver){
				kserver.sendLines("c:display,0,|2,9998,60,Votre solde est,|3,9998,110,94.51,0,255,0,|", null, 0);
			}
			return;
		}
		// Sends a clear followed by the same text items as d2 and d3, each as its own line instead
		// of one combined line.
		if(input.equals("d4")){
			synchronized(kserver){
				kserver.sendLines("c:display,0,|", null, 0);
				kserver.sendLines("c:display,2,9998,20,Salut Marc,0,255,255,|", null, 0);
				kserver.sendLines("c:display,2,9998,60,Votre solde est,|", null, 0);
				kserver.sendLines("c:display,3,9998,110,94.51,0,255,0,|", null, 0);			
			}
			return;
		}
		// The built-in test frame is posted once here; the regular swipe path below is not run.
		if(input.equals("oti")){
			// built-in test reader frame, given as hex bytes
			String test="02 48 00 3E FF 01 3F FC 3D DF 23 0A 25 52 4D 57 31 30 38 35 35 3F DF 81 44 16 FF FF 00 00 13 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 DF 81 29 08 F0 F0 F0 F0 10 F0 FF 00 DF 81 4B 06 00 00 00 00 00 FF 7A 03";
			String[] szTest=test.split(" ");
			// The branch depends only on one fixed byte of the frame. The first branch turns bytes
			// from index 13 into characters until a '?' or index 29, and the second joins hex
			// pairs as text.
			if(szTest[12].equals("25")){
				input="";
				for(int i=13;i<30;i++){
					char cx=hexToChar(szTest[i]);
					if(cx!='?'){
						System.out.println(cx);
						input+=cx;
					}else break;
				}
				// input and track2 end up as the same string: the extracted text plus a fixed
				// suffix.
				track2=input+="^GUEST/GUEST^9912000000000000000?";
				System.out.println("!");
			}else{
				input="%B"+szTest[14]+szTest[15]+szTest[16]+szTest[17]+szTest[18]+szTest[19]+szTest[20]+szTest[21];
				// The three joined entries make six hex digits, and substring(1,5) keeps the
				// middle four.
				track2=input+="^GUEST/GUEST ^"+(szTest[22]+szTest[23]+szTest[24]).substring(1, 5)+"000000000000000?";
			}
			kserver.log("Card:"+input);
			String [] ss = input.split("\\?");
			int enPos=input.indexOf(";");
			int eqPos=input.indexOf("=");
			if(enPos>-1&&eqPos>-1){
				try{
					String data=ss[1].replace(';', ' ').trim();
					String [] ss1=data.split("\\=");
					String idNumber = ss1[0];
					String ln = "";
					if(data.startsWith("12") || data.startsWith("31")){
						String [] ss2 = data.split("\\=");
						ln = ss2[1].substring(1,9);
						ln = ss2[1].charAt(ss2[1].length()-1)+ln;
					}
				}catch (Exception x) {
					synchronized (kserver) {
						kserver.log("run:" + x.getMessage());
					}
				}
			}else{			
				String ln = "";
				String [] sp = input.split("\\^");
				if(sp.length > 0 && sp[0].length() > 2){
					if(sp[0].startsWith("%B")){
						ln = sp[0].substring(2);
						// knowCreditCard is cleared again at the start of the regular swipe path.
						knowCreditCard=true;
					} else {
						ln = sp[0];	
					}
				}				
			}				
			DefaultHttpClient httpClient ;
			
			BasicHttpParams httpParameters = new BasicHttpParams();
		    // This path uses 15-second connect and read timeouts, half those of the regular swipe
		    // path.
		    int timeoutConnection = 15000;
		    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		    int timeoutSocket = 15000;
		    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			try {
				String url = server+"/vend/swiper/";
				synchronized(kserver){
					kserver.log("Card Service: "+url);
				}
				HttpPost httpPost = new HttpPost(url);
				// CardService, cardType and both IDs are fixed literals here. location and
				// employer come from the current kserver and field state.
				String jsonRequest ="{\"serial\":\""+serial+"\",";
				jsonRequest+="\"stripe\":\""+input+"\",";
				jsonRequest+="\"CardService\":\"USB\",";
				jsonRequest+="\"cardType\":\"Bepoz\",";
				jsonRequest+="\"tenBisID\":\"0\",";
				jsonRequest+="\"CibusID\":\"0\",";
				jsonRequest+="\"need_a_credit_card_account_id\":"+need_a_credit_card_account_id+",";
				jsonRequest+="\"location_id\":\""+kserver.get_location_id()+"\"";
				jsonRequest+=",\"employer_id\":"+employer_id+"";
				if(extra!=""){
					jsonRequest+=",\"extra\":"+extra+"";
					synchronized(kserver){
						kserver.extra=extra;
					}
				}
				if(kserver.debugMode)jsonRequest+=",\"debug\":1";
				jsonRequest+="}";
				synchronized(kserver){
					kserver.log("Card Service: "+jsonRequest);					
				}
  				StringEntity httppost2 = new StringEntity(jsonRequest, "utf-8");
				httppost2.setContentType("application/json;charset=UTF-8");
				httpPost.addHeader("accept","application/json");			
				httpPost.setEntity(httppost2);
				HttpResponse response = httpClient.execute(httpPost);
		        HttpEntity entity = response.getEntity();
		        int sCode=response.getStatusLine().getStatusCode();  
		        // On any non-200 status, one retry is made with a fresh client and the same
		        // request body. The first client is shut down before it is replaced.
		        if(sCode!=200){
		        	httpClient.getConnectionManager().shutdown();
		    		httpClient = new DefaultHttpClient(httpParameters);	
		        	if(server.equals("https://secure.vendgate.example"))server="https://secure2.vendgate.example";	
		    		url = server+"/vend/swiper/";
	    			synchronized(kserver){
	    				kserver.log("Card Service: trying "+url);
	    			}
		        	httpPost = new HttpPost(url);
					httpPost.addHeader("accept","application/json");			
					httpPost.setEntity(httppost2);
					response = httpClient.execute(httpPost);
					entity = response.getEntity();
					sCode=response.getStatusLine().getStatusCode();  
		        }
				// A second non-200 is reported through cannotConnect with the raw input and false
				// for the credit flag.
				if(sCode!=200){
					synchronized(kserver){
						kserver.log(response.getStatusLine().toString());
						kserver.cannotConnect(input,false,extra);
					}
				}else{
		        	String retJson = EntityUtils.toString(entity);
		        	synchronized(kserver){
		        		kserver.log("OTI: "+retJson);
		        	}
					JSONObject json = new JSONObject(retJson);
					retJson=json.toString();		
			        // getString throws when result, account_id or person_id is missing. That lands
			        // in the catch below and is reported as a connection failure.
			        if(json.getString("result").equals("need credit card")){            	
						synchronized(kserver){
							kserver.openDoor("open,"+json.getString("account_id")+","+json.getString("person_id"),input,extra,"Bepoz",json);
						}
					}else if(json.getString("result").equals("found")){
						synchronized(kserver){
							String transId="0";
							if(json.get("transid") != null){
								transId = json.getString("transid");
							}						
							kserver.openDoor("open,"+json.getString("account_id")+","+json.getString("person_id")+","+transId,track2,extra,"Bepoz",json);
						}
			        }else{
						synchronized(kserver){
							kserver.log(response.getStatusLine().toString());
							kserver.log(retJson);
						}
						synchronized(kserver){
							// During an active session the decline is only logged. Otherwise the
							// user sees the decline message and BusinessLogic goes back to idle.
							if(kserver.IsinSession()){
								kserver.log("Double Swipe - In Session 2");
								sendingInput = false;
								return; 
							}	
							kserver.publishToSockets("message,Your card has been declined!");
							kserver.badCard(null);
							kserver.doIdle();
							return;
						}
					}
				}
			} catch (Exception ex) {
				synchronized(kserver){
					kserver.cannotConnect(input,false,extra);
				    kserver.log("run:" + ex.getMessage());
				}
		    	System.err.println("\n2");System.err.println(ex.getMessage());
		    	System.err.println("\n3");System.err.println(ex.getLocalizedMessage());
		    	System.err.println("\n4");System.err.println(ex.getCause());
		    	System.err.println("\n5");System.err.println(Arrays.toString(ex.getStackTrace()));
		    	System.err.println("\n6");ex.printStackTrace();
			}finally{
				// Shuts down whichever client is current, which after a retry is the second one.
				httpClient.getConnectionManager().shutdown();
			}
			return;
		}
		// Like the other commands, "log" is handled before the sendingInput guard.
		if(input.equals("log")){
			synchronized(kserver){
				kserver.oktodolog();
				return;
			}
		}
		// Drops any input that arrives while an earlier one is still being handled. Each return
		// below clears the flag again before leaving.
		if(sendingInput) return;
		sendingInput = true;
    	try{
    		Properties prop = new Properties();
    		// "passed" only loads config.properties into a local Properties object. A missing file
    		// prints a stack trace, and the method still reaches its end.
    		if(input.equals("passed")){
    	    	try (FileInputStream config = new FileInputStream("config.properties")) {
					prop.load(config);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}else{
    			synchronized(kserver){
    				kserver.log("CardService: User entered -> "+input);
    				// These three readiness checks are skipped while this object's own testMode is
    				// set.
    				if(!kserver.ready()&&!testMode) {
    					kserver.log("Swipe - Not Ready");
    					sendingInput = false;
    					return;	
    				}
    				if(kserver.IsinSession()&&!testMode){
    					kserver.log("Double Swipe - In Session 1");
    					sendingInput = false;
    					return;	
    				}
    				if(kserver.NotInService()&&!testMode) {
    					kserver.log("CardService - Not In Service");
    					sendingInput = false;
    					return;
    				}
    			}
        		// In this object's test mode, the raw input goes to AnalyzeValue with the first
        		// polpos entry. The input "td" is analysed and then turns test mode off.
        		if(testMode){
        			synchronized(kserver){
        				kserver.AnalyzeValue(20, input,kserver.polpos.get(0));	
        			}
        			sendingInput=false;
        			if(input.equals("td")){
        				testMode = false;
        			}
        			return;
        		}else{
    	    		int location_id;
    				synchronized(kserver){
    					location_id=kserver.get_location_id();
    				}
    				knowCreditCard=false;
    				// track2 starts as the raw input, so this is true for any "%B" input or any
    				// input from the special-cased reader, unless track2 is null.
    				if(track2!=null&&(input.startsWith("%B")||cardService.equals("IDTechVivo")))knowCreditCard=true;
   					kserver.sendMessageToXConfig("Credit Card Swiped");
   					String cardNumber="N/A";
   					String [] ss = input.split("\\?");
   					int enPos=input.indexOf(";");
   					int eqPos=input.indexOf("=");
   					// When both ';' and '=' are present, the number is the text before '=' in the
   					// second '?' segment. Example: "%B4111^A/B^25?;4111=25?" gives segment
   					// ";4111=25" and card number "4111".
   					if(enPos>-1&&eqPos>-1){
   						try{
   							String data=ss[1].replace(';', ' ').trim();
   							String [] ss1=data.split("\\=");
   							cardNumber = ss1[0];
   							// For data starting with 12, 31 or 20, the number is rebuilt from the
   							// part after '=': its last char followed by chars 1 to 8. Example:
   							// "1234=5678901234" gives "4"+"67890123" = "467890123". A shorter part
   							// throws, which is only logged, and cardNumber keeps the text before
   							// '='.
   							if(data.startsWith("12") || data.startsWith("31") || data.startsWith("20")){
   								String [] ss2 = data.split("\\=");
   								String ln = ss2[1].substring(1,9);
   								ln = ss2[1].charAt(ss2[1].length()-1)+ln;    							
   								cardNumber = ln;
   							}
   						}catch (Exception x) {
   							synchronized (kserver) {
   								kserver.log("run:" + x.getMessage());
   							}
   						}
   					}else{
   						String [] sp = input.split("\\^");
   						// With no second track, the first '^' field is the number. A "%B" prefix
   						// is stripped and marks the card as known.
   						if(sp.length > 0 && sp[0].length() > 2){
   							if(sp[0].startsWith("%B")){
   								cardNumber = sp[0].substring(2);
   								knowCreditCard=true;
   							} else {
   								cardNumber = sp[0];	
   							}
   						}   						
   					}
   					if(kserver.testMode){
						String returnDoorCode = "";
		    			kserver.openDoor("open,"+0+","+0, returnDoorCode,"","QR",null);
   					}else{
   						// The regular path uses 30-second connect and read timeouts.
   						BasicHttpParams httpParameters = new BasicHttpParams();
   					    int timeoutConnection = 30000;
   					    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
   					    int timeoutSocket = 30000;
   					    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    					HttpClient httpClient = new DefaultHttpClient(httpParameters);
    					try {	
    						String url = server+"/vend/swiper/";
    						synchronized(kserver){
    							kserver.log("CardService: "+url);
    						}
    						String tenBisID;
    						String cibusID;
    						boolean unbranded;
    						// Settings are copied under the lock so that the request and the
    						// checks below use one snapshot. The field copies are also what the
    						// oti path later sends.
    						synchronized(kserver){
								tenBisID = kserver.tenBisID;
								cibusID = kserver.CibusID;
								allowCreditCard=kserver.allowCreditCard;
								need_a_credit_card_account_id=kserver.need_a_credit_card_account_id;
    							employer_id = kserver.getEmployerID();
    							unbranded = false;
    							// The special-cased reader skips all number checks. The card is
    							// unbranded, and its type is "other" unless isTrack2 is set.
    							if(cardService.equals("IDTechVivo")){
    								knowCreditCard=true;
    								unbranded=true;
    								cardType=isTrack2==false?"other":"credit";
    							} else {
	    							// A number that fails the check, or was not seen as a bank
	    							// card, is retried as an employer card only when an employer
	    							// id, tenBisID or CibusID is set. Otherwise the type stays
	    							// "credit" and the checks below decide.
	    							if(!isCreditCardValid(cardNumber) || !knowCreditCard){	    							
	    								if(employer_id>0||kserver.tenBisID.length()>0||kserver.CibusID.length()>0){
	    									cardNumber=cleanChars(input);
		    								cardType="employer";
		    								if(kserver.tenBisID.length()>0){
		    									// parseInt throws on a non-numeric tenBisID. That
		    									// ends in the request catch and is reported through
		    									// cannotConnect.
		    									int id=Integer.parseInt(kserver.tenBisID);
		    									if(id>0&&cardNumber.length() >= kserver.ten_bis_card_number_length){
		    										cardType="10bis";
		    										// 10bis uses the third '?' segment, or the first
		    										// when that one is under 3 chars or missing.
		    										cardNumber=ss.length>2?ss[2]:"";
		    										track2=cardNumber;
		    										if(cardNumber.length() < 3){
		    											cardNumber=ss[0];
		    											track2=cardNumber;
		    										}
		    									}
		    								}
		    								// This test runs after the tenBisID one and sees the
		    								// cardNumber it may have replaced. When both match,
		    								// this type and the first segment win.
		    								if(kserver.CibusID.length()>0){
		    									int id=Integer.parseInt(kserver.CibusID);
		    									if(id>0&&cardNumber.length() >= kserver.ten_bis_card_number_length){
		    										cardType="Cibus";
		    										cardNumber=ss[0];
		    										track2=cardNumber;
		    									}
		    								}
		    								unbranded=true;
		    							}
	    							}
    							}
	    						// Permission is checked before validity, so a disallowed credit
	    						// card gets creditCardNotAllowed even when its number is invalid.
	    						if(!allowCreditCard&&cardType.equals("credit")){
	    							kserver.creditCardNotAllowed();
	    							sendingInput=false;
    								return;
	    						}
	    						// Unbranded cards skip the number check. A bad number during an
	    						// active session is only logged, not reported as a bad read.
	    						if(!isCreditCardValid(cardNumber)&&!unbranded){
	    							if(kserver.IsinSession()){
	    								kserver.log("Double Swipe - In Session 3");
										sendingInput=false;
										return;
									}
	    							kserver.badCardRead();
	    							sendingInput=false;
	    							return;
	    						}
    						}
							HttpPost httpPost = new HttpPost(url);
							String jsonRequest ="{\"serial\":\""+serial+"\",";
							// Free-text values go through JSONObject.quote, which adds quotes and
							// escapes. A null value becomes the quoted string "null".
							jsonRequest+="\"stripe\":"+JSONObject.quote(String.valueOf(track2))+",";
							jsonRequest+="\"CardService\":\""+cardService+"\",";
							jsonRequest+="\"encrypted\":"+isTrack2+",";
							jsonRequest+="\"cardNumber\":"+JSONObject.quote(String.valueOf(cardInfo))+",";
							jsonRequest+="\"firstName\":"+JSONObject.quote(String.valueOf(person_name))+",";
							jsonRequest+="\"lastName\":"+JSONObject.quote(String.valueOf(surName))+",";
							jsonRequest+="\"exp\":"+JSONObject.quote(String.valueOf(exp))+",";
							jsonRequest+="\"cardType\":\""+cardType+"\",";
							jsonRequest+="\"customer_id\":\""+customer_id+"\",";
							jsonRequest+="\"tenBisID\":\""+tenBisID+"\",";
							jsonRequest+="\"CibusID\":\""+cibusID+"\",";
							jsonRequest+="\"need_a_credit_card_account_id\":"+need_a_credit_card_account_id+",";
							jsonRequest+="\"location_id\":\""+location_id+"\"";
							jsonRequest+=",\"employer_id\":"+employer_id+"";
							// extra is inserted as raw JSON text, so it must already be a valid
							// JSON value; an empty one is left out, as on the USB path.
							if(!"".equals(extra)) jsonRequest+=",\"extra\":"+extra+"";				
							if(kserver.debugMode) jsonRequest+=",\"debug\":1";
							jsonRequest+="}";
							synchronized(kserver){
								kserver.log("CardService: "+jsonRequest);
							}
			  				StringEntity httppost2 = new StringEntity(jsonRequest, "utf-8");
							httppost2.setContentType("application/json;charset=UTF-8");
							httpPost.addHeader("accept","application/json");			
							httpPost.setEntity(httppost2);
							HttpResponse response = httpClient.execute(httpPost);
					        HttpEntity entity = response.getEntity();
					        // Only status 200 is parsed. Any other status goes to cannotConnect,
					        // with the credit flag true when cardType is "credit".
					        if(response.getStatusLine().getStatusCode()==200){
					        	String retJson = EntityUtils.toString(entity);
					        	synchronized(kserver){
					        		kserver.log("CardService: "+retJson);
					        	}
								JSONObject json = new JSONObject(retJson);
								retJson=json.toString();		
								if(json.getString("result").equals("need credit card")){
									synchronized(kserver){
										kserver.openDoor("open,"+json.getString("account_id")+","+json.getString("person_id"),track2,extra,cardType,json);
									}
									sendingInput=false;
									return;
								}else if(json.getString("result").equals("found")){
									synchronized(kserver){
										String transId="0";
										// isNull is true for a missing or JSON-null key, so
										// checking it first keeps transId at "0" in those cases
										// instead of calling get on them.
										if(!json.isNull("transid") && json.get("transid") != null){
											transId = json.getString("transid");
										}	
										// Face registration replaces the door call only when
										// facial_recognition_type_id is 2 and the caller's
										// _KnowCreditCard is false. That parameter is separate
										// from the knowCreditCard field.
										if(kserver.facial_recognition_type_id==2&&!_KnowCreditCard){
											kserver.registerFace(json.getString("account_id"),json.getString("person_id"),transId,track2,extra,cardType,json);
										}else{
											kserver.openDoor("open,"+json.getString("account_id")+","+json.getString("person_id")+","+transId,track2,extra,cardType,json);
										}
									}		
									// Employer results are cached in two files: one maps the
									// account id to the card number, the other maps the card
									// number to the full reply. Both are written after the door
									// call and outside the lock.
									if(cardType.equals("employer")){
										saveCachedInfo(cardNumber, "employer_cards/account_"+json.getString("account_id"));
										saveCachedInfo(json.toString(), "employer_cards/card_"+cardNumber);
									}
									sendingInput=false;
									return;
								}else{
									synchronized(kserver){
										kserver.log(response.getStatusLine().toString());
										kserver.log(retJson);
									}
									synchronized(kserver){
										if(kserver.IsinSession()){
											kserver.log("Double Swipe - In Session 2");
											sendingInput=false;
											return;
										}		
										String internalNote=null;
										// The reply's optional "note" goes to badCard. A missing
										// or JSON-null note passes null.
										if(!json.isNull("note") && json.get("note") != null){
											internalNote=json.getString("note");
										}
										kserver.badCard(internalNote);
										sendingInput=false;
										return;
									}
								}
					        }else{
			    		    	synchronized(kserver){
			    		    		kserver.log(response.getStatusLine().toString());
			    		    		kserver.cannotConnect(track2,cardType.equals("credit"),extra);
			    		    		sendingInput=false;
			    		    		return;
			    		    	}
				    		}
    					} catch (Exception ex) {
    				    	synchronized(kserver){
    				    		kserver.cannotConnect(track2,cardType.equals("credit"),extra);
    				    		kserver.log("run:" + ex.getMessage());
    				    	}
    				    	System.err.println("\n2");System.err.println(ex.getMessage());
    				    	System.err.println("\n3");System.err.println(ex.getLocalizedMessage());
    				    	System.err.println("\n4");System.err.println(ex.getCause());
    				    	System.err.println("\n5");System.err.println(Arrays.toString(ex.getStackTrace()));
    				    	System.err.println("\n6");ex.printStackTrace();
    					}finally{
    						httpClient.getConnectionManager().shutdown();
    					}
   					}
    			}
    			sendingInput=false;
    			return;
    		}
    		// Reached only for the "passed" input.
    		prop.setProperty("QAPassed", "true");
    		sendingInput = false;
    		} catch (Exception ex) {
    			// Exceptions thrown outside the inner request try end up here. During a session
    			// they are only logged; otherwise the read is reported as bad.
    			synchronized(kserver){
    				if(kserver.IsinSession()){
                		kserver.log("Double Swipe - In Session 4");
                	    sendingInput = false;
    			    	kserver.log("CardService sendInput:" + ex.getMessage());
    			    	System.err.println("\n2");System.err.println(ex.getMessage());
    			    	System.err.println("\n3");System.err.println(ex.getLocalizedMessage());
    			    	System.err.println("\n4");System.err.println(ex.getCause());
    			    	System.err.println("\n5");System.err.println(Arrays.toString(ex.getStackTrace()));
    			    	System.err.println("\n6");ex.printStackTrace();
    					return;
    				}
        			kserver.badCardRead();
    		    	kserver.log("CardService sendInput:" + ex.getMessage());
    			}
		    	System.err.println("\n2");System.err.println(ex.getMessage());
		    	System.err.println("\n3");System.err.println(ex.getLocalizedMessage());
		    	System.err.println("\n4");System.err.println(ex.getCause());
		    	System.err.println("\n5");System.err.println(Arrays.toString(ex.getStackTrace()));
		    	System.err.println("\n6");ex.printStackTrace();
                // Clears the guard so that the next swipe is processed.
                sendingInput = false;
        } 
	}
}
