/*
 * Builds the app's storage root under the shared TC path and, when needed, fills its guide folder
 * from the bundled assets. The guide folder counts as ready only when it exists and holds
 * cover.jpg.
 */
package com.tc.yuanshi;

import android.content.Context;

import com.tc.TCUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class YSUtil {
	
	public static final String YS_SERVER = "https://guide-server.example/yuanshisvcs/";
	
	public static final String YS_ROOT = TCUtil.getTCPath()+"YS/";
	
	// Copies the bundled guide assets to storage when they are not there yet
	public static void initYSPath(Context context){
		if(!TCUtil.dirExists(YS_ROOT)){
			new File(YS_ROOT).mkdirs();
		}
		final String guidePath=YS_ROOT+"commonres/guides/";
		// Either a missing folder or a missing cover triggers a full copy, overwriting files
		// already there.
		if(!TCUtil.dirExists(guidePath)||!TCUtil.fileExists(guidePath+"cover.jpg")){
			new File(guidePath).mkdirs();
			try {
				String[] fileNames=context.getAssets().list("guides");
				for(String fileName:fileNames){
					try(InputStream inputStream=context.getAssets().open("guides/"+fileName);
						FileOutputStream fileOutputStream=new FileOutputStream(guidePath+fileName)){
						byte[] buffer=new byte[1024];
						int count=0;
						// Copies in 1 KB chunks until read reports no more bytes.
						while((count=inputStream.read(buffer))>0){
							fileOutputStream.write(buffer, 0, count);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Without the cover the next start copies them again.
				new File(guidePath+"cover.jpg").delete();
			}
			
		}
	}
}
