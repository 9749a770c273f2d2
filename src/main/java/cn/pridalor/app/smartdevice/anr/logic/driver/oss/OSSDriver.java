/*
 * Static helpers that move objects to and from an HTTP object store using HttpURLConnection: they
 * download to a file or memory buffer, upload a file with PUT, check existence with HEAD, delete
 * in batches by POSTing an XML list, and list keys page by page from XML responses. When bOSSAuth
 * is true, each request gets a Date header and an Authorization header built by getSignature. The
 * signature is an HMAC-SHA1 over newline-joined method, Content-MD5, Content-Type, date and a
 * "/bucket/..." resource. Failures before a stream is opened surface as NetworkErrorException,
 * later ones as IOException, and bad URLs as InvalidParameterException. listObjects drives
 * listObjectsInternal repeatedly, with parseListObjects passing the next page marker back through
 * an AtomicReference.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.oss;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class OSSDriver {

	/**
	 * Result of downloadFile, uploadFile and existObject: key is the strUrl passed in, and etag is
	 * the ETag response header, which is null when the server sends none.
	 */
	public static class OSSObject
	{
		public String key = null;
		public String etag = null;
	}
	
	/**
	 * Called after every chunk copied; returning false makes the transfer stop with
	 * InterruptedException.
	 */
	public static abstract class ProgressCallBack
	{
		public abstract boolean onProgress(long current, long total);
	}

	/**
	 * Uses Locale.US so day and month names stay English on any device locale; the same string
	 * must go into both the Date header and the signed text, so callers take it once and reuse it.
	 */
	private static String getGMTTime()
	{
		Calendar cd = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(cd.getTime());
	}
	
	/**
	 * Keys HMAC-SHA1 with the UTF-8 bytes of the secret and Base64-encodes the digest with NO_WRAP
	 * so it fits on one header line.
	 */
	private static String HmacSHA1Encrypt(String strText, String strKey) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(strKey.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.encodeToString(mac.doFinal(strText.getBytes("UTF-8")), Base64.NO_WRAP);
	}
	
	/**
	 * Yields "OSS <accessKey>:<base64 hmac>"; if HMAC setup fails it only logs and returns "", so
	 * the request still goes out with an empty Authorization header.
	 */
	private static String getSignature(String strAccessKey, String strSecretKey, String strSignatureData)
	{
		String strSignature = "";
		try
		{
			strSignature = "OSS "+strAccessKey+":"+HmacSHA1Encrypt(strSignatureData, strSecretKey);
		}
		catch(Exception e)
		{
			Log.e("OSSException", "HmacSHA1Encrypt failed!");
		}
		return strSignature;
	}
	
	/**
	 * Streams a GET response into strDstFile and returns its key and ETag; total passed to cb is
	 * the Content-Length, which is -1 when the server does not send it.
	 */
	public static OSSObject downloadFile(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String strUrl, String strDstFile, ProgressCallBack cb) throws NetworkErrorException, IOException, InterruptedException
	{
		if(strUrl==null) throw new NullPointerException("Cmn.downloadFile: url is null");
		if(strDstFile==null) throw new NullPointerException("Cmn.downloadFile: file name is null");
		
		OSSObject ossObject = null;
		
		OutputStream os = null;
		InputStream is = null;
		try
		{
			// With auth, strUrl is a path appended to strDomain and also signed; without auth,
			// strUrl alone must be a complete URL.
			URL url = new URL((bOSSAuth?strDomain:"") + strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(15 * 1000);
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				// Signed text for a plain GET has empty MD5 and content-type lines; for bucket "b"
				// and strUrl "dir/f" the resource line is "/b/dir/f", while a leading slash in
				// strUrl would give "/b//dir/f".
				strCalc += "GET" + "\n";
				strCalc += "" + "\n";
				strCalc += "" + "\n";
				strCalc += strDate + "\n";
				strCalc += "/" + strBucket + "/";
				strCalc += strUrl;
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			// The destination file is opened only after getInputStream succeeds, so a refused
			// request does not create or truncate strDstFile.
			conn.connect();
			is = conn.getInputStream();
			os = new FileOutputStream(strDstFile);
			
			int size = conn.getContentLength();
			byte[] data = new byte[100 * 1024];
			int nReaded = 0;
			int stat = 0;
			do
			{
				// Each read copies at most 100 KB; stat counts bytes written so far and is what
				// the callback sees as current.
				nReaded = is.read(data, 0, data.length);
				if(nReaded == -1) break;
				os.write(data, 0, nReaded);
				stat += nReaded;
				
				//progress info
				if(cb!=null && !cb.onProgress(stat, size))
					throw new InterruptedException("Cmn.downloadFile: downloading is interrupted");
			}while(true);
			os.flush();
			
			ossObject = new OSSObject();
			ossObject.key = strUrl;
			ossObject.etag = conn.getHeaderField("ETag");
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("Cmn.downloadFile: bad url format"));
		}
		catch(IOException e)
		{
			// A FileNotFoundException, whether from opening strDstFile or from the response
			// stream, is rethrown unchanged; otherwise a null input stream means no response body
			// was reached, so the error is reported as a connection failure.
			if(e instanceof FileNotFoundException) throw e;
			else if(is==null) throw (new NetworkErrorException("Cmn.downloadFile: can not connect to url:" + strUrl));
			else throw (new IOException("Cmn.downloadFile: error occurred while downloading"));
		}
		finally
		{
			// Both streams are closed here even on abort, and an exception from close itself
			// propagates to the caller.
			if(is!=null) is.close();
			if(os!=null) os.close();
		}
			
		return ossObject;
	}
	
	/**
	 * Reads the whole GET body into a heap ByteBuffer sized exactly to the body and rewound to
	 * position 0.
	 */
	public static ByteBuffer downloadBuffer(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String strUrl, ProgressCallBack cb) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException
	{
		if(strUrl==null) throw new NullPointerException("Cmn.downloadBuffer: url is null");

		ByteBuffer buffer = null;
		
		InputStream is = null;
		try
		{
			URL url = new URL((bOSSAuth?strDomain:"") + strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(15 * 1000);
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				strCalc += "GET" + "\n";
				strCalc += "" + "\n";
				strCalc += "" + "\n";
				strCalc += strDate + "\n";
				strCalc += "/" + strBucket + "/";
				strCalc += strUrl;
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			conn.connect();
			is = conn.getInputStream();
			
			// Starts at 256 KB; total passed to cb is this capacity, not the content length, so it
			// grows when the buffer doubles.
			int size = 256 * 1024;
			buffer = ByteBuffer.allocate(size);
			
			byte[] data = new byte[100 * 1024];
			int nReaded = 0;
			int stat = 0;
			do
			{
				nReaded = is.read(data, 0, data.length);
				if(nReaded == -1) break;
				//if buffer is not big enough then enlarge it
				if((stat+nReaded)>size)
				{
					// One doubling always suffices: stat is at most size and a chunk is at most
					// 100 KB, so 2*size exceeds stat+nReaded. Example: stat 200 KB plus 100 KB
					// exceeds 256 KB, so size becomes 512 KB, the 200 KB already held are copied
					// over, and the chunk is appended.
					size *= 2;
					ByteBuffer tmp = buffer;
					buffer = ByteBuffer.allocate(size);
					buffer.put(tmp.array(), 0, stat);
				}
				buffer.put(data, 0, nReaded);
				stat += nReaded;
				
				//progress info
				if(cb!=null && !cb.onProgress(stat, size))
					throw new InterruptedException("Cmn.downloadBuffer: downloading is interrupted");
			}while(true);
			
			// Trims to exactly stat bytes; an empty body yields a zero-capacity buffer.
			ByteBuffer tmp = buffer;
			buffer = ByteBuffer.allocate(stat);
			buffer.put(tmp.array(), 0, stat);
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("Cmn.downloadBuffer: bad url format"));
		}
		catch(IOException e)
		{
			// Unlike downloadFile there is no FileNotFoundException pass-through, so a response
			// that fails getInputStream is reported as NetworkErrorException.
			if(is==null) throw (new NetworkErrorException("Cmn.downloadBuffer: can not connect to url:" + strUrl));
			else throw (new IOException("Cmn.downloadBuffer: error occurred while downloading"));
		}
		finally
		{
			if(is!=null) is.close();
		}
		
		buffer.rewind();
		return buffer;
	}
	
	/**
	 * PUTs the contents of strFileName to the object path and succeeds only on HTTP 200.
	 */
	public static OSSObject uploadFile(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String strUrl, String strFileName, ProgressCallBack cb) throws NetworkErrorException, NullPointerException, InvalidParameterException, InterruptedException, IOException
	{
		if(strUrl==null) throw new NullPointerException("OSS.uploadFile: url is null");
		if(strFileName==null) throw new NullPointerException("OSS.uploadFile: file name is null");
		
		OSSObject ossObject = null;
		
		OutputStream os = null;
		FileInputStream fis = null;
		
		try
		{
			File file = new File(strFileName);
			// The local file is opened before any network work, so a missing file fails fast; the
			// catch below rethrows it with its own message.
			fis = new FileInputStream(file);
			
			URL url = new URL((bOSSAuth?strDomain:"") + strUrl);
			
			// This sets a process-wide system property that stays in effect for later connections.
			System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("PUT");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setDoOutput(true);
			
			
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			// Content-Length is taken from the file size before upload; the file must not change
			// size while it is being sent.
			conn.setRequestProperty("Content-Length", String.valueOf(file.length()));
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				strCalc += "PUT" + "\n";
				strCalc += "" + "\n";
				// The content-type line must equal the Content-Type header set above or the
				// signature will not match.
				strCalc += "application/octet-stream" + "\n";
				strCalc += strDate + "\n";
				strCalc += "/" + strBucket + "/";
				strCalc += strUrl;
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			// getOutputStream opens the connection implicitly, so there is no explicit connect()
			// here.
			os = conn.getOutputStream();
			
			long fileLength = file.length();
			byte[] data = new byte[100 * 1024];
			int nReaded = 0;
			int stat = 0;
			do
			{
				nReaded = fis.read(data, 0, data.length);
				if(nReaded == -1) break;
				os.write(data, 0, nReaded);
				stat += nReaded;
				
				//progress info
				if(cb!=null && !cb.onProgress(stat, fileLength))
					throw new InterruptedException("OSS.uploadFile: uploading is interrupted");
			}while(true);
			os.flush();
			
			// On failure the error body is read and logged best-effort; NetworkErrorException is
			// not an IOException, so it escapes the catch blocks below unchanged.
			if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK)
			{
				//print out the error message
				try
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
					StringBuffer stf = new StringBuffer();
					while (true)
					{
						String buff = reader.readLine();
						if (buff == null) break;
						stf.append(buff);
					}
					Log.e("OSSException", "code:" + conn.getResponseCode()+" " + "error: " + stf.toString());
				}
				catch(Throwable e){}
				
				throw new NetworkErrorException("OSS.uploadFile: uploading failed");
			}
			
			ossObject = new OSSObject();
			ossObject.key = strUrl;
			ossObject.etag = conn.getHeaderField("ETag");
		}
		catch(FileNotFoundException e)
		{
			throw (new FileNotFoundException("OSS.uploadFile: file does not exist"));
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("OSS.uploadFile: bad url format"));		
		}
		catch(IOException e)
		{
			// A null output stream means the connection never opened, so this is reported as
			// NetworkErrorException.
			if(os==null) throw (new NetworkErrorException("OSS.uploadFile: can not connect to url:" + strUrl));
			else throw (new IOException("OSS.uploadFile: error occurred while uploading"));
		}
		finally
		{
			if(os!=null) os.close();
			if(fis!=null) fis.close();
		}
		return ossObject;
	}
	
	/**
	 * Sends HEAD and returns null for 404, an OSSObject for any 2xx status, and throws for every
	 * other status.
	 */
	public static OSSObject existObject(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String strUrl) throws NetworkErrorException, InterruptedException, IOException
	{
		if(strUrl==null) throw new NullPointerException("Cmn.existObject: url is null");
		
		OSSObject ossObject = null;
		try
		{
			URL url = new URL((bOSSAuth?strDomain:"") + strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				strCalc += "HEAD" + "\n";
				strCalc += "" + "\n";
				strCalc += "" + "\n";
				strCalc += strDate + "\n";
				strCalc += "/" + strBucket + "/";
				strCalc += strUrl;
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			conn.connect();
			
			int statusCode = conn.getResponseCode();
			
			if(statusCode==HttpURLConnection.HTTP_NOT_FOUND){}
			else if(statusCode/100==2)
			{
				ossObject = new OSSObject();
				ossObject.key = strUrl;
				ossObject.etag = conn.getHeaderField("ETag");
			}
			else
			{
				// This IOException is caught by the catch below and rethrown with the generic
				// message, so callers never see the "Access deny" text.
				throw (new IOException("Cmn.existObject: Access deny!"));
			}
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("Cmn.existObject: bad url format"));		
		}
		catch(IOException e)
		{
			if(e instanceof FileNotFoundException) throw e;
			else throw (new IOException("Cmn.existObject: error occurred while downloading"));
		}
		return ossObject;
	}
	
	/**
	 * Splits keys into requests of at most 1000 each; for 2500 keys the ranges are [0,1000),
	 * [1000,2000) and [2000,2500). An empty list sends nothing, and a failed batch stops the loop
	 * with earlier batches already deleted.
	 */
	public static void deleteObjects(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, ArrayList<String> listObjects) throws NetworkErrorException, IOException
	{
		int total = listObjects.size();
		if(total==0) return;
		
		for(int i=0; i<total; i+=1000)
		{
			int i1 = (total<(i+1000)?total:(i+1000));
			ArrayList<String> list = new ArrayList<String>(listObjects.subList(i, i1));
			deleteObjectsInternal(strDomain, strBucket, strAccessKey, strSecretKey, bOSSAuth, list);
		}
	}
	
	/**
	 * POSTs to strDomain+"?delete" regardless of bOSSAuth, sending the XML from
	 * buildDeleteObjects.
	 */
	public static void deleteObjectsInternal(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, ArrayList<String> listObjects) throws NetworkErrorException, IOException
	{
		OutputStream os = null;
		try
		{
			URL url = new URL(strDomain + "?delete");
			
			System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			conn.setDoOutput(true);
			
			byte[] bytes = buildDeleteObjects(listObjects);
			// The Base64 of AlgoMD5.getMD54Bytes over the body is sent as Content-MD5 and also
			// signed, so header, body and signature must all come from the same bytes.
			String strMD5Base64 = Base64.encodeToString(AlgoMD5.getMD54Bytes(bytes), Base64.NO_WRAP);
			
			// Fixed-length streaming sends the body without buffering it and requires exactly
			// bytes.length bytes to be written.
			conn.setFixedLengthStreamingMode(bytes.length);
			
			conn.setRequestProperty("Content-MD5", strMD5Base64);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				strCalc += "POST" + "\n";
				strCalc += strMD5Base64 + "\n";
				strCalc += "application/octet-stream" + "\n";
				strCalc += strDate + "\n";
				strCalc = "" + strCalc;
				// The signed resource is "/bucket/?delete", matching the query appended to
				// strDomain.
				strCalc += "/" + strBucket + "/?delete";
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			conn.connect();
			
			os = conn.getOutputStream();
			if(os==null) throw new IOException();
			os.write(bytes, 0, bytes.length);
			os.flush();
			
			int status = conn.getResponseCode();
			// Any 2xx status is success; other statuses become an IOException that the catch
			// reports with the generic message, since os is set by then.
			if((status/100)==2);
			else throw new IOException();
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("Cmn.deleteObjects: bad url format"));		
		}
		catch(IOException e)
		{
			if(os==null) throw (new NetworkErrorException("Cmn.deleteObjects: can not connect to url:"));
			else throw (new IOException("Cmn.deleteObjects: error occurred while downloading"));
		}
		finally
		{
			if(os!=null) os.close();
		}
	}
	
	/**
	 * Produces a UTF-8 standalone document shaped as Delete, then Quiet "true", then one
	 * Object/Key element per key; the serializer escapes key text. An IOException is swallowed and
	 * whatever was written so far is returned.
	 */
	private static byte[] buildDeleteObjects(ArrayList<String> listObjects)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			XmlSerializer serializer = Xml.newSerializer();
			
			serializer.setOutput(bos, "UTF-8");
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag(null, "Delete");
			
			serializer.startTag(null, "Quiet");
			serializer.text("true");
			serializer.endTag(null, "Quiet");
			
			for(String key:listObjects)
			{
				serializer.startTag(null, "Object");
				
				serializer.startTag(null, "Key");
				serializer.text(key);
				serializer.endTag(null, "Key");
				
				serializer.endTag(null, "Object");
			}
			serializer.endTag(null, "Delete");
			
			serializer.flush();
			bos.flush();
		}
		catch (IOException e) {
		}
		return bos.toByteArray();
	}
	
	/**
	 * Collects every key across all pages into one sorted, duplicate-free set; params is the query
	 * string appended to strDomain.
	 */
	public static TreeSet<String> listObjects(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String params, boolean bOverlapped) throws NetworkErrorException, IOException
	{
		TreeSet<String> retSet = new TreeSet<String>();
		
		AtomicReference<String> nextMarker = new AtomicReference<String>(null);
		do
		{
			// For later pages the query is cut at its last "&marker" and the new marker appended,
			// so a marker in params must be its last parameter. Example: "?prefix=a&marker=x" with
			// next marker "k 1" becomes "?prefix=a&marker=k%201".
			String str = params;
			if(!AlgoString.isEmpty(nextMarker.get()))
			{
				if(str.contains("&marker="))
					str = str.substring(0, str.lastIndexOf("&marker"));
				// A key may hold spaces or "&": the marker goes percent-encoded into the query.
				str += "&marker=" + URLEncoder.encode(nextMarker.get(), "UTF-8").replace("+", "%20");
			}
			// Cleared before each request so that a page with no NextMarker ends the loop.
			nextMarker.set(null);
			TreeSet<String> set = listObjectsInternal(strDomain, strBucket, strAccessKey, strSecretKey, bOSSAuth, str, nextMarker);
			retSet.addAll(set);
		}while(!AlgoString.isEmpty(nextMarker.get()));
		
		return retSet;
	}
	
	/**
	 * GETs strDomain+params for one page; the signed resource is only "/bucket/", without the
	 * query.
	 */
	private static TreeSet<String> listObjectsInternal(String strDomain, String strBucket, String strAccessKey, String strSecretKey,
			boolean bOSSAuth, String params, AtomicReference<String> nextMarker) throws NetworkErrorException, IOException
	{
		InputStream is = null;
		try
		{
			URL url = new URL(strDomain + params);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			
			if(bOSSAuth)
			{
				String strCalc = "";
				String strDate = getGMTTime();
				strCalc += "GET" + "\n";
				strCalc += "" + "\n";
				strCalc += "" + "\n";
				strCalc += strDate + "\n";
				strCalc = "" + strCalc;
				strCalc += "/" + strBucket + "/";
				String strSignature = getSignature(strAccessKey, strSecretKey, strCalc);
				
				conn.setRequestProperty("Date", strDate);
				conn.setRequestProperty("Authorization", strSignature);
			}
			
			conn.connect();
			
			int statusCode = conn.getResponseCode();
			// A non-2xx status throws while is is still null, so it is reported as
			// NetworkErrorException.
			if(statusCode/100!=2) throw new IOException();
			is = conn.getInputStream();
			
			if(is!=null)
				return (parseListObjects(is, nextMarker));
		}
		catch(MalformedURLException e)
		{
			throw (new InvalidParameterException("Cmn.downloadFile: bad url format"));		
		}
		catch(IOException e)
		{
			if(is==null) throw (new NetworkErrorException("Cmn.downloadFile: can not connect to url:"));
			else throw (new IOException("Cmn.downloadFile: error occurred while downloading"));
		}
		finally
		{
			if(is!=null) is.close();
		}
		// Reached only when getInputStream returned null.
		return new TreeSet<String>();
	}
	
	/**
	 * Every element named Key, in any letter case and at any depth, adds its text to the set;
	 * NextMarker stores its text in nextMarker. A malformed document becomes an IOException
	 * without a message.
	 */
	private static TreeSet<String> parseListObjects(InputStream content, AtomicReference<String> nextMarker) throws IOException
	{
		TreeSet<String> retSet = new TreeSet<String>();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(content, "UTF-8");
			int event = parser.getEventType();
			while(event!=XmlPullParser.END_DOCUMENT)
			{
				switch(event)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("Key".equalsIgnoreCase(parser.getName()))
						retSet.add(parser.nextText());
					else if("NextMarker".equalsIgnoreCase(parser.getName()))
						nextMarker.set(parser.nextText());
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				// nextText leaves the parser on the matching end tag, so next() moves on past that
				// element.
				event = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			throw new IOException();
		}

		return retSet;
	}
	
}
