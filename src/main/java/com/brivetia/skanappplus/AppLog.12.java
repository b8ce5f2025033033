package com.brivetia.skanappplus;

import android.os.FileObserver;
import android.util.Log;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLog extends FileObserver {
	public static final String PDF_DIR="SkanAppPlus/PDF",
			CONTENT_DIR="SkanAppPlus/Content",
			TEMP_DIR="SkanAppPlus/Temp" ;
	private static String logTag="CloudTransferObserver_"+
			new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	public static long lastCount=0L;
	private Thread worker;
	private static final Object lock3=new Object();
	
	static class PendingItem {
		public boolean success,
			flagged;
		public String path;
		public PendingItem(boolean success, String path,
				boolean flagged) {
			this.success=success;
			this.path=path;
			this.flagged=flagged;
		}
	}
	private boolean downloadUrl(InputStream is,URL url,HttpURLConnection urlCon,String path,String remoteFileName){
		// The static lock lets only one download run at a time across all instances.
		synchronized(lock3) {
			// progress is reported every 100 KB
			int segSz=100*1024,
				buffSz=1024;
			long tot=0;
			DataInputStream dis=null;
			FileOutputStream fos=null;
			try {	
				long tc=getKnownSize(remoteFileName);
				is=url.openStream();
				byte buffer[] = new byte[buffSz];
				dis = new DataInputStream( is);
				if(tc>0) 
					notifyProgress(132,
							String.format("%d%%",(int)(((float)tot)/tc)));
				int n;
				File file = new File(path);
				fos = new FileOutputStream(file);
				int segRemaining=segSz;
				while ((n = dis.read(buffer)) > 0) {
					tot+=n;
					fos.write(buffer, 0, n);
					segRemaining-=n;
					// Progress is reported only once a full segment has been written.
					if(segRemaining>0) continue;
					segRemaining=segSz;
					if(tc>0){
						// Percentage of the known size; e.g. 204800 of 409600 bytes gives 50.0,
						// shown as "50% T", while values under 1 keep one decimal, such as "0.5%
						// T".
						float perc=(float)(100*tot)/tc;
						notifyProgress(132,
								perc<1?String.format("%.1f%% T",perc):String.format("%d%% T",(int)perc));
					}
					else  notifyProgress(132,"");
				}
				Log.d(logTag,"downloaded OCR "+path);
				// Success requires the byte count to equal the known size, so an unknown size (tc
				// of zero or less) fails whenever any bytes arrived.
				if(tot!=tc){
					return false;
				}
				return true;
			} catch (Exception ex) {
				appendLog(String.format("doDownloadUrl. Ex:%s path:%s",
						ex.getMessage(),path),true);
				return false;
			}
			finally{
				if(dis!=null)
					try{
						dis.close();
					} catch(Exception ex){
						appendLog(String.format("doDownloadUrl. dis.close(). Ex:%s",
							ex.getMessage()),true);
					}
				if(fos!=null)
					try{
						fos.close();
					}catch(Exception ex){
						appendLog(String.format("doDownloadUrl. fos.close(). Ex:%s",
							ex.getMessage()),true);
					}
			}
		}
	}
}
