/*
 * Moves configuration files from temporary and app_omconfig directories into the bundle OmConfig
 * and PartnerConfig directories. migrateFiles runs the OmConfig step, then the partner step, then
 * deletes the temp directories and app_omconfig; the partner step reads from those directories, so
 * it must come before the delete. Each step chooses its source from whether the client is
 * configured (a non-empty profile and a non-default bundle) and whether a temp directory holds
 * only dummy.txt. Partner files are those named with the prefix Partner, plus any dependent files
 * the NotificationHandler adds.
 */
package com.sollevel.util;

import android.content.Context;

import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.ConfigManager.ConfigLocation;
import com.sollevel.config.ConfigManager.ConfigSubdir;
import com.sollevel.notification.NotificationHandler;
import com.sollevel.provision.ProvisionUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OMConfigMigrator{
		
	private static final String TAG = "OM.OMConfigMigrator";
	
	/**
	 * Returns an empty list when the directory cannot be listed, since File.list then gives null;
	 * dependent files are asked for only when a handler is given and the listing succeeded.
	 */
	private static List<String> listPartnerFiles( File omConfigDir, NotificationHandler notificationHandler){
		
	    String[] partnerFiles = listFilesWithPrefix(omConfigDir, "Partner");
    	
    	List<String> partnerFilesList = new LinkedList<String>();
    	
    	if(partnerFiles != null){
    		partnerFilesList = new LinkedList<String>(Arrays.asList(partnerFiles));
    		
    		if(notificationHandler != null){
    			List<String> dependentPartnerFiles = notificationHandler.getDependentPartnerFiles(omConfigDir.getPath(),partnerFilesList);
    			
    			partnerFilesList.addAll(dependentPartnerFiles);
    		}
    	}
    	
    	return partnerFilesList;	    	
    }
    
    /** Migrates the OMConfig files present in the temp directory to the bundle OMConfig directory. */
    private static void migrateOmConfigFiles(Context context, ConfigManager configManager, CopyableFile tempOmConfigFilesDir, CopyableFile app_omConfigDir){
    	
    	// True only when the client is not configured and the temp OmConfig directory holds
    	// nothing but dummy.txt.
    	boolean hasNotConfigured = canMigrateFromOmConfig(context,tempOmConfigFilesDir); 
    	
		CopyableFile appBundle_OmConfigDir =new CopyableFile(configManager.makeConfigPath(
				ConfigLocation.Bundle, ConfigSubdir.OmConfig,""));
		
		/*temp OMConfig folder has only a dummy.txt and the client is not configured*/
		if(hasNotConfigured){	

			// Keeps the files from app_omconfig, if that directory exists; otherwise the bundle
			// directory is not touched.
			boolean result = copyIfSourceExists(app_omConfigDir,
					appBundle_OmConfigDir);
			
			if(result)
				OmLogger.i(TAG, "Copied all pre 210 bundled files.");
			else
				OmLogger.i(TAG,"Previous versions files have been left untouched.");

		}
		else{
			
			// Removes the bundle OmConfig directory first, then copies every temp file in;
			// copyFilesTo recreates the directory with mkdirs if needed.
			deleteFiles(appBundle_OmConfigDir);
			
			copyAllFiles(tempOmConfigFilesDir, appBundle_OmConfigDir);
			
			OmLogger.i(TAG, "Copied latest files to AppBundle_Omconfig.");
			
		}
    }
    
    
    private static void migratePartnerConfigFiles(Context context,ConfigManager configManager,CopyableFile tempOmConfigFilesDir,
            CopyableFile app_omConfigDir, CopyableFile tempPartnerConfigFilesDir, 
            NotificationHandler notificationHandler){
    		
    		CopyableFile appBundle_PartnerConfigDir = new CopyableFile(configManager.makeConfigPath(
					ConfigLocation.Bundle, ConfigSubdir.PartnerConfig,""));
		
			ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
			
			// Parsed as (profile present && !default bundle) ? true : false, since == binds
			// tighter than && and ?: binds last.
			boolean hasConfigured = ProvisionUtil.isNonEmptyProfilePresent(context) 
								&& appPrefs.isDefaultBundle() == false ? true : false;
	
			if(hasConfigured){
				deleteFiles(appBundle_PartnerConfigDir);
	
				// When the temp partner directory is empty apart from dummy.txt, the Partner files
				// are taken from the temp OmConfig directory instead.
				if(isOnlyDummyFile(tempPartnerConfigFilesDir)){
					copyOnlyPartnerFiles(tempOmConfigFilesDir, appBundle_PartnerConfigDir, notificationHandler);
				}
				else {
					
					copyAllFiles(tempPartnerConfigFilesDir, appBundle_PartnerConfigDir);
					
					OmLogger.i(TAG, "Copied Latest files to AppBundle_Partnerconfig.");
				}
			}
			else{
				if(isOnlyDummyFile(tempPartnerConfigFilesDir)){
	                
					// Nothing new in either temp directory: the current bundle partner files are
					// not deleted, and Partner files from app_omconfig are copied over them if any
					// exist.
					if(isOnlyDummyFile(tempOmConfigFilesDir)){
						boolean result = copyOnlyPartnerFiles(app_omConfigDir, appBundle_PartnerConfigDir, notificationHandler);
						
						if(result == true)
							OmLogger.i(TAG, "Retaining partner configurations of previous client version.Partner files are copied from app_omConfig to partnerConfig");
						else
							OmLogger.i(TAG, "Retaining partner configurations of previous client version.Partner files left AS IS");
					}
					else{
						
						// New OmConfig files arrived without partner files, so the bundle partner
						// directory is replaced with the Partner files from temp OmConfig.
						deleteFiles(appBundle_PartnerConfigDir);
						
						boolean result = copyOnlyPartnerFiles(tempOmConfigFilesDir, appBundle_PartnerConfigDir, notificationHandler);
						
						if(result == true)
							OmLogger.i(TAG, "Copied new partner configurations from omconfig. Partner files are copied from omconfig to partnerConfig");
						
					}
				}
				else{
					
					deleteFiles(appBundle_PartnerConfigDir);
					
					copyAllFiles(tempPartnerConfigFilesDir, appBundle_PartnerConfigDir);
					
					OmLogger.i(TAG, "Copied latest files to AppBundle_Partnerconfig.");
				}
			}
    }
    
    /**
     * Makes the destination if missing and copies each named file from sourceDir; an exception on
     * one file is printed and the loop goes on with the rest.
     */
    private static void copyFilesTo(CopyableFile sourceDir, CopyableFile destinationDir, List<String> fileList){
    	
    	if(!destinationDir.exists()){
    		destinationDir.mkdirs();
    	}
    	
		OmLogger.i(TAG, "Copying files to " + destinationDir.getPath());
    	
    	for(String fileName : fileList){
    		     		
    		try {
				CopyableFile destFile = new CopyableFile(destinationDir.getPath()+ File.separator + fileName);
				destFile.copyFile(new File(sourceDir, fileName));
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			OmLogger.d(TAG, "Copied " +fileName);
    	}

    }
    
    /**
     * Each path is rewrapped as a CopyableFile so its delete is used; paths that do not exist are
     * skipped.
     */
    private static void deleteFiles(File... dirs){
    	
    	for(File dir : dirs){
    		
    		CopyableFile dirCopyable = new CopyableFile(dir.getPath());
    		
    		if(dirCopyable.exists())
    			dirCopyable.delete();
    	}
    }
    
    private static boolean canMigrateFromOmConfig(Context context, File omConfigDir) {

		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);

		// Same configured test as in migratePartnerConfigFiles.
		boolean hasConfigured = ProvisionUtil.isNonEmptyProfilePresent(context)
				&& appPrefs.isDefaultBundle() == false ? true : false;

		boolean hasNotConfigured = !hasConfigured && isOnlyDummyFile(omConfigDir);

		return hasNotConfigured;
	}
    
    /**
     * Works inside one config location: returns true when at least one partner file is listed,
     * even if some copies then fail.
     */
    private static boolean copyPartnerFilesForType(ConfigManager configManager, ConfigManager.ConfigLocation configLocation, NotificationHandler notificationHandler){
		
		CopyableFile omConfigFilesDir =new CopyableFile(configManager.makeConfigPath(configLocation, ConfigManager.ConfigSubdir.OmConfig,""));
		
		List<String> partnerFileList = listPartnerFiles(omConfigFilesDir, notificationHandler);
		if(partnerFileList.size() > 0){
			String partnerDirPath = configManager.makeConfigPath(configLocation, ConfigManager.ConfigSubdir.PartnerConfig, "");
			CopyableFile partnerDir = new CopyableFile(partnerDirPath);
			copyFilesTo(omConfigFilesDir, partnerDir, partnerFileList);
			OmLogger.i(TAG, "Migrated partner files to " + partnerDirPath);
			return true;
		}
		return false;
	}
    
    
    /* Copy all the files from folder to folder if the source folder exists */
	private static boolean copyIfSourceExists(CopyableFile sourceDir,
			CopyableFile destDir) {

		boolean result = false;

		// A missing source returns false and leaves destDir as it is.
		if (sourceDir.exists()) {
			copyAllFiles(sourceDir, destDir);
			result = true;
		}

		return result;
	}
    
    
	private static boolean copyOnlyPartnerFiles(CopyableFile sourceDir,
			CopyableFile destDir,
			NotificationHandler notificationHandler) {

		List<String> omConfigPartnerList = listPartnerFiles(sourceDir,notificationHandler);

		boolean success;

		// Returns false without creating destDir when no partner files are found.
		if (omConfigPartnerList.size() > 0) {
			copyFilesTo(sourceDir, destDir, omConfigPartnerList);
			success = true;
		} else {
			success = false;
		}

		OmLogger.i(TAG, "copyOnlyPartnerFiles from:", sourceDir, " to ", destDir," .Count=",
				omConfigPartnerList.size(), " .Result=", success);

		return success;
	}

	/* Condition to check whether it contains only dummy file */
	private static boolean isOnlyDummyFile(File folder) {

		 boolean only = false;

		 String[] listOfFilesInDir = folder.list();
		
		 // A folder that does not exist makes list() return null and this line throw
		 // NullPointerException, which reaches the catch in migrateFiles; the condition below is
		 // true only for exactly one entry named dummy.txt.
		 int fileCount = listOfFilesInDir.length;
		
		 if((fileCount <= 1) && fileCount == 1){
			  if(listOfFilesInDir[0].equals("dummy.txt"))
				   only = true;
			  }
		return only;
	}
       
	/**
	 * Case-sensitive prefix match on names in dir; returns null when dir cannot be listed.
	 */
	private static String[] listFilesWithPrefix(File dir, final String startsWith) {
		
		return dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(startsWith);
			}
		});
	}

	private static void copyAllFiles(CopyableFile sourceDirectory,
			CopyableFile destinationDirectory) {
		String[] fileNames = sourceDirectory.list();
		// A missing source directory lists as null and copies nothing; the names include any
		// subdirectories.
		if (fileNames != null)
			copyFilesTo(sourceDirectory, destinationDirectory,Arrays.asList(fileNames));
	}
	
	/**
	 * Migrates the OMConfig and partner config files into the bundle config
	 * directories, then deletes the temp directories and app_omconfig.
	 * Always returns true; errors are logged.
	 */
	public static boolean migrateFiles(Context context,
			ConfigManager configManager, CopyableFile tempOmConfigFilesDir,
			CopyableFile tempPartnerConfigFilesDir,
			NotificationHandler notificationHandler) {

		try {

			// getDir creates the "app_omconfig" directory if it is missing.
			CopyableFile app_omConfigDir =new CopyableFile(context.getDir("omconfig",Context.MODE_PRIVATE).getPath());

			OmLogger.i(TAG, "app_omConfigDir=", app_omConfigDir, ", tempOmConfigFilesDir=", 
    				tempOmConfigFilesDir, " ,tempPartnerConfigFilesDir=", tempPartnerConfigFilesDir);
			
			migrateOmConfigFiles(context, configManager, tempOmConfigFilesDir, app_omConfigDir);

			migrateOmConfigFiles(context, configManager, tempOmConfigFilesDir, app_omConfigDir);
			
			migratePartnerConfigFiles(context, configManager,tempOmConfigFilesDir, app_omConfigDir,
					tempPartnerConfigFilesDir, notificationHandler);
			
			deleteFiles(tempOmConfigFilesDir, tempPartnerConfigFilesDir, app_omConfigDir);

			return true;
		} 
		catch (Exception e) {
			// Any exception skips the remaining steps, including the final delete, and the method
			// still returns true.
			OmLogger.e(TAG, "Exception occurred while migrating files" +e.getMessage());
		}

		return true;

	}

	/**
	 * Copies the partner files of the given config location from its
	 * OmConfig directory to its PartnerConfig directory.
     * @param configManager
     * @param configLocation
     * @param notificationHandler
     */
	public static boolean migratePartnerFiles(ConfigManager configManager, ConfigManager.ConfigLocation configLocation, NotificationHandler notificationHandler){
    	return copyPartnerFilesForType(configManager, configLocation, notificationHandler);
    }        
}
