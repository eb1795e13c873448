package com.vellevan.collectlibrary.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.vellevan.collectlibrary.CameraActivity;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageHelper {

	// Static defaults
	private static final int DEFAULT_IMAGE_WIDTH = 800;
	private static final int DEFAULT_IMAGE_HEIGHT = 600;
	private static final int DEFAULT_IMAGE_CHUNK_SIZE = 1000;
	private static int thumbnailSize = -1;

	// ***  IMAGE STUFF *** //
	//
	public static final int CAMERA_PIC_REQUEST = 1337; 
	
	// list of image file names
	private List<File> imageFiles;
	private boolean takingPhoto;
	private OnPictureTakenListener onPicTaken;
	public interface OnPictureTakenListener{
		public void onPictureTaken(Boolean wasTaken);
	}
	public ArrayList<String> GalleryList;
	//
	// ***  IMAGE STUFF *** //

	private int imageWidth;
	private int imageHeight;
	
	//
	// The CAMERA_IMAGE_BUCKET_NAME is the string that holds the path of the camera directory 
	//
	public final static String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
	
	//
	// The CAMERA_IMAGE_BUCKET_ID is the string form of the hash of the lowercase path
	//
	public final static String CAMERA_IMAGE_BUCKET_ID = getBucketId(CAMERA_IMAGE_BUCKET_NAME);
	
	private String repHdrGuid;
	
	public static String getImageChunkSize() {
		Context context;									
		SharedPreferences settings;							
		String imageChunkSize = ""; 

		// get the application's shared preferences and read the chunk size
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return imageChunkSize;
		}
		
		if (settings.contains("chunkSize")) {
			imageChunkSize = settings.getString("chunkSize", "");
		}
		return imageChunkSize;
	}

	public static String setImageChunkSize(String defaultChunkSize) {
		Context context;									
		SharedPreferences settings;							
		SharedPreferences.Editor editor; 					

		// get the application's shared preferences and store the chunk size,
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return "";
		}
		
		editor = settings.edit();
		if (null == editor) {
			return "";
		}
		editor.putString("chunkSize", defaultChunkSize);
		editor.commit();
		return defaultChunkSize;
	}	
	
	public static String getImageResolution() {
		Context context;									
		SharedPreferences settings;							
		String selResolution = ""; 

		// get the application's shared preferences and read the image resolution
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return selResolution;
		}
		
		if (settings.contains("image_preference")) {
			selResolution = settings.getString("image_preference", "");
		}
		return selResolution;
	}

	public static String setImageResolution(String defaultImageRes) {
		Context context;									
		SharedPreferences settings;							
		SharedPreferences.Editor editor; 					

		// get the application's shared preferences and store the image resolution,
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return "";
		}
		editor = settings.edit();
		if (null == editor) {
			return "";
		}
		editor.putString("image_preference", defaultImageRes);
		editor.commit();
		return defaultImageRes;
	}	
	
	public static int getDefaultImageWidth() {
		Context context;									
		SharedPreferences settings;							
		int defWidth;
		String selResolution;

		defWidth = DEFAULT_IMAGE_WIDTH;
		
		// get the application's shared preferences and read the image resolution
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return defWidth;
		}
		
		if (settings.contains("image_preference")) {
			selResolution = settings.getString("image_preference", "");
			// The preference is expected as "W x H", e.g. "1024 x 768" gives 1024.
			// Integer.parseInt throws NumberFormatException if that part is not a number.
			String dims[] = selResolution.split(" x ");
			if (null != dims && 2 == dims.length) {
				defWidth = Integer.parseInt(dims[0]);
			}
		}
		return defWidth;
	}


	public static int getDefaultImageHeight() {
		Context context;									
		SharedPreferences settings;							
		int defHeight;
		String selResolution;

		defHeight = DEFAULT_IMAGE_HEIGHT;
		
		// get the application's shared preferences and read the image resolution
		// if no preferences object available, do nothing
		context = (Context) CollectApp.getCollectContext();
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (null == settings) {
			return defHeight;
		}
		
		if (settings.contains("image_preference")) {
			selResolution = settings.getString("image_preference", "");
			// Same "W x H" format, e.g. "1024 x 768" gives 768. A value without exactly one " x "
			// leaves the default.
			String dims[] = selResolution.split(" x ");
			if (null != dims && 2 == dims.length) {
				defHeight = Integer.parseInt(dims[1]);
			}
		}
		return defHeight;
	}

	/**
	 * Writes the default only when no value is stored, so a user's choice is kept.
	 */
	public static void initializeDefaultImageChunkSize() {
		String imageChunkSize;
		imageChunkSize = getImageChunkSize();
		if ("".equals(imageChunkSize)) {
			imageChunkSize = String.valueOf(DEFAULT_IMAGE_CHUNK_SIZE);
			setImageChunkSize(imageChunkSize);
		}
	}
	public static void initializeDefaultImageSize() {
		String imageRes;
		imageRes = getImageResolution();
		if ("".equals(imageRes)) {
			imageRes = DEFAULT_IMAGE_WIDTH + " x " + DEFAULT_IMAGE_HEIGHT;
			setImageResolution(imageRes);
		}
	}

	/**
	 * imgFiles is a ";"-separated list. Only names whose resolved file exists are kept, in order,
	 * with duplicates dropped.
	 */
	public ImageHelper(String rh, String imgFiles){
		setRepHdrGuid(rh);
		imageFiles = new ArrayList<File>();
		setTakingPhoto(false);
		onPicTaken = null;
		GalleryList = new ArrayList<String>();
		imageWidth = getDefaultImageWidth();
		imageHeight = getDefaultImageHeight();
		if (null != imgFiles && ! imgFiles.isEmpty()){
			
			String[] imgs = imgFiles.split(";");
			if (null != imgs) {
				for (String image : imgs) {
					String path = FileUtils.getImageFilename(image); 
					File imgFile = new File(path);
					if (imgFile.exists() && ! imageFiles.contains(imgFile)){
						imageFiles.add(imgFile);
					}
				}
			}
		}
	}
	
	public List<Uri> getImages(){
		List<Uri> retVal = null;
		if (null != imageFiles){
			retVal = new ArrayList<Uri>();
			for (File f: imageFiles){
				Uri u = Uri.parse("file://" + f.getAbsolutePath());
				retVal.add(u);
			}
		}
		return retVal;
	}
	
	/**
	 * Guards get and getFile, which return null for any out-of-range position.
	 */
	public boolean positionOk(int position){
		return position >= 0 && imageFiles != null && position < imageFiles.size();
	}
	
	public Uri get(int position){
		Uri retVal = null;
		if (positionOk(position)){
			File f = imageFiles.get(position);
			String s = f.getAbsolutePath();
			retVal = Uri.parse("file://" + s);
		}
		return retVal;
	}
	
	public String getFile(int position){
		String retVal = null;
		if (positionOk(position)){
			File f = imageFiles.get(position);
			retVal = f.getAbsolutePath();
		}
		return retVal;
	}
	
	public String addImage(File f){
		String retValue = null;
		if (f != null){
			// File equality compares pathnames, so a repeated file keeps its position and is never
			// listed twice.
			if (imageFiles.contains(f)){
				imageFiles.set(imageFiles.indexOf(f), f);
			}
			else{
				imageFiles.add(f);
			}
			retValue = f.getAbsolutePath();
		}
		return retValue;
	}
	
	public String addImage(String imageFilename){
		String retValue = null;
		if (imageFilename != null){
			String path = FileUtils.getImageFilename(imageFilename);
			File f = new File(path);
			retValue = addImage(f);
		}
		return retValue;
	}
	
	/**
	 * pos is not checked, so an invalid index throws IndexOutOfBoundsException. The filename is
	 * used as given, without FileUtils.getImageFilename.
	 */
	public String replaceImage(String filename, int pos){
		String retVal = null;
		File oldImage = imageFiles.get(pos);
		if(oldImage != null){
			File newImage = new File(filename);
			imageFiles.set(pos, newImage);
			retVal = newImage.getAbsolutePath();
		}
		return retVal;
	}
	
	/* getter */
	public boolean isTakingPhoto() {
		return takingPhoto;
	}
	/* setter */
	private void setTakingPhoto(boolean takingPhoto) {
		this.takingPhoto = takingPhoto;
	}
	
	/**
	 * Copy full-res file from Gallery to the app's storage.  Reduce size in the process
	 * if necessary (using prefs). 
	 * 
	 * @param srcFilePath - The full path to the Gallery file
	 * @return - The File of the saved destination file
	 */
	public File importImageFromGallery(String srcFilePath){
		
		Bitmap fileBitmap = ImageHelper.loadBitmapFromFile(srcFilePath, imageWidth, imageHeight );
		File destFile = null;
		if( fileBitmap != null ) {
			String destFilePath = getNewImageFilename();
			FileOutputStream out;
			try {
				out = new FileOutputStream(destFilePath);
				fileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				destFile = new File( destFilePath );
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
		}
		return destFile;
	}

	
	/**
	 * Resolves the file path of the image picked from the gallery.
	 * @return the file path, or null if it could not be resolved
	 */
	public static String getPicturePathFromGalleryIntent(Intent data, Context c) {
		String picturePath = null;
        
        Uri selectedImage = data.getData();
        
       if (null != selectedImage) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
 
            Cursor cursor = c.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);                

    			if (columnIndex >= 0) {
    				picturePath = cursor.getString(columnIndex);
    			}
                }
                cursor.close();
            }
       }
       
       return picturePath;
	}


	/**
	 * Records gallery display names before a capture so deleteAdditionalImages can tell which
	 * camera files are new. It must run before the camera starts.
	 */
	private void fillPhotoList(Activity act) {
		GalleryList.clear();
		String imgPath;
		// remember the display names of the gallery images present before the photo is taken
		final String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
		Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor c = null;
		if (null != u) {
			c = act.managedQuery(u, projection, null, null, null);
		}
		if (null != c && c.moveToFirst()) {
			do{
				imgPath = c.getString(0);
				GalleryList.add(imgPath);
			} while (c.moveToNext());
		}
		if (null != c) {
			act.stopManagingCursor(c);
			c.close();
		}
	}

	/**
	 * Remove the image by passing the Uri and delete its file.
	 * @param image
	 * @return always false
	 */
	public boolean removeImage(Uri image){
		boolean retVal = false;
		// Only a file already in the list is deleted. An unknown Uri leaves the disk untouched.
		File imgFile = new File(image.getPath());
		if (imageFiles.contains(imgFile)){
			imageFiles.remove(imgFile);
			imgFile.delete();
		}
		return retVal;
	}
	
	/**
	 * This is called as the first state of taking a photo. 
	 * It creates a file name and a mapping of the gallery images to the local arraylist for later comparison
	 * It then creates a Uri and builds the alert dialog to query the user for the desired resolution for the photo
	 * and starts the intent once the resolution has been chosen
	 * @param act
	 */
	public Uri takePicture(final Activity act, final boolean isNew) {
		
		// The Uri is returned at once, before the user picks a resolution. The camera activity
		// starts only when a choice is made, and cancelling the dialog starts nothing.
		final String fileName = getNewImageFilename();
		fillPhotoList(act);

		final File file = new File(fileName);
		Uri imageUri = Uri.fromFile(file);
		
		//launch an activity to take the photo
		Intent i = new Intent(act, CameraActivity.class);
		i.putExtra("file_name", fileName);
		i.putExtra("isNew", isNew);
		
		AlertDialog.Builder resDlg = new AlertDialog.Builder(act);
		final Intent intent = i;
		String title = act.getString(R.string.title_photo_resolution);
		resDlg.setTitle(title);
		CharSequence hiRes = act.getString(R.string.camera_hi_res);
		CharSequence medRes = act.getString(R.string.camera_med_res);
		CharSequence loRes = act.getString(R.string.camera_low_res);
		CharSequence[] choiceArray = {hiRes,medRes,loRes};
		resDlg.setCancelable(true);
		resDlg.setItems(choiceArray, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int index){
				// Index 0 is high, 1 medium, 2 low, matching choiceArray order. The result comes
				// back with request code CAMERA_PIC_REQUEST.
				intent.putExtra("resolution", index);
				act.startActivityForResult(intent, CAMERA_PIC_REQUEST);
			}
		});
		resDlg.show();
		return imageUri;
	}


	/**
	 * Copy a file from the Gallery to the app's storage.
	 * 
	 * @param srcFilename
	 * @return the destination file, or null if the copy was incomplete
	 */
	public File copyImageToFile(String srcFilename){
		String destFilename = getNewImageFilename();
		File src = new File(srcFilename);
		File dest = new File(destFilename);
		// Success is judged only by the copied byte count equalling the source length.
		long len = src.length();
		long migratedLength = FileUtils.migrateFile(src, dest);
		if (migratedLength != len) {
			dest = null;
		}
		return dest;		
	}
	
	/**
	 * Queries the gallery for the most recently taken image; nothing is deleted.
	 * @param act
	 */
	private void deleteLastCameraImage(Activity act) {
		final String[] projection = {
				MediaStore.Images.ImageColumns._ID,
		        MediaStore.Images.ImageColumns.DATA,
		        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		        MediaStore.Images.ImageColumns.DATE_TAKEN,
		        MediaStore.Images.Media.MIME_TYPE
		    };
	    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    Cursor cursor = act.managedQuery(baseUri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
	    if (null != cursor){
	    	if( cursor.moveToFirst() ) { 
	    	}    
	    }
	}

	private void deleteAdditionalImages(Activity act) {
	    final String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED};
	    // Only rows in the camera bucket are visited. A file is deleted only if its name was
	    // absent from the GalleryList snapshot and it changed within the last 45 seconds.
	    final String selection = MediaStore.Images.Media.BUCKET_ID + " = " + ImageHelper.CAMERA_IMAGE_BUCKET_ID;
	    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	      final Cursor cursor = act.getContentResolver().query(uri , projection , selection, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
	      if(cursor!=null && cursor.moveToFirst() ){
	    	  
	            int dispName_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
	            do {
	                act.getContentResolver();
	                String imgDN = cursor.getString(dispName_ColumnIndex);
	                File f = new File (Environment.getExternalStorageDirectory() + "/DCIM/Camera/"+imgDN);
	                long lastModified = f.lastModified();
	                long curTime = System.currentTimeMillis();
	                boolean isLastAdded = lastModified + 45000 > curTime; // check that this is within 45 seconds
	                
	                if (!GalleryList.contains(imgDN) && isLastAdded){
	                	if(!f.delete()){
	                		Log.v("!!!!!!!!!!!!!!! ImageHelper.deleteAdditionalImages() !!!!!!!!!!!!!!!", "File NOT deleted!!! " + dispName_ColumnIndex);
	                	}
	                	else {
	                		Log.v("!!!!!!!!!!!!!!! ImageHelper.deleteAdditionalImages() !!!!!!!!!!!!!!!", "File deleted!!! " + dispName_ColumnIndex);
	                	}
	                }
	                else {
	                	Log.v("!!!!!!!!!!!!!!! ImageHelper.deleteAdditionalImages() !!!!!!!!!!!!!!!", "File NOT deleted!!! " + dispName_ColumnIndex);
	                }
	            } while( cursor.moveToNext() );
	        } 
	        if (null != cursor) { cursor.close(); }
	}

	public static String getBucketId(String path) {
	    // The hash may be negative, so the id can start with "-".
	    return String.valueOf(path.toLowerCase().hashCode());
	}

	/**
	 * Returns null when FileUtils yields no file. Names are keyed by repHdrGuid.
	 */
	public String getNewImageFilename() {
		String retVal = null;
		File uniqueImageFile = FileUtils.getUniqueImageFile(repHdrGuid, ".jpg");
		
		if (null != uniqueImageFile) {
			retVal = uniqueImageFile.getAbsolutePath();
		}
		return retVal;
	}

	private void setRepHdrGuid(String repHdrGuid) {
		this.repHdrGuid = repHdrGuid;
	}
	public String getRepHdrGuid() {
		return repHdrGuid;
	}
	
	public String getFiles() {
		final String s = ";";
		String retVal = "";
		StringBuilder sb = new StringBuilder();
		for (File f: imageFiles){
			// A separator goes only between entries, e.g. "a;b", never leading or trailing.
			if (! "".equals(sb.toString())){
				sb.append(s);
			}
			sb.append(f.getAbsolutePath());
		}
		retVal = sb.toString();
		return retVal;
	}

    public void setOnPicTaken(OnPictureTakenListener onPicTaken){
    	this.onPicTaken = onPicTaken;
    }

	/**
	 * Returns a power of two no larger than the ratio along the axis with the bigger overshoot.
	 * For example, 3264x2448 to 800x600 scales by width: 3264/800 = 4.08, floor(log2) = 2, result
	 * 4. Desired sizes must be positive.
	 */
	public static int computeImageSampleSize(int srcWidth, int srcHeight, int desiredWidth, int desiredHeight){
		int imgWidth = srcWidth;
		int imgHeight = srcHeight;
		int inSampleSize = 1;

        if (imgHeight > desiredHeight || imgWidth > desiredWidth) {
            Boolean scaleByHeight = Math.abs(imgHeight - desiredHeight) >= Math.abs(imgWidth - desiredWidth);
            double ratio = scaleByHeight ? (double) imgHeight / desiredHeight : (double) imgWidth / desiredWidth;
            inSampleSize = (int) Math.pow(2, Math.floor(Math.log(ratio) / Math.log(2)));
        }
		return inSampleSize;
	}

	/**
	 * Assumes 2 bytes per pixel, e.g. 800x600 needs 960,000 bytes, compared with the runtime's
	 * current free memory.
	 */
	public static boolean hasEnoughMemoryForBitmap(int width, int height) {
	    final Runtime runtime = Runtime.getRuntime();
	    final long freeNoOfBytes = runtime.freeMemory();
	    final long bytesNeeded = width * height * 2;
	    return bytesNeeded < freeNoOfBytes;
	}
	
	/**
	 * Load a bitmap from a file and use inSampleSize to quick decrease the size of the loaded bitmap. On an
	 * OutOfMemoryError the sample size is doubled and the decode retried. If the loaded bitmap does not have the
	 * desired size it is scaled and the original is recycled.
	 * 
	 * @param filename
	 * @param desiredWidth
	 * @param desiredHeight
	 * @return the bitmap, or null if it could not be decoded
	 */
	public static Bitmap loadBitmapFromFile(String filename, int desiredWidth, int desiredHeight){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile( filename, options);
	    
	    int imgWidth = options.outWidth;
	    int imgHeight = options.outHeight;
	    
	    if( desiredWidth > imgWidth ) { desiredWidth = imgWidth; }
	    if( desiredHeight > imgHeight ) { desiredHeight = imgHeight; }

	    options.inJustDecodeBounds = false;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    options.inPurgeable = true;
	    options.inInputShareable = true;
	              
        options.inSampleSize = computeImageSampleSize(imgWidth, imgHeight, desiredWidth, desiredHeight);

        // On OOM errors retry with a doubled sample size, up to a sample size of 64
        int maxSampleSize = 64;
        Bitmap myBitmap = null;
        boolean retry;
	    do {
	    	 retry = false;
	    	 try{
	    		 myBitmap = BitmapFactory.decodeFile( filename, options);
	    	 }catch( OutOfMemoryError e ) {
	 	        Log.d("MARTA", "ImageHelper.loadBitmapFromFile - OutOfMemoryError - sample size: " + options.inSampleSize + " failed.");
	 	        options.inSampleSize *= 2; //try again with double the current size
	 	        retry = options.inSampleSize <= maxSampleSize;
	    	 }
	    } while(retry);

        if( myBitmap != null ) {
    	    // The final scale ignores aspect ratio. For example, 816x612 sampled from 3264x2448
    	    // becomes exactly 800x600.
    	    if (myBitmap.getWidth() != desiredWidth || myBitmap.getHeight() != desiredHeight) {
    	    	Bitmap oldBitmap = myBitmap;
     			myBitmap = Bitmap.createScaledBitmap(myBitmap, desiredWidth, desiredHeight, false);
     			oldBitmap.recycle();
     			oldBitmap = null;
     		}
        }
        
                
	    return myBitmap;
	}
	
	public static int getThumbnailSize() {
		// -1 marks the size as not yet read. Once read, the resource value is cached.
		if (-1 == thumbnailSize) {
			Resources res = CollectApp.getCollectResources();
			thumbnailSize = res.getDimensionPixelSize(R.dimen.thumbnail_size);
		}
		return thumbnailSize;
	}
	
}
