package com.obbebex.licensemanager.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * This class takes a server name and port and provides several
 * standard queries for the license server.
 *
 */
public class ProtocolHelper {
	/**
	 * All state is static and shared, so only one server and port are active at a time for every
	 * caller.
	 */
	private static String server = null;
	private static int port = 0;
	/**
	 * Connect timeout in milliseconds; the default is 30 s. It applies only to connect(), and
	 * reads block until the server closes.
	 */
	private static int timeout = 30000;
	private static String errorMessage = null;
	/**
	 * Tracing to a temporary file is enabled by the presence of FLSMGR_TRACE, whatever its value.
	 */
	private static boolean fLog = (System.getenv("FLSMGR_TRACE") != null);
	private static File fLogFile = null;
	
	/**
	 * Sets the license server and port.
	 * 
	 * @param serverName license server name
	 * @param portValue port as string (empty string [length = 0] for no port)
	 */
	public static void init(String serverName, String portValue) {
		server = serverName;
		
		// An empty port string keeps the previously set port, which is 0 at first.
		if (portValue.length() > 0) {
			port = Integer.parseInt(portValue);
		}
		
		log("init(%s, %d)", server, port);

		setTimeoutValue();
	}	

	/**
	 * Sets the license server and port.
	 * 
	 * @param serverName license server
	 * @param portValue port
	 */
	public static void init(String serverName, int portValue) {
		server = serverName;
		port = portValue;
		
		log("init(%s, %d)", server, port);

		setTimeoutValue();
	}	
	
	private static void setTimeoutValue() {
		String timeOutValue = System.getenv("TESSY_LM_TIMEOUT");
		
		if (timeOutValue != null) {
			// A non-numeric TESSY_LM_TIMEOUT throws NumberFormatException out of init. Negative
			// values are ignored. A value of 0 makes Socket.connect wait without limit.
			int 	value	= Integer.parseInt(timeOutValue);
			if( value >= 0 ){
				timeout = value;
			}
		}
		
		log("setTimeoutValue(%d)", timeout);
	}
	
	
	/**
	 * Allows to set the socket timeout.
	 * 
	 * @param toVal, > 0
	 */
	public static void setTimeout(int toVal) {
		// The value is not checked here. Passing 0 means no connect timeout.
		timeout = toVal;
		log("setTimeout(%d)", timeout);
	}
	
	
	private static void setError(String errMsg) {
		errorMessage = errMsg;
		log("setError(%s)", errorMessage);
	}
	
	/**
	 * Gets the last error message or null.
	 * 
	 * @return error message prefixed with the server name, or null;
	 *         reset by {@link #processQuery(String)}
	 */
	public static String getError() {
		if (errorMessage != null) {
			// The message gets the same "** ...\n" shape as the LicenseHelper.copyFile messages,
			// for example "** host: Connection refused\n".
			return "** " + server + ": " + errorMessage + "\n"; 
		}
		return null;
	}
	
	
	/**
	 * Creates a socket connections for the given server.
	 * 
	 * @return connected socket or null if connection fails.
	 */		
	public static Socket connect() {
		Socket          sock        = null;
		InetAddress     addr;
		SocketAddress   sockaddr;
		
		log("connect()");
		try {
			// Resolution, timeout and other I/O failures all end in setError followed by a null
			// return.
			addr = InetAddress.getByName(server);
			sockaddr = new InetSocketAddress(addr, port);
			sock = new Socket();
			sock.connect(sockaddr, timeout);
			return sock;
		}
		catch (UnknownHostException e) {
			setError(e.getMessage());
		}
		catch (SocketTimeoutException e) {
			setError(e.getMessage());
		}
		catch (IOException e) {
			setError(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Sends the query command (use defines in {@link ProtocolDefinitions}) to
	 * the server and returns the complete response.
	 * 
	 * @param query command
	 * @return response or null in case of errors
	 */
	public static String processQuery(String query) {
		
		log("processQuery()");
		
		// reset last error
		errorMessage = null;
		
		Socket sock;
		
		BufferedReader  reader		= null;
		BufferedWriter  writer		= null;
		String          tmp         = null;
		StringBuffer    result      = new StringBuffer();
		
		sock = connect();
		if (sock == null) {
			return null;
		}
		
		try {
			writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			// The query is sent exactly as given, with no terminator added. Any line ending it
			// needs must be part of the query.
			writer.write(query);
			log("wrote(%s)", query);
			writer.flush();
			
			reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			// Reads until the server closes the connection. Every line, including the last, is
			// followed by "\r\n". For example, "a" and "b" become "a\r\nb\r\n".
			while ( (tmp = reader.readLine()) != null ) {
				log("got(%s)", tmp);

				result.append(tmp);
				
				// carriage return line feed as newline
				result.append("\r\n");
			}
			sock.close();
			log("close()");
			
		}
		catch (IOException e) {
			setError(e.getMessage());
			try {
				sock.close();
			} catch (IOException ignored) {
			}
			return null;
		}
		
		
		// return querys result
		return result.toString();
	}
	
	private static void log(String format, Object ... args) {
		if (!fLog) {
			return;
		}
		
		// The temporary log file is created once per run, and every later call appends to it.
		if (fLogFile == null) {
			try {
				fLogFile = File.createTempFile("FLSMGR_", ".log");
			} catch (IOException e) {
				// No file to trace to.
				return;
			}
		}
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(fLogFile, true)));
			// CR and LF are written as literal \r and \n, so each log call stays on one line.
			out.printf("%s\n", String.format(format, args).replaceAll("\r", "\\\\r")
					                                     .replaceAll("\n", "\\\\n"));
		} catch (IOException e) {
			// Ignore
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}	
}
