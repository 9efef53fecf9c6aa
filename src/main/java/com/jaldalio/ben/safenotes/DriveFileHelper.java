package com.jaldalio.ben.safenotes;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Wrapper over the Drive API. Most methods return null or false on any error; findFolderId and
 * findDatabaseFileId throw, so callers can tell a failure from a result that is not found.
 */
class DriveFileHelper {
    private static final Object[] NO_ARGS = new Object[0];
    private final Drive drive;

    public DriveFileHelper(Drive googleDriveService) {
        this.drive = googleDriveService;
    }


    /**
     * Creates a folder in the user's My Drive folder.
     */
    public String createFolder(String folderName) {
        try {
            File metadata = new File()
                    .setName(folderName)
                    .setMimeType("application/vnd.google-apps.folder");
            File folder = drive.files().create(metadata)
                    .setFields("id")
                    .execute();

            return folder.getId();
        }catch (Exception e){
            return null;
        }
    }
    
    
    /**
     * Moves the specified file to the trash.
     */
    public boolean trashFile(String fileId) {
        try {
        	// Moves the file to the trash rather than deleting it permanently; the update sends
        	// only the trashed flag.
        	File content = new File().setTrashed(true);
        	drive.files().update(fileId, content).execute();
            
            return true;
        }catch (Exception e){
            return false;
        }
    }
    
    /**
     * Downloads the content from the specified file ID.
     */
    public boolean downloadFile(String fileId, java.io.File targetFile) {
    	try {
    		targetFile.createNewFile();
    		// Opened with append set to false, so any existing content of targetFile is
    		// overwritten.
    		try (OutputStream outputStream = new FileOutputStream(targetFile, false)) {
    			drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
    		}
                    	
    		return true;
    	}catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Returns the first non-trashed safenotesv3.db directly inside the folder. Returns null if
     * there is none and throws on a query failure. Only the first result page is read.
     */
    public String findDatabaseFileId(String folder, String filename) throws Exception {
    	String fileId = null;
    	try {
    		FileList result = drive.files().list()
                    .setQ("'" + folder + "' in parents and trashed=false and name='safenotesv3.db'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(null)
                    .execute();
    		if(result.getFiles().size() > 0) fileId = result.getFiles().get(0).getId();
    	
    	}catch (Exception e) {
    		throw new Exception("ERROR");
    	}
    	
    	return fileId;
    }
        
    /**
     * Returns null when no folder matches and throws on a query failure.
     */
    public String findFolderId(String folderName) throws Exception {
    	String foldId = null;
    	try {
    		FileList result = drive.files().list()
                    .setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and name='" + folderName + "'")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(null)
                    .execute();
    		if(result.getFiles().size() > 0) foldId = result.getFiles().get(0).getId();
    	
    	}catch (Exception e) {
    		throw new Exception("ERROR");
    	}
    	return foldId;
    }
    
    /**
     * Uploads with the SQLite MIME type and returns the new file id, or null on failure. Drive
     * allows duplicate names, so callers trash the old copy first.
     */
    public String uploadFile(String parentId, String fileName, String fileLocation) {
    	
        try{
            File fileMetadata = new File();
            fileMetadata.setName(fileName);
            fileMetadata.setParents(Collections.singletonList(parentId));
            java.io.File filePath = new java.io.File(fileLocation);
            FileContent mediaContent = new FileContent("application/x-sqlite3", filePath);
            File file = drive.files().create(fileMetadata, mediaContent)
                    .setFields("id, parents")
                    .execute();

            return file.getId();

        }
        catch (Exception e) {
            return null;
        }
    }
}
