/*
 * Reads the list of owned items from an encrypted inventory file on external storage. The
 * constructor derives a device-specific key by XOR-ing each character of the device UUID string,
 * then builds an XteaCipher from its UTF-8 bytes. loadOwnedItems reads the whole file, decrypts it
 * with that cipher and splits the text into the returned list. Failures are logged, and the list
 * built so far is returned, empty if nothing was added.
 */
package com.jalvono.anchoralarm.chart;

import android.os.Environment;
import android.util.Log;

import com.jalvono.anchoralarm.JalvoNoApp;
import com.jalvono.anchoralarm.util.DeviceIdProvider;
import com.jalvono.anchoralarm.util.XteaCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class OwnedItemsReader {
	
	private static final String TAG = "";
	private static String INV_FILE_SUFFIX = "/jalvono/jalvono_wr.inv";
	private String filePath = Environment.getExternalStorageDirectory() + INV_FILE_SUFFIX;
	
 	private ArrayList<String> items;
 	private DeviceIdProvider did;
 	private UUID uuid;
 	private XteaCipher tx;
 	
 	
 	public OwnedItemsReader() {
		File purchaseFile = new File(filePath);
		items = new ArrayList<String>();

		
	    did = new DeviceIdProvider(JalvoNoApp.getAppContext());
	    uuid = did.getDeviceUuid();
	    
	    Log.d(TAG, "uuid : " + uuid.toString());
	 	 		 
	    byte[] xorkey = null;
	    byte[] mKey = null;
	    
	    
	 xorkey = xorString(uuid.toString()+"", 22).getBytes(Charset.forName("UTF-8"));  
	 // The cipher key is the XOR-ed device UUID
	 mKey = xorkey;
		tx = new XteaCipher(mKey);
		

	}

 	
 	/**
 	 * XORs every char with fooInt, so applying it twice with the same value restores the input;
 	 * for example, 'A' (65) XOR 1 gives '@' (64).
 	 */
 	static String xorString(String inputString, int fooInt)
    {
      char[] chars = inputString.toCharArray();
      for(int x = 0; x < chars.length; x++) {
        chars[x] = (char) (chars[x] ^ fooInt);
      }

      return String.valueOf(chars);
     }
	
	
 	/**
 	 * Rebuilds items on every call, so earlier results are not merged in; a missing file returns
 	 * the empty list before the cipher is used.
 	 */
 	public ArrayList<String> loadOwnedItems() {
 		
	    File purchaseFile = new File(filePath);
	    items = new ArrayList<String>();
 		
		if (!purchaseFile.exists()) {
			 Log.i(TAG, filePath + " file not found");
			 return items;
		}
		FileInputStream fis = null;
		try {
		    fis = new FileInputStream(purchaseFile);
			
		        // The buffer is sized from the file length cast to int and filled by a single read
		        // call before the whole buffer is decrypted.
		        byte[] strBuffer = new byte[(int)purchaseFile.length()];
		        fis.read(strBuffer);

		        byte[] bData;		        
		        bData = tx.decrypt(strBuffer);
		        String line = new String(bData, "UTF-8");
		        
		        String itemList[] = line.split("");
		        
				Collections.addAll(items, itemList);
				Log.i(TAG, "We may have found " + items.size() + " owned items");	    
		}

		catch (FileNotFoundException e) {
            Log.e(TAG, filePath + " file not found");
		}
		catch (IOException e) {
			Log.e(TAG, "Exception while reading file " + e.getMessage());
		}  catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, filePath + ": ArrayIndexOutOfBoundsException");

		} catch (Exception e) {
            // Any other failure, including one thrown by decrypt, is logged without its message,
            // and the list stays empty.
            Log.e(TAG, filePath + ": Exception");
		} finally { 
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
		    	Log.e(TAG,  "Error while closing stream " + e.getMessage());
		    }
		}
		return items;
 		}

}
