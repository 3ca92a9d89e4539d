/*
 * Sends a merchant transaction verification request to a remote gateway and returns the decrypted
 * reply as a string. Each public method loads a key properties file for the gateway URL, referer
 * URL and log path, then validates the caller's fields and builds a pipe-separated request string.
 * It encrypts that string with CryptoLibrary, posts it as a serialized String, reads back a
 * serialized String and decrypts the part after the first "=". Instance fields carry the loaded
 * settings, error message and result between these steps, so writeMerchantLog depends on
 * merchantLogPath being set earlier in the same call. Caught failures come back as message
 * strings, and a finally block logs either the reply or the error.
 */
package com.tp.pg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

public class MrctTransDetails {

	private URL url;

	/**
	 * Opened in the sending step and reused by the receiving step to read the reply to the same
	 * POST.
	 */
	private HttpURLConnection httpurlconnection = null;

	/**
	 * Created once per call so the same object encrypts the request and decrypts the reply.
	 */
	private CryptoLibrary cryptoObj;

	/**
	 * Empty means no failure so far; the finally blocks of both public methods test it to choose
	 * what to log as the response.
	 */
	private String errMessage = "";

	private String decryptedResponse = "";

	/**
	 * Returned by writeMerchantLog on success; the shown code never assigns it after this initial
	 * empty value.
	 */
	private String filepath = "";
	
	private Properties prop;

	private FileInputStream fs;
	
	private String tpslurl;
	
	private String merchanturl;
	
	/**
	 * Read by writeMerchantLog on every call, so log lines written before this is loaded have no
	 * target file.
	 */
	private String merchantLogPath;

	File f = null;
	
	String queryString;

	byte[] decryptedResponseArray;
	
	/**
	 * This method returns String value of the transaction details.
	 */	
	public String getTransVerification(String keyFilePath,
			String merchantCode, String mrctTxnId, String tpslTxnId,
			String mrctTxnDate, String mrctTxnAmt) {

		// Reset on each call because these fields outlive a call and the finally block decides
		// success from errMessage.
		errMessage = "";
		decryptedResponse = "";
		try {
			prop = new Properties();
			try{
				File kf=new File(keyFilePath);
				fs = new FileInputStream(kf);
				prop.load(fs);
				fs.close();
				
				tpslurl=prop.getProperty("TPSLURL");
				merchanturl=prop.getProperty("MRCTURL");
				merchantLogPath=prop.getProperty("MRCTLOGPATH");
				
				try {
					f = new File(merchantLogPath);
					// A path with no parent, such as "Log.txt", makes getParent return null, and
					// new File(null) throws NullPointerException, which the catch below turns into
					// the log path error; a null MRCTLOGPATH fails the same way on the line above.
					if (new File(f.getParent()).isDirectory()) {
						System.out.println("EXIST");

					} else {
						// Creates any missing parent directories so the append in writeMerchantLog
						// can create the log file itself.
						new File(f.getParent()).mkdirs();

					}
				} catch (Exception e) {
					errMessage = " INVALID LOG PATH IN KEY PROPERTIES FILE";
					return errMessage;
				}
	    	}catch(Exception e)
	    	{
	    		// Any failure to open or load the key file lands here; the log write that follows
	    		// may fail silently if no log path has been loaded yet.
	    		errMessage = " INVALID KEY PATH PARAMETER";
	    		writeMerchantLog(errMessage);
	    		return errMessage;
	    	}
			
			// Request fields are logged before validation, so rejected input is still recorded.
			writeMerchantLog("----------VERIFICATION PROCESS START----------");
			writeMerchantLog("REQUEST: TPSL VERIFICATION URL       :" + tpslurl);
			writeMerchantLog("REQUEST: MERCHANT VERIFICATION URL   :" + merchanturl);
			writeMerchantLog("REQUEST: MERCHANT LOG PATH           :" + merchantLogPath);
			writeMerchantLog("REQUEST: MERCHANT CODE               :" + merchantCode);
			writeMerchantLog("REQUEST: MERCHANT TRANSACTION ID     :" + mrctTxnId);			
			writeMerchantLog("REQUEST: TPSL TRANSACTION ID         :" + tpslTxnId);
			writeMerchantLog("REQUEST: TRANSACTION DATE            :" + mrctTxnDate);
			writeMerchantLog("REQUEST: MERCHANT TRANSACTION AMOUNT :" + mrctTxnAmt);
			
			// Checks run in a fixed order and return at the first failure, so each call reports
			// only one message.
			if (merchanturl == null || "".equals(merchanturl))
			{
				errMessage = " INVALID REFERER URL PARAMETER";
				return errMessage;
			}

			if (tpslurl == null || "".equals(tpslurl))
			{
				errMessage = " TPSL URL IS MANDATORY";
				return errMessage;
			}
			
			if (merchantCode == null || "".equals(merchantCode))
			{
				errMessage = " MERCHANT CODE IS MANDATORY";
				return errMessage;
			}
			if(!isAlphaNumeric(merchantCode))
			{
				errMessage = " MERCHANT CODE SHOULD BE ALPHANUMERIC";
				return errMessage;
			}
			System.out.println("mrct_txn_id "+mrctTxnId);
			if (mrctTxnId == null || "".equals(mrctTxnId))
			{
				errMessage = " MERCHANT TRANSACTION ID IS MANDATORY";
				return errMessage;
			}
			if(!isAlphaNumeric(mrctTxnId))
			{
				errMessage = " MERCHANT TRANSACTION ID SHOULD BE ALPHANUMERIC";
				return errMessage;
			}
			// An empty TPSL id skips the check; any other value must pass isNumeric, so "123"
			// passes and "12A" fails.
			if (!"".equals(tpslTxnId))
			{
				if(!isNumeric(tpslTxnId))
				{
					errMessage = " TPSL TRANSACTION ID SHOULD BE NUMERIC";
					return errMessage;
				}
			}
			
			if (mrctTxnDate == null || "".equals(mrctTxnDate))
			{
				errMessage = " MERCHANT TRANSACTION DATE IS MANDATORY";
				return errMessage;
			}

			if (mrctTxnAmt == null || "".equals(mrctTxnAmt))	
			{
				errMessage = " MERCHANT TRANSACTION AMOUNT IS MANDATORY";
				return errMessage;
			}
			else if(!isNumeric(mrctTxnAmt))
			{
				errMessage = " AMOUNT SHOULD BE NUMERIC";
				return errMessage;
			}			
			
			if (merchantLogPath == null || "".equals(merchantLogPath))
			{
				errMessage = " MERCHANT LOG DIRECTORY IS MANDATORY";
				return errMessage;
			}
			
			// With the sample values in main this gives
			// "MERCHANT_ID=01|MERCHANT_TX_ID=12345|MERCHANT_TX_AMT=1.00|TX_DATE=15 Jun
			// 2011|TPSL_TX_ID=", with the empty TPSL id left at the end.
			String requesString = "MERCHANT_ID=" + merchantCode + "|MERCHANT_TX_ID=" + mrctTxnId
					+ "|MERCHANT_TX_AMT=" + mrctTxnAmt + "|TX_DATE="
					+ mrctTxnDate + "|TPSL_TX_ID=" + tpslTxnId;			
			
			writeMerchantLog("REQUEST: " + requesString);		
			
			String encryptedRequest="";
			try {
				cryptoObj = new CryptoLibrary();
				// getBytes uses the platform default charset, and the reply is turned back into
				// text with the same default.
				encryptedRequest = cryptoObj.encrypt(requesString.getBytes());
			} catch (Exception e) {
				errMessage = "ERROR IN ENCRYPTION PROCESS ";
				return errMessage;
			}
			String text = "VERIFICATION_INPUT=" + encryptedRequest;
			
			writeMerchantLog("REQUEST:ENCRYPT : " + text);

			try
			{
				url = new URL(tpslurl);
			}catch(MalformedURLException e){
				errMessage = "INVALID TPSL VERIFICATION URL";
				return errMessage;
			}

			try {
				httpurlconnection = (HttpURLConnection) url.openConnection();
				httpurlconnection.setDoOutput(true);
				httpurlconnection.setDoInput(true);
				httpurlconnection.setUseCaches(true);
				httpurlconnection.setRequestMethod("POST");
				httpurlconnection.setRequestProperty("Referer", merchanturl);

				// The body is a Java-serialized String rather than form text, so the receiving
				// side must read it with ObjectInputStream; the connection opens implicitly here,
				// which is why the handshake and connect errors are caught around this block.
				ObjectOutputStream outputStream = new ObjectOutputStream(httpurlconnection
						.getOutputStream());
				outputStream.writeObject(text);
				outputStream.flush();
				outputStream.close();
			} catch (SSLHandshakeException s) {
				errMessage = "SSL INTERMEDIATE CERTIFICATE ERROR";
				return errMessage;
			} catch(ConnectException e){
		    	errMessage ="ERROR DUE TO PORT IS NOT ENABLED";
		    	return errMessage;
		    }
			catch (Exception exception) {
				errMessage = "ERROR WHILE SENDING DATA";
				return errMessage;
			}

			try {
				// getInputStream waits for the reply; an HTTP error status, a rejected class or a
				// reply that is not a String all end in the catch below, with the exception text
				// appended.
				ObjectInputStream stuffFromJsp = newResponseStream(
						httpurlconnection.getInputStream());
				String encryptedresponse = (String) stuffFromJsp.readObject();
				stuffFromJsp.close();

				try {
					// Keeps everything after the first "=", so "A=xyz" gives "xyz"; with no "=",
					// indexOf returns -1 and the whole string is kept; a null reply throws here
					// and gives the response data error.
					queryString = encryptedresponse.substring(encryptedresponse
							.indexOf("=") + 1);
				} catch (Exception e) {
					errMessage = "ERROR IN RESPONSE DATA";
					return errMessage;
				}

				try{
					decryptedResponseArray = cryptoObj.decrypt(queryString);
				} catch (Exception e) {
					errMessage = "ERROR IN DECRYPTION PROCESS";
					return errMessage;
				}

				decryptedResponse = new String(decryptedResponseArray);
				
			} catch (Exception exception) {
				errMessage = "ERROR WHILE RECEIVING DATA"+exception.getMessage();
				writeMerchantLog("RESPONSE: " + errMessage);
				return errMessage;
			}

		} catch (Exception exception) {
			errMessage="ERROR";
			return errMessage;
		} finally {
			// Runs after every return inside the try as well, because each early return sets
			// errMessage first; it logs either that message or the decrypted reply, then the end
			// marker.
			if (errMessage.equals(""))
				writeMerchantLog("RESPONSE: " + decryptedResponse);
			else
				writeMerchantLog("RESPONSE: " + errMessage);

			writeMerchantLog("---------VERIFICATION PROCESS END.-----------");
		}
		return  decryptedResponse;
	}

	/**
	 * This method returns String value of the bulk transaction details.
	 */
	public String getBulkTransDetails( String keyFilePath, String btv_merchantCode, String btv_mrctTxnId,
			String btv_tpslTxnId, String btv_mrctTxnDate, String btv_txnStatus) {
		
		errMessage = "";
		decryptedResponse = "";
		prop = new Properties();
		
		try {
			try{
				File kf=new File(keyFilePath);
				fs = new FileInputStream(kf);
				prop.load(fs);
				fs.close();
				
				// Only the gateway URL key differs from single verification; MRCTURL and
				// MRCTLOGPATH are shared.
				tpslurl=prop.getProperty("TPSLURLBULKDET");
				merchanturl=prop.getProperty("MRCTURL");
				merchantLogPath=prop.getProperty("MRCTLOGPATH");
				
				try {
					f = new File(merchantLogPath);
					if (new File(f.getParent()).isDirectory()) {
						System.out.println("EXIST");
	
					} else {
						new File(f.getParent()).mkdirs();
	
					}
				} catch (Exception e) {
					errMessage = " INVALID LOG PATH IN KEY PROPERTIES FILE";
					return errMessage;
				}
	    	}catch(Exception e)
	    	{
	    		errMessage = " INVALID KEY PATH PARAMETER";
	    		writeMerchantLog(errMessage);
	    		return errMessage;
	    	}
			writeMerchantLog("----------VERIFICATION PROCESS START----------");
			writeMerchantLog("REQUEST: TPSL VERIFICATION URL       :" + tpslurl);
			writeMerchantLog("REQUEST: MERCHANT VERIFICATION URL   :" + merchanturl);
			writeMerchantLog("REQUEST: MERCHANT LOG PATH           :" + merchantLogPath);
			writeMerchantLog("REQUEST: MERCHANT CODE               :" + btv_merchantCode);
			writeMerchantLog("REQUEST: MERCHANT TRANSACTION ID     :" + btv_mrctTxnId);			
			writeMerchantLog("REQUEST: TPSL TRANSACTION ID         :" + btv_tpslTxnId);
			writeMerchantLog("REQUEST: TRANSACTION DATE            :" + btv_mrctTxnDate);
			writeMerchantLog("REQUEST: TRANSACTION STATUS          :" + btv_txnStatus);
			
			if (merchanturl == null || "".equals(merchanturl))
			{
				errMessage = " INVALID REFERER URL PARAMETER";
				return errMessage;
			}
			if (tpslurl == null || "".equals(tpslurl))
			{
				errMessage = " TPSL URL IS MANDATORY";
				return errMessage;
			}
			
			if (btv_merchantCode == null || "".equals(btv_merchantCode))
			{
				errMessage = " MERCHANT CODE IS MANDATORY";
				return errMessage;
			}
			if(!isAlphaNumeric(btv_merchantCode))
			{
				errMessage = " MERCHANT CODE SHOULD BE ALPHANUMERIC";
				return errMessage;
			}
			
			// Transaction id, TPSL id and date are optional here: an empty value skips its format
			// check, while the merchant code stays mandatory.
			if (!btv_mrctTxnId.equals(""))
			{
				if(!isAlphaNumeric(btv_mrctTxnId))
				{
					errMessage = " MERCHANT TRANSACTION ID SHOULD BE ALPHANUMERIC";
					return errMessage;
				}
			}
			if (!btv_tpslTxnId.equals(""))
			{
				if(!isNumeric(btv_tpslTxnId))
				{
					errMessage = " TPSL TRANSACTION ID SHOULD BE ALPHANUMERIC";
					return errMessage;
				}
			}
			
			// checkDate accepts any text that the Date(String) parser understands, such as "15 Jun
			// 2011".
			if (!btv_mrctTxnDate.equals(""))
			{
				if(!checkDate(btv_mrctTxnDate))
				{
					errMessage = " MERCHANT TRANSACTION DATE SHOULD BE ALPHANUMERIC";
					return errMessage;
				}
			}
			// No amount is sent here, and the transaction status is appended exactly as passed,
			// without any check.
			String requesString = "MERCHANT_ID=" + btv_merchantCode + "|MERCHANT_TX_ID=" + btv_mrctTxnId
					+ "|TX_DATE="+ btv_mrctTxnDate + "|TPSL_TX_ID=" + btv_tpslTxnId+"|TXN_STATUS=" + btv_txnStatus;			
			
			writeMerchantLog("REQUEST: " + requesString);
			//Encryption Process
			cryptoObj = new CryptoLibrary();			
			String encryptedRequest="";
			try {
				encryptedRequest = cryptoObj.encrypt(requesString.getBytes());
			} catch (Exception e) {
				errMessage = "ERROR IN ENCRYPTION PROCESS ";
				return errMessage;
			}
			String text = "VERIFICATION_INPUT=" + encryptedRequest;
			
			writeMerchantLog("REQUEST:ENCRYPT : " + text);
			try
			{
				url = new URL(tpslurl);
			}catch(MalformedURLException e){
				errMessage = "INVALID TPSL VERIFICATION URL";
				return errMessage;
			}
			try {
				httpurlconnection = (HttpURLConnection) url.openConnection();
				httpurlconnection.setDoOutput(true);
				httpurlconnection.setDoInput(true);
				httpurlconnection.setUseCaches(true);
				httpurlconnection.setRequestMethod("POST");
				httpurlconnection.setRequestProperty("Referer", merchanturl);
				ObjectOutputStream outputStream = new ObjectOutputStream(httpurlconnection
						.getOutputStream());
				outputStream.writeObject(text);
				outputStream.flush();
				outputStream.close();
			} catch (SSLHandshakeException s) {
				errMessage = "SSL INTERMEDIATE CERTIFICATE ERROR";
				return errMessage;
			} catch(ConnectException e){
		    	errMessage ="ERROR DUE TO PORT IS NOT ENABLED";
		    	return errMessage;
		    }
			catch (Exception exception) {
				errMessage = "ERROR WHILE SENDING DATA";
				return errMessage;
			}
			try {
				ObjectInputStream stuffFromJsp = newResponseStream(
						httpurlconnection.getInputStream());
				String encryptedresponse = (String) stuffFromJsp.readObject();
				stuffFromJsp.close();
				try {
					queryString = encryptedresponse.substring(encryptedresponse
							.indexOf("=") + 1);
				} catch (Exception e) {
					errMessage = "ERROR IN RESPONSE DATA";
					return errMessage;
				}
				System.out.println("queryString  "+queryString);
				// A decryption failure is not handled separately here; it ends as "ERROR WHILE
				// RECEIVING DATA", without the exception text.
				byte[] decryptedBytes=cryptoObj.decrypt(queryString);
				decryptedResponse = new String(decryptedBytes);
				System.out.println("RESPONSE :"+decryptedResponse);
			} catch (Exception exception) {
				errMessage = "ERROR WHILE RECEIVING DATA";
				return errMessage;
			}

		} catch (Exception exception) {
			exception.printStackTrace();
			errMessage="ERROR";
			return errMessage;
		} finally {
			if (errMessage.equals(""))
				writeMerchantLog("RESPONSE: " + decryptedResponse);
			else
				writeMerchantLog("RESPONSE: " + errMessage);
			writeMerchantLog("---------VERIFICATION PROCESS END.-----------");
		}
		return decryptedResponse;
	}

	/**
	 * Runs one single-transaction verification with fixed sample values and prints the result
	 * prefixed with "TSR"; the first argument, when given, replaces the default key file path.
	 */
	public static void main(String args[]) throws Exception {

		String btv_mrctTxnId = "12345";
		String btv_merchantCode="01";
		String btv_tpslTxnId = "" ;
		String btv_mrctTxnDate = "15 Jun 2011";
		String btv_mrctTxnAmt = "1.00";
		String btv_txnStatus = "S";

		String btv_tpslurl="http://203.0.113.10:8080/PaymentGateway/Tpsl.jsp";
		String btv_merchanturl="http://203.0.113.10:8080/PaymentGateway/merchantTranVerification.jsp";
		String btv_serverurl = "https://203.0.113.20/NetBanking/PaymentS2S.jsp";
	
		String btv_merchantLogFilePath = "D:\\pgtpsl\\Log.txt"; 	

		String keyFilePath=args.length > 0 ? args[0] : "D:\\TPSLVERIFICATIONKEY\\key.properties";
		String tsrData=new MrctTransDetails().getTransVerification(keyFilePath,btv_merchantCode, btv_mrctTxnId,btv_tpslTxnId, btv_mrctTxnDate, btv_mrctTxnAmt);
		System.out.println("TSR"+tsrData);

	}

	/**
	 * Allows an optional sign, digits and an optional point, and needs at least one digit at the
	 * end: "12", "+0.5" and ".5" match, while "1." and "" do not; the pattern is compiled again on
	 * each call.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("^[-+]?[0-9]*\\.?[0-9]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * The character class includes a space, so "AB 12" passes; "" fails because at least one
	 * character is needed, and "T-1" fails because of the hyphen.
	 */
	public boolean isAlphaNumeric(String s) {
		String pattern = "[a-z A-Z 0-9]+";
		return s.matches(pattern);
	}

	/**
	 * The Date(String) constructor throws IllegalArgumentException for text it cannot parse, and
	 * that is turned into false here.
	 */
	public boolean checkDate(String dt) {
		boolean boolVal=true;
		try {
			new Date(dt);
		}
		catch (Exception e) {
			boolVal=false;
			System.out.println(e);
		}
		return boolVal;
	}

	/**
	 * During deserialization, any class descriptor not named java.lang.String is rejected with
	 * InvalidClassException before the class is resolved, and every proxy class is rejected as
	 * well.
	 */
	private static ObjectInputStream newResponseStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in response");
				}
				return super.resolveClass(desc);
			}

			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in response");
			}
		};
	}

	/**
	 * Appends one line of the form "date : text" to the file at merchantLogPath, opening and
	 * closing it on each call; any failure, including a null path, only returns "ERROR", and every
	 * caller ignores the returned value.
	 */
	String writeMerchantLog(String string) {
		try {
			Date d = new Date();
			File file = new File(merchantLogPath);

			FileWriter fileWriter = new FileWriter(file, true);
			fileWriter.write(d.toString() + " : ");
			fileWriter.write(string + System.getProperty("line.separator"));
			fileWriter.close();

		} catch (Exception e) {

			return "ERROR";
		}
		return filepath;
	}

}
