package com.obbebex.licensemanager.helper;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;

/**
 * Static facade over the native license library. Every call is delegated to that library, and most
 * int results are mapped to boolean, with 1 meaning success.
 */
public class LicenseHelper {

	/**
	 * These status codes come from the native library at class load rather than being fixed here.
	 * Compare them only against checkServer or checkDefaultServer results, and never against
	 * literals.
	 */
	public static final int SERVER_NOT_RUNNING;
	public static final int SERVER_AS_SERVICE;
	public static final int SERVER_AS_APPLICATION;
	public static final int SERVER_NOT_VALID;
	
	private static boolean licIsAttached = false;

	interface LicenseHelperDLL extends Library {

		/**
		 * The library is loaded by this name when the interface is first used. A load failure
		 * surfaces as an ExceptionInInitializerError of LicenseHelper.
		 */
		LicenseHelperDLL fInstance = Native.loadLibrary("librazorcat-mingw", LicenseHelperDLL.class);

		String LIC_GetServerName();
		String LIC_GetLicenseFile();
		String LIC_GetLastError();
		void LIC_SetLicenseFile(String fileName);
		int LIC_GetServerPort();
		int LIC_GetLocalPort();
		int LIC_GetStartMethod();
		void LIC_SetStartMethod(int startMethod);
		int LIC_RegisterService();
		int LIC_UnregisterService();
		int LIC_RegisterApplication();
		int LIC_UnregisterApplication();
		void LIC_SetLocalPort(int port);
		String LIC_MapSystemError(int sysError);
		int LIC_CheckService();
		int LIC_ChangeService(int autostartFlag);
		int LIC_CheckApplication();
		int LIC_CheckAutostart();
		int LIC_SetRegEnv(String env, String value);
		int LIC_RemoveRegEnv(String env);
		void LIC_Attach();
		void LIC_Detach();
		int LIC_CheckServer(String serverName, int port);
		int LIC_CheckDefaultServer();
		int LIC_CheckLocalServer();
		int LIC_StartApplication();
		int LIC_StopApplication();
		int LIC_StartService();
		int LIC_StopService();
		int LIC_StartLog(String logFileName);
		int LIC_StopLog();
		int LIC_CanCheckOut();
		void LIC_UseDefaultServer();
		void LIC_UseLocalServer();
		void LIC_SetDefaultServer(String name, int port);
		int LIC_SERVER_NOT_RUNNING();
		int LIC_SERVER_AS_SERVICE();
		int LIC_SERVER_AS_APPLICATION();
		int LIC_SERVER_NOT_VALID();

		String LIC_GetHostId();
		
		// Flexera LM installation and configuration paths
        String LIB_GetFLSInstallPath();
        String LIB_GetUserFLSConfigPath();
    }

	static {
		
		// read values of the constants from the native library
		
		SERVER_NOT_RUNNING = LicenseHelperDLL.fInstance.LIC_SERVER_NOT_RUNNING();
		SERVER_AS_SERVICE = LicenseHelperDLL.fInstance.LIC_SERVER_AS_SERVICE();
		SERVER_AS_APPLICATION = LicenseHelperDLL.fInstance.LIC_SERVER_AS_APPLICATION();
		SERVER_NOT_VALID = LicenseHelperDLL.fInstance.LIC_SERVER_NOT_VALID();

		// attach LIC_* client
		if(licIsAttached == false) {
			// The static block runs only once per class loader. After detach(), attach is not
			// called again by this class.
			licIsAttached = true;
			LicenseHelperDLL.fInstance.LIC_Attach();
		}
	}

	/**
	 * Checks whether the configured server is the local host.
	 * @return true - if the server name is "localhost", "127.0.0.1" or the local host name
	 */
	public static boolean getUseLocalServer() {
		
		// The configured name is lower-cased, but it is compared to the host name exactly as
		// returned. A host name containing upper-case letters therefore never matches.
		String serverName = getServerName().toLowerCase();
		String localServer = null;
		
		try {
			localServer = InetAddress.getLocalHost().getHostName();
		}
		catch (Throwable t) {
			// no local server
		}
		
		if ((serverName.equals("localhost")) || (serverName.equals("127.0.0.1"))) {
			return true;
		}
		else {
			if (localServer != null) {
				return serverName.equals(localServer);
			}
		}

		return false;		
	}
	
	/**
	 * The Host Id is returned as a String.
	 * For tracing errors you may call the function GetLastError().
	 */
	public static String getHostId() {
		return LicenseHelperDLL.fInstance.LIC_GetHostId();
	}
	
	/**
	 * returns the server name
	 */
	public static String getServerName() {
		return LicenseHelperDLL.fInstance.LIC_GetServerName();
	}
	
	/**
	 * You may use this function to look for a more detailed error description.
	 * After each call of a function the error code reflects the state of that function.
	 */
	public static String getLastError() {
		return LicenseHelperDLL.fInstance.LIC_GetLastError();
	}
	
	/**
	 * returns the license file name
	 */
	public static String getLicenseFile() {
		return LicenseHelperDLL.fInstance.LIC_GetLicenseFile();
	}
	
	/**
	 * sets the license file name
	 * @param file license file name
	 */
	public static void setLicenseFile(String file) {
		LicenseHelperDLL.fInstance.LIC_SetLicenseFile(file);
	}
	
	/**
	 * This function writes a logging file file for check out and check in events.
	 */
	public static boolean startLog(String file) {
		// The native call returns 1 for success. Any other value is reported as false.
		if(LicenseHelperDLL.fInstance.LIC_StartLog(file) == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * This function stops further logging of logging events.
	 */
	public static boolean stopLog() {
		if(LicenseHelperDLL.fInstance.LIC_StopLog() == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * You may write environment values to the registry.
	 * If there exists the same variable already it is overwritten,
	 * else it is added.
	 */
	public static boolean setRegEnv(String name, String value) {
		if(LicenseHelperDLL.fInstance.LIC_SetRegEnv(name, value) == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * A variable can be removed. Other variables are left uneffected.
	 */
	public static boolean removeRegEnv(String name) {
		if(LicenseHelperDLL.fInstance.LIC_RemoveRegEnv(name) == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * returns the server port
	 */
	public static int getServerPort() {
		return LicenseHelperDLL.fInstance.LIC_GetServerPort();
	}
	
	/**
	 * Each PC where the client wants to check out licenses has a local port number, on which the local server instance
	 * listen to client requests.
	 */
	public static int getLocalPort() {
		return LicenseHelperDLL.fInstance.LIC_GetLocalPort();
	}
	
	/**
	 * sets the local port
	 */
	public static void setLocalPort(int port) {
		LicenseHelperDLL.fInstance.LIC_SetLocalPort(port);
	}
	
	/**
	 * When an error is generated by the system it may refer to
	 * an entry in the system language file. The function allows you
	 * to look up what is behind the number and return a detailed
	 * text of the error message.
	 */
	public static String mapSystemError(int sysError) {
		return LicenseHelperDLL.fInstance.LIC_MapSystemError(sysError);
	}
	
	/**
	 * checks the status of the given license server
	 */
	public static int checkServer(String serverName, int port) {
		return LicenseHelperDLL.fInstance.LIC_CheckServer(serverName, port);
	}
	
	/**
	 * checks the status of the licence server
	 * @see #SERVER_NOT_RUNNING
	 * @see #SERVER_AS_SERVICE
	 * @see #SERVER_AS_APPLICATION
	 * @see #SERVER_NOT_VALID
	 * @return the status of the global DEFAULT server
	 */
	public static int checkDefaultServer() {
		return LicenseHelperDLL.fInstance.LIC_CheckDefaultServer();
	}
	
	/**
	 * checks the status of the local licence server
	 * @return true - if the local server is running
	 */
	public static boolean checkLocalServer() {
		if(LicenseHelperDLL.fInstance.LIC_CheckLocalServer() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * checks if a license can be checked out
	 * @return true - if the checked out license is valid
	 */
	public static boolean canCheckOut() {
		if(LicenseHelperDLL.fInstance.LIC_CanCheckOut() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * checks the status of the service
	 * @return true - if the service exists
	 */
	public static boolean checkService(){
		if(LicenseHelperDLL.fInstance.LIC_CheckService() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * starts service if the service exists
	 * @return true - if the service was successful started
	 */
	public static boolean startService() {
		if(LicenseHelperDLL.fInstance.LIC_StartService() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * stops service if the service exists
	 * @return true - if the service was successful stopped
	 */
	public static boolean stopService() {
		if(LicenseHelperDLL.fInstance.LIC_StopService() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * changes autostart of the service
	 * @param autostart - true for autostart
	 * @return true - true if the autostart was successfuly changed
	 */
	public static boolean changeService(boolean autostart) {
		// The boolean is passed to the native call as 1 or 0.
		if(LicenseHelperDLL.fInstance.LIC_ChangeService(autostart?1:0) == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * checks if the application is running
	 * @return true - if the application is running
	 */
	public static boolean checkApplication() {
		if(LicenseHelperDLL.fInstance.LIC_CheckApplication() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * starts the application if it was already registered
	 * @return true - if the application was successfully started
	 */
	public static boolean startApplication(){
		if(LicenseHelperDLL.fInstance.LIC_StartApplication() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * stops the application
	 * @return
	 * 		true - if the application was successfully stopped
	 */
	public static boolean stopApplication(){
		if(LicenseHelperDLL.fInstance.LIC_StopApplication() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * registers the service for autostart
	 * @return true - if the service was successfully registered
	 */
	public static boolean registerService(){
		if(LicenseHelperDLL.fInstance.LIC_RegisterService() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * unregisters the service
	 * @return true - if the service was successfully unregistered
	 */
	public static boolean unregisterService() {
		if(LicenseHelperDLL.fInstance.LIC_UnregisterService() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * registers the application
	 * @return true - if the application was successfuly registered
	 */
	public static boolean registerApplication(){
		if(LicenseHelperDLL.fInstance.LIC_RegisterApplication() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * unregisters the application 
	 * @return true - if the application was successfuly unregistered
	 */
	public static boolean unregisterApplication(){
		if(LicenseHelperDLL.fInstance.LIC_UnregisterApplication() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * returns method to start the service
	 */
	public static int getStartMethod(){
		return LicenseHelperDLL.fInstance.LIC_GetStartMethod();
	}
	
	/**
	 * sets the method of to start the service
	 */
	public static void setStartMethod(int method){
		LicenseHelperDLL.fInstance.LIC_SetStartMethod(method);
	}
	
	/**
	 * Checks if the service is set to autostart
	 * @return true - if the server was started as autostart
	 */
	public static boolean checkAutostart() {
		if(LicenseHelperDLL.fInstance.LIC_CheckAutostart() == 1){
			return true;
		}
		return false;
	}
	
	/**
	 * uses default server
	 */
	public static void useDefaultServer() {
		LicenseHelperDLL.fInstance.LIC_UseDefaultServer();
	}
	
	/**
	 * uses local server
	 */
	public static void useLocalServer() {
		LicenseHelperDLL.fInstance.LIC_UseLocalServer();
	}
	
	/**
	 * sets default server
	 * @param name
	 * @param port
	 */
	public static void setDefaultServer(String name,int port) {
		LicenseHelperDLL.fInstance.LIC_SetDefaultServer(name, port);		
	}
	
	/**
	 * Get config path file: the file in the "bin" folder of the installation
	 * if it is writable, otherwise the file next to the user configuration.
	 * @param destFile
	 * @return
	 * 		File with right destination
	 */
	public static File getConfigPathFile(String destFile){
        // Candidate location: the "bin" folder below the installation path.
        String pathToExe = LicenseHelperDLL.fInstance.LIB_GetFLSInstallPath() + File.separator + "bin";
		File path = new File(pathToExe, destFile);
		FileWriter fw = null;
		boolean toDelete= false;
		// probe write access, removing the file again if it was created here
		try{
			// An existing file is opened in append mode, so probing write access never truncates
			// it.
			if(path.exists()){
				fw = new FileWriter(path, true);
			}else{
				fw = new FileWriter(path);
				// A file created only for the probe is removed again in finally. A returned path
				// may therefore not exist yet.
				toDelete = true;
			}
		}catch (IOException e){
			// A null path marks the install folder as not writable and selects the fallback below.
			path = null;
		}finally{
			if(fw!=null){
				try {
					fw.close();
					if(toDelete)path.delete();
				} catch (Exception e) {
					
				}
			}
		}
		if(path==null){
			// The fallback is the folder that contains the user configuration file, not that path
			// itself.
			path = new File(new File(LicenseHelperDLL.fInstance.LIB_GetUserFLSConfigPath()).getParent(), destFile);
		}
		return path;
	}
	
	/**
	 * detach LIC_* client
	 */
	public static void detach() {
		// Detaches only once, paired with the attach done at class load.
		if(licIsAttached == true) {		
			licIsAttached = false;
			LicenseHelperDLL.fInstance.LIC_Detach();
		}
	}

	/**
	 * Copy a source file to a destination
	 * @param source
	 * @param destination
	 * @return null if successful, otherwise an error message
	 */
	public static String copyFile(File source, File destination) {
		// Failures are reported as a "** ...!\n" message rather than as an exception. Null means
		// the copy succeeded.
		if (source == null) return "** Source must not be null!\n";
		if (destination == null) return "** Destination must not be null!\n";
		if (source.canRead() == false) return "** Cannot read from '" + source.getAbsolutePath() + "'!\n";
		// The absolute form always has a parent directory, also for a bare relative file name.
		if (destination.getAbsoluteFile().getParentFile().canWrite() == false) return "** Cannot write to '" + destination.getAbsolutePath() + "'!\n";
		if (destination.exists() && destination.canWrite() == false) return "** Cannot write to '" + destination.getAbsolutePath() + "'!\n";
		try {
			FileChannel srcCh = null;
			FileChannel dstCh = null;
			try  {
				srcCh = new FileInputStream(source).getChannel();
				dstCh = new FileOutputStream(destination).getChannel();
				// The whole source, from position 0 through srcCh.size(), is transferred in one
				// transferFrom call.
				dstCh.transferFrom(srcCh, 0, srcCh.size());
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return "** Couldn't copy file from '" + source.getAbsolutePath() + "' to '" + destination.getAbsolutePath() + "'!\n";
			} finally {
				// Both channels are closed even when the copy fails. An IOException from close()
				// is reported as a copy error.
				if (srcCh != null) srcCh.close();
				if (dstCh != null) dstCh.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return "** Couldn't copy file from '" + source.getAbsolutePath() + "' to '" + destination.getAbsolutePath() + "'!\n";
		}
		return null;
	}
}
