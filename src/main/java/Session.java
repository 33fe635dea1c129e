/*
 * Sends HTTP requests to the game server on a background thread and hands the filtered reply back
 * through static fields; the class is also the form for editing the request delay and timeout.
 * Callers use sendRequest, which builds a URL for the request kind and starts a thread through
 * startRequest, then poll getResponse until it returns a non-empty string. busy marks a running
 * request and responsePending a reply not yet consumed; a reply of E stands for any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class Session  extends Form implements CommandListener, Runnable
{	public static String sessionKey;
	
	public static String serverUrl;
	/**
	 * delaySeconds is the least gap between unforced requests; timeoutSeconds is how long Scene
	 * waits for a reply. Both are edited on this form and saved under DLY and TMO.
	 */
	public static int delaySeconds;
	public static int timeoutSeconds;
	public static Command okCommand;
	public static Command cancelCommand;
	public static String requestUrl;
	public static String response;
	public static HttpConnection connection=null;
	public static InputStream inputStream=null;
	/**
	 * status is 1 while a request or close is under way and 0 when done; after a non-OK HTTP reply
	 * it holds that response code.
	 */
	public static int requestType, requestKind,status;
	public static long lastRequestTime;
	public static boolean forceRequest,responsePending;
	public static int activeRequests;
	public static boolean busy;
	public static Session instance;
	
	public Session()
	{	super(MainMIDlet.getString(26));
		// The fields take at most 2 and 3 digits, so the delay can go up to 99 and the timeout up
		// to 999 seconds.
		append(new TextField(MainMIDlet.getString(25),""+delaySeconds,2,TextField.NUMERIC));
		append(new TextField(MainMIDlet.getString(49),""+timeoutSeconds,3,TextField.NUMERIC));
		okCommand=new Command(MainMIDlet.getString(0),Command.OK,1);
		cancelCommand=new Command(MainMIDlet.getString(1),Command.BACK,2);
		addCommand(okCommand);addCommand(cancelCommand);
		setCommandListener(this);
		activeRequests=0;
	}
	
	/**
	 * OK parses both fields, returns to GameScreen and saves the values; Cancel returns without
	 * change.
	 */
	public void commandAction(Command c, Displayable d)
	{	if(d==this)
		{	if(c==okCommand)
			{	// a field left empty keeps its value
				try
				{	delaySeconds=Integer.parseInt(((TextField)get(0)).getString());
				}
				catch(NumberFormatException e){}
				try
				{	timeoutSeconds=Integer.parseInt(((TextField)get(1)).getString());
				}
				catch(NumberFormatException e){}
				MainMIDlet.display.setCurrent(GameScreen.instance);
			
				MainMIDlet.store.put("DLY",""+delaySeconds);
				MainMIDlet.store.put("TMO",""+timeoutSeconds);
				MainMIDlet.store.save();
				
			}
			else if(c==cancelCommand)
				{	
					MainMIDlet.display.setCurrent(GameScreen.instance);
				}
		}
	}
	
	
	/**
	 * One request per thread; busy is cleared and activeRequests decremented on every exit,
	 * including the skipped one.
	 */
	public void run()
	{	activeRequests++;
		
		status=1;
		
		// requests closer together than the configured delay are skipped unless forced
		if((System.currentTimeMillis()-lastRequestTime)<delaySeconds*1000 && !forceRequest)
		{	status=0;
			// E.g. delaySeconds 3 and a request 1 s ago skip an unforced request, leaving response
			// empty and responsePending as it was.
			busy=false;
			activeRequests--;
			return;
		}
		try
		{	switch(requestType)
			{	case 20:
					InputStream in=null;
					HttpConnection c=null;
					try
					{	System.out.println("Request:"+requestUrl);
						c=(HttpConnection)Connector.open(requestUrl,Connector.READ_WRITE,true);
						// responsePending and lastRequestTime are set once the connection opens,
						// before any reply is read.
						responsePending=true;
						lastRequestTime=System.currentTimeMillis();
						System.gc();
						in=c.openInputStream();
						int code=c.getResponseCode();
						if(code==HttpConnection.HTTP_OK || code==HttpConnection.HTTP_CREATED)
						{	
							int len=(int)c.getLength();
							byte buf[];
							// With a known length, reads at most len bytes in 512-byte chunks;
							// otherwise reads byte by byte into the shared MainMIDlet.buffer, and
							// filling it fails the request.
							if (len>0)
		                    	{	ByteArrayOutputStream bos=new ByteArrayOutputStream();
		                    		byte chunk[]=new byte[512];
		                    		int n;
		 	                    	while(bos.size()<len && (n=in.read(chunk,0,Math.min(chunk.length,len-bos.size())))!=-1)
		 	                    		bos.write(chunk,0,n);
		 	                    	buf = bos.toByteArray();
		                    	}
		                    	else
	                    		{	int ch;
	 	                    		len=0;
		             				while( (ch = in.read()) != -1)
		             				{	if(len>=MainMIDlet.buffer.length)
		             						throw new Exception("Problem in network.");
	                    				MainMIDlet.buffer[len++]=(byte)ch;
		             				}
		 	                    	buf = new byte[len];
		                    		System.arraycopy(MainMIDlet.buffer, 0, buf, 0, len);
	                    		}
							// Only letters and digits survive, e.g. a body of 1 followed by a line
							// break becomes 1, the exact string Scene compares against.
							response=stripNonAlphanumeric(new String(buf));
							System.out.println("Response:"+response);
							status=0;
							// The stream and connection go through the static fields so
							// closeConnection can close them.
							inputStream=in;
							connection=c;
							closeConnection();
						}
		                else
						{	status=c.getResponseCode();
							throw new Exception("Problem in network.");
						}
					}
					catch(Exception e)
					{	response="E";
					e.printStackTrace();
						inputStream=in;
						connection=c;
						closeConnection();
		            }
					break;
			}
		}
	    catch(Exception e){}
		busy=false;
		activeRequests--;
	}
	
	/**
	 * Closes and clears the stream and connection held in the static fields; status stays 1 if
	 * closing throws.
	 */
	public void closeConnection()
	{	status=1;
		try
		{	if(inputStream!=null)
			{	inputStream.close();
				inputStream=null;
			}
			if(connection!=null)
			{	connection.close();
				connection=null;
			}
			status=0;
		}
		catch(Exception e)
		{	e.printStackTrace();
		}
	}
	
	public void close()
	{	closeConnection();	
	}
	
	
	/**
	 * Always returns "", so the reply must be collected later with getResponse. The same URL while
	 * busy, or while its reply waits to be read, starts nothing; the same URL when idle is subject
	 * to the delay check again. A new URL waits for the running request to end.
	 */
	private synchronized String startRequest(int type,String url)
	{	if(url.equals(requestUrl))
		{	if(busy || responsePending)
				return "";
			else
				forceRequest=false;
		}
		else
		{	response="";
			// The new request's fields are set only after the old thread has cleared busy.
			while(busy)
			{	try
				{	Thread.yield();
					
				}
				catch(Exception e){}
			}
			response="";	
		}
		busy=true;
		requestType=type;
		requestUrl=url;
		response="";
		new Thread(this).start();
		return response;
	}
	
	/**
	 * Removes each char that is neither a digit nor an upper- or lower-case letter, advancing i
	 * only when a char is kept.
	 */
	private String stripNonAlphanumeric(String value)
	{	
		StringBuffer sb=new StringBuffer(value);
		char ch;
		for(int i=0;i<sb.length();)
		{	ch=sb.charAt(i);
			if(!(Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)))
				sb.deleteCharAt(i);
			else
				i++;
		}
		return sb.toString();
	}
	
	
	/**
	 * Maps kind to a server page: kinds 0 to 7 put sessionKey before data, 8 to 11 send data
	 * alone, and 12 and 13 add Scene.pageIndex as the page parameter; other kinds start nothing.
	 * force skips the delay check unless startRequest finds the same URL idle and clears it.
	 */
	public String sendRequest(int kind,String data,boolean force)
	{	StringBuffer result= new StringBuffer();
		forceRequest=force;
		requestKind=kind;
		switch(kind)
		{	case 0:
				result.append(startRequest(20,serverUrl+"join.jsp"+"?data="+sessionKey));
				break;
			case 1:
				result.append(startRequest(20,serverUrl+"updatestate.jsp"+"?data="+sessionKey+data));
				break;
			case 2:
				result.append(startRequest(20,serverUrl+"getinfo.jsp"+"?type=0&data="+sessionKey+data));
				break;
			case 3:
				result.append(startRequest(20,serverUrl+"getinfo.jsp"+"?type=2&data="+sessionKey+data));
				break;
			case 4:
				result.append(startRequest(20,serverUrl+"getinfo.jsp"+"?type=1&data="+sessionKey+data));
				break;
			case 5:
				result.append(startRequest(20,serverUrl+"sendaction.jsp"+"?data="+sessionKey+data));
				break;
			case 6:
				result.append(startRequest(20,serverUrl+"getinfo.jsp"+"?type=3&data="+sessionKey+data));
				break;
			case 7:
				result.append(startRequest(20,serverUrl+"quitjoin.jsp"+"?data="+sessionKey+data));
				break;
			case 8:
				result.append(startRequest(20,serverUrl+"register.jsp"+"?data="+data));
				break;
			case 9:
				result.append(startRequest(20,serverUrl+"acknowledge.jsp"+"?data="+data));
				break;
			case 10:
				result.append(startRequest(20,serverUrl+"gethostnum.jsp"+"?data="+data));
				break;
			case 11:
				result.append(startRequest(20,serverUrl+"makehost.jsp"+"?data="+data));
				break;
			case 12:
				result.append(startRequest(20,serverUrl+"getclient.jsp"+"?data="+data+"&page="+Scene.pageIndex));
				break;
			case 13:
				result.append(startRequest(20,serverUrl+"gethost.jsp"+"?data="+data+"&page="+Scene.pageIndex));
				break;
		}
		return result.toString();
	}
	
	/**
	 * Returns an empty string while busy, otherwise the last stored reply.
	 */
	public static String getResponse()
	{	if (busy)
			return "";

		if(response.equals(""))
			System.out.println("Strange error!");
		else
			System.out.println("getResponse:"+response);
		return response;
	}
	


}
