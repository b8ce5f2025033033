package com.brivetia.skanappplus;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Watches files as a FileObserver and sends parcels by SMTP. The queue and the pending-parcel map
 * are static, so every instance shares them.
 */
public class AppLog extends FileObserver {
    public final static int EVENT_ACCESS = 1;
    public final static int EVENT_MODIFY = 2;
    public final static int EMAIL_TASK = 4;
	public final static int BUFFER_SIZE = 64;
    public static final String CONTENT_FOLDER = "SkanAppPlus/Content";
    public static final String CONFIG_FOLDER = "SkanAppPlus/Config";
    public static final String PDF_FOLDER = "SkanAppPlus/PDF";
    public static final String ERR_LOG_FOLDER = "SkanAppPlus/ErrLog";
    public static final String TEMP_FOLDER = "SkanAppPlus/Temp";
    public static final String TESSDATA_FOLDER = "tessdata";
	/**
	 * The yyyyMMddHHmmss suffix is fixed once, when the class is loaded, so every log line from
	 * this process uses the same tag.
	 */
	private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss",Locale.US).format(new Date());
	/**
	 * Public and not final, so other code can change this pause between SMTP retries.
	 */
	public static int RETRY_DELAY_MS = 10000;

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>();
    private static HashMap<String, CloudParcel> pendingParcels = new HashMap<>();
	private String cloudDir; 
    
	static class PendingItem{
		public boolean success;
		public String path;
		public boolean flagged;
		public PendingItem(boolean success, String path, boolean flagged){
			this.success = success;
			this.path = path;
			this.flagged = flagged;
		}
	}

	
	/**
	 * Only checks that each required field is non-empty. It does not check that the port or the
	 * security index is numeric. Any exception, such as a null field, counts as incomplete.
	 */
	private boolean isEmailConfigComplete(CloudParcel cp) {
	    try {
	        // Check for null or empty values in email credentials
	        String username = cp.getField(FieldType.Username);
	        if (username.isEmpty()) return false;
	        
	        String password = cp.getField(FieldType.Password);
	        if (password.isEmpty()) return false;
	        
	        // Check for null or empty SMTP settings
	        String smtpServer = cp.getField(FieldType.SmtpServer);
	        if (smtpServer.isEmpty()) return false;
	        
	        String smtpPort = cp.getField(FieldType.SmtpPort);
	        if (smtpPort.isEmpty()) return false;
	        
	        String securityTypeIdx = cp.getField(FieldType.SecurityTypeIdx);
	        if (securityTypeIdx.isEmpty()) return false;
	        
	        // Check for null or empty To address
	        String toAddress = cp.getField(FieldType.EmailTo);
	        if (toAddress.isEmpty()) return false;
	        
	        return true; // All required fields are present
	    } catch (Exception e) {
	        return false; // Exception means field is missing or invalid
	    }
	}
	/**
	 * cloudDir is joined to the bare file name with no separator, so it must end with one. For
	 * example, cloudDir "/x/Cloud/" matches "/x/Cloud/a.txt" but not "/x/Cloud/sub/a.txt". The
	 * match ignores case.
	 */
	private boolean isInOwnFolder(String filePath){
 	    File file = new File(filePath);
	    String otherPath = String.format("%s%s",cloudDir, file.getName());
	    if (otherPath.equalsIgnoreCase(filePath)){
	    	return true;
	    }else{
	    	return false;
	    }
	}	

	/**
	 * Returns true when the parcel file is already gone. An unreadable parcel is only deleted,
	 * without the shared-file cleanup, and the result is whether that delete worked. A readable
	 * parcel always returns true, even if deleting it throws.
	 */
	private boolean deleteCloudFile(String cloudParcelPath){
	    File cloudParcelFile = new File(cloudParcelPath);
	    if (!cloudParcelFile.exists()) return true;
	    
	    CloudParcel cloudParcel = readParcel(cloudParcelFile, new StringBuilder()); 
		if (cloudParcel == null){
			Log.e(logTag, String.format("deleteCloudFile. getCloudParcel NULL!!! %s",cloudParcelPath));
		    if(deleteWithRetry(cloudParcelFile)){
	            removeSharedPdf(cloudParcelPath);
	            return true;
		    }else{
		    	return false;
		    }
		}
		boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
        String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
		boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
		
        String pdfPath = cloudParcel.getField(FieldType.PDFPath);			
		File pdfExists= new File(pdfPath);
		List<String> files = cloudParcel.getFiles();
    	
	    if(cloudParcelFile.exists()) {
		    try{
			    deleteWithRetry(cloudParcelFile);
			    removeSharedPdf(cloudParcelPath);
		    }catch(Exception ε){
	    }
	   } 
	   // The retry argument 3 matches the one used after a successful send.
	   deleteSharedIfReady(cloudParcelPath, cloudParcel.getField(FieldType.TimeStamp), files, pdfPath, voiceMailPath, 3);
	   return true;
   }
	/**
	 * Returns true only after a successful send, or when the PDF is missing and no source files
	 * are left. Every other outcome returns false and leaves the parcel file in place.
	 */
	private boolean sendEmailFile(String cloudParcelPath) {
		    appendLog("doEmail start " + cloudParcelPath, false);
	        File cloudParcelFile = new File(cloudParcelPath);
	        // This is the default limit. A non-empty MaxFileLength in the parcel replaces it.
	        long MAX_ATTACHMENT_SIZE = toMicros(10); 
	        
	        StringBuilder errorMessage = new StringBuilder();
	        CloudParcel cloudParcel = readParcel(cloudParcelFile, errorMessage);

	        if (cloudParcel == null){
	        	Log.e(logTag, String.format("doEmailPerm. getCloudParcel NULL!!! %s",cloudParcelPath));
	        	// The reader's error text goes with the copied parcel, so the status shows why
	        	// parsing failed.
	        	String copied = copyCloudFile(cloudParcelPath, "", errorMessage.toString());
	        	notifyStatus(copied, errorMessage.toString());
	        	return false;
	        }
	        if (cloudParcel != null){
	        	String strSize = cloudParcel.getField(FieldType.MaxFileLength);
	            if (strSize !=null && !strSize.isEmpty()){
	            	// Megabytes are taken as 1,000,000 bytes, so "25" gives a limit of 25,000,000.
	            	MAX_ATTACHMENT_SIZE = Integer.parseInt(strSize)*1000000; // max attachment size in megabytes
	            }
				boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
		        String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
				boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
				
		        String pdfPath = cloudParcel.getField(FieldType.PDFPath);			
				String renameFile = cloudParcel.getField(FieldType.RenameFile);
				
				
		        File pdfExists= null;
		        long wavFileSize = 0;
		        if (!voiceMailPath.isEmpty()){
		        	File wavFile = new File(voiceMailPath);
		        	wavFileSize = wavFile.length(); 
		        }
				if (convert2Pdf){
					try {
						pdfExists= new File(pdfPath);
						if (!pdfExists.exists()){
							// PDF not generated yet: park the parcel and retry later, unless no source files are left
							String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
							List<String> files = cloudParcel.getFiles();
							if (!allFilesNonEmpty(files)){
								appendLog("doSmartphone. Expected to find pdf file:"+ pdfPath + " in pdf folder or storage, and no source files found", true);
								Log.e(logTag,"ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
								String err = String.format("%s %s", MainActivity.getLocalString("error_pdf_not_found"), pdfPath);
								String copied = copyCloudFile(cloudParcelPath, "", err); 
								notifyStatus(copied, err);
								return true;

							}
					        // Keyed by TimeStamp, and an existing entry is never replaced. A
					        // parcel that keeps waiting for its PDF stays stored once.
					        if (!pendingParcels.containsKey(timeStamp)){
				                pendingParcels.put(timeStamp, cloudParcel);
					        }
				        	notifyDestination(DestinationType.Email);
							
							
							return false;
						}
						
					  }catch(Exception ε){
						  String err = "doEmail " + ε.getMessage();
						  appendLog(err, true);
					      return false;
					  }
				}
				// Checked after the PDF wait, so a parcel still waiting for its PDF is parked even
				// if its SMTP settings are incomplete.
				boolean configComplete = isEmailConfigComplete(cloudParcel);
				if (!configComplete) {
				    String errorMsg = MainActivity.getLocalString("smtp_invalid_creds");
				    String copied = copyCloudFile(cloudParcelPath, "", errorMsg);
				    notifyStatus(copied, errorMsg);
				    appendLog(errorMsg, true);
				    return false;
				}

		        // continue - all the needed files are copied to local storage and PDF file generated 	
				String emailFrom = cloudParcel.getField(FieldType.EmailFrom);
				SecurityType securityType = SecurityType.fromValue(Integer.parseInt(cloudParcel.getField(FieldType.SecurityTypeIdx)));
	    
			    Properties properties = new Properties(); 
	            // This also picks the transport further down: "smtp" for None, and "smtps" for
	            // both SSL and TLS.
	            boolean plain = (securityType == SecurityType.None);       
	            if (securityType == SecurityType.None){    		
	    	     
	     	        properties.put("mail.smtp.host", cloudParcel.getField(FieldType.SmtpServer)); 
	     	        properties.put("mail.smtp.connectiontimeout", "16000" );
	     	        properties.put("mail.smtp.timeout", "16000" );
	     	        properties.put("mail.smtp.auth", "true");		    	    
	     	        properties.put("mail.smtp.port", cloudParcel.getField(FieldType.SmtpPort));     	    		    	    	
	     	        properties.put("mail.smtp.ssl.enable", "false");	            	
	            }else{		    	    	
			        properties.put("mail.smtp.host", cloudParcel.getField(FieldType.SmtpServer));
		    	    properties.put("mail.smtp.socketFactory.port", cloudParcel.getField(FieldType.SmtpPort)); 
		    	    properties.put("mail.smtp.connectiontimeout", "16000" );
		    	    properties.put("mail.smtp.timeout", "16000" );
		    	    properties.put("mail.smtp.auth", "true");
		    	    properties.put("mail.smtp.port", cloudParcel.getField(FieldType.SmtpPort));
		            if (securityType == SecurityType.SSL){
		        	    properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");		    	    	
		        	    properties.put("mail.smtp.ssl.enable", "true");
		            }else if (securityType == SecurityType.TLS){
		            	
			            properties.put("mail.smtp.starttls.enable", "true");		    	    	
		            }
	            } 
		        Authenticator authenticator = new Authenticator(){
		            @Override
		            protected PasswordAuthentication getPasswordAuthentication() {
		                return new PasswordAuthentication(cloudParcel.getField(FieldType.Username), 
		                		cloudParcel.getField(FieldType.Password));
		    	}
		        };		        
		        Session mailSession = Session.getInstance(properties, authenticator);
		        // Parcels whose path contains "EmailM_" skip this busy flag and the start notice.
		        // They also skip error reporting in the catch blocks below. The finally block
		        // still clears the flag for them.
		        if (!cloudParcelPath.contains("EmailM_")){
		        	MainActivity.setTaskBusy(2, true);
			        notifyFinished(true);
		        }
		    	Message message = new MimeMessage(mailSession);
		        try{
			       	            	
		        	// Username is the sender address and EmailFrom is only the display name.
		        	message.setFrom(new InternetAddress(cloudParcel.getField(FieldType.Username), 
		        			cloudParcel.getField(FieldType.EmailFrom)));
		        	
		    		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(cloudParcel.getField(FieldType.EmailTo)));
		    		message.setSubject(cloudParcel.getField(FieldType.EmailSubject));
		    		BodyPart messageBodyPart = new MimeBodyPart();
		    		messageBodyPart.setText(cloudParcel.getField(FieldType.EmailMessage));
		    		Multipart multipart = new MimeMultipart();
                    // Set text message part  
    				multipart.addBodyPart(messageBodyPart);
    				long totalSize = 0;        
    				List<String> files = cloudParcel.getFiles();
    				// When a PDF exists it replaces the captured files, which are then not
    				// attached one by one.
    				if (pdfExists != null && pdfExists.exists()){
    					long fileSize = pdfExists.length();
    					if (includeVoiceMail) fileSize += wavFileSize;
    					// The PDF and the voice mail are measured together against one limit. If
    					// they are too large, the parcel is split and left in place.
    					if (fileSize > MAX_ATTACHMENT_SIZE){
    						splitAttachmentsByLength(cloudParcel, fileSize, MAX_ATTACHMENT_SIZE, 3);
    						return false;
    					}else{
                            messageBodyPart = new MimeBodyPart();    	
                            String pdfFilePath = pdfExists.getAbsolutePath();
      							
    						DataSource source = new FileDataSource(pdfFilePath);      				        	   
    						messageBodyPart.setDataHandler(new DataHandler(source));	 
    						String fileName = pdfFilePath.substring(pdfFilePath.lastIndexOf(File.separator)+1);
    						if (!renameFile.isEmpty()){
    							String extension = pdfFilePath.substring(pdfFilePath.lastIndexOf(".") );
    							fileName = String.format("%s%s",renameFile,extension);
    						}
      			            messageBodyPart.setFileName(fileName);      				         
    						multipart.addBodyPart(messageBodyPart);	
    						if (includeVoiceMail){
    							if (wavFileSize>0){
 	    					        messageBodyPart = new MimeBodyPart();
 	    							DataSource wavSource = new FileDataSource(voiceMailPath);      				        	   
 	    							messageBodyPart.setDataHandler(new DataHandler(wavSource));	 
    	      				        String voiceFile = voiceMailPath.substring(voiceMailPath.lastIndexOf(File.separator)+1);
 	    							if (!renameFile.isEmpty()){
 	    								String extension = voiceMailPath.substring(voiceMailPath.lastIndexOf(".") );
 	    								voiceFile = String.format("%s%s", renameFile, extension);
 	    							}
      	      				        messageBodyPart.setFileName(voiceFile);   
	      	      				   
    	      				        multipart.addBodyPart(messageBodyPart);		    							
    							}
    						}
    					}
    				}else{
    					// The voice mail counts toward totalSize first, so it reduces the space
    					// left for the captured files.
    					if (includeVoiceMail){
							if (wavFileSize>0){
								totalSize += wavFileSize;
    							if (totalSize < MAX_ATTACHMENT_SIZE){
	 					            messageBodyPart = new MimeBodyPart();
	  							    DataSource wavSource = new FileDataSource(voiceMailPath);      				        	   
	  							    messageBodyPart.setDataHandler(new DataHandler(wavSource));	 
     	      				        String voiceFile = voiceMailPath.substring(voiceMailPath.lastIndexOf(File.separator)+1);
	  							    if (!renameFile.isEmpty()){
	  								   String extension = voiceMailPath.substring(voiceMailPath.lastIndexOf(".") );
	  								    voiceFile = String.format("%s%s", renameFile, extension);
	  							    }
      	      				        messageBodyPart.setFileName(voiceFile);      				        	   
    	      				        messageBodyPart.setHeader("Content-Type", wavSource.getContentType());
    	      				        messageBodyPart.setHeader("Content-ID", voiceFile);
    	      				           				        
     	      				        multipart.addBodyPart(messageBodyPart);		    				
    							}
	      				    }
    					}
                        // Parts of total capacity
    					for (int f=0; f < files.size(); f++){ 	
     						messageBodyPart = new MimeBodyPart();
    						
     						String capturedFileFullPath = files.get(f);
							File file = new File(capturedFileFullPath);
						    if(!file.exists()){
						    	appendLog("file not found " + capturedFileFullPath, false);
						    	continue;
						    }
							totalSize += file.length();
							// Overflow at index 0 leaves nothing to split off, so the parcel is
							// reported as too large. Overflow at a later index is handed to the
							// splitter instead.
							if (totalSize > MAX_ATTACHMENT_SIZE){
								if (f==0){
									
									// Example: 12,500,000 bytes against a limit of 10,000,000
									// shows "(12.50 MB / 10.00 MB)".
									String err = String.format(String.format("%s (%.2f MB / %.2f MB)", MainActivity.getLocalString("error_attachment_too_large"), (float) (totalSize / 1E06), (float) (MAX_ATTACHMENT_SIZE / 1E06)));
									String copied = copyCloudFile(cloudParcelPath, "", err);		
							        notifyStatus(copied, err);
							        appendLog(err, true);
									return false;
									
								}else{
									splitAttachmentsByLength(cloudParcel, totalSize, MAX_ATTACHMENT_SIZE, 3);
									return false;
									
								}
							}
							DataSource source = new FileDataSource(capturedFileFullPath);      				        	   
							messageBodyPart.setDataHandler(new DataHandler(source));	 
							String fileNameAtIndex = capturedFileFullPath.substring(capturedFileFullPath.lastIndexOf(File.separator)+1);
							String fileName = fileNameAtIndex;
							if (!renameFile.isEmpty()){
								String extension = capturedFileFullPath.substring(capturedFileFullPath.lastIndexOf(".") );
								
								// Example: renameFile "Scan" with three .jpg files gives "Scan
								// (2/3).jpg" for the second file. The extension keeps its leading
								// dot.
								if (files.size()> 1){
									fileName = String.format("%s (%d/%d)%s",renameFile, (f+1), files.size(), extension);
								}else{
									fileName = String.format("%s%s",renameFile,extension);
								}
							}
	      				    messageBodyPart.setFileName(fileName);
	      				    messageBodyPart.setHeader("Content-Type", source.getContentType());
	      				    messageBodyPart.setHeader("Content-ID", fileName);
							multipart.addBodyPart(messageBodyPart);						
						}			     				    	    		       			       				
	        	    }									
										   				      
					// Send the complete message parts						
					message.setContent(multipart );	    					
	    		
					String protocol = "smtp";
					Transport transport = null;
					if (plain){
				        transport = mailSession.getTransport(protocol);
					}else{
						protocol = "smtps";
					    transport = mailSession.getTransport(protocol);
					}
			        // The connection uses the parcel's own server, port and credentials. A
			        // non-numeric port throws NumberFormatException, which is handled by the
			        // generic catch.
			        transport.connect(cloudParcel.getField(FieldType.SmtpServer), Integer.parseInt(cloudParcel.getField(FieldType.SmtpPort)),cloudParcel.getField(FieldType.Username), 
			        		cloudParcel.getField(FieldType.Password));
					transport.sendMessage(message, message.getAllRecipients());
					transport.close();				        		    
			        	   	        	
					// The send has already succeeded, so a failed delete here is only logged, and
					// the method still returns true.
					if (cloudParcelFile.exists()) {
						try{
							deleteWithRetry(cloudParcelFile);
							removeSharedPdf(cloudParcelPath);
					    }catch (Exception ε){
						    appendLog("doEmail. " + ε.getMessage(), true);
					    }
					}
					
					appendLog("Emailed request " +cloudParcelFile.getName(), false);  
					
	                // The result is only logged and does not change the return value.
	                if (deleteSharedIfReady(cloudParcelPath, cloudParcel.getField(FieldType.TimeStamp), files, pdfPath, voiceMailPath, 3)){
	                	appendLog("Email. Deleted content files", false);
	                }else{
	                	appendLog("Email. Did NOT delete content files", false);
	                }
	                appendLog("doEmail end OK", false);
		        
			        return true;
		        }catch (AddressException mex) {
		        	String err = mex.getMessage();
			        String copied = copyCloudFile(cloudParcelPath, "", err);		
				    notifyStatus(copied, err);
			        appendLog("doEmail mex:" + (mex.getMessage() == null? "?":mex.getMessage())  , true);
	        
		        }catch(AuthenticationFailedException mex){
		        	if (!cloudParcelPath.contains("EmailM_")){
		                String err = String.format("%s %s", MainActivity.getLocalString("smtp_connection_failed"), MainActivity.getLocalString("smtp_invalid_creds"));
			            String copied = copyCloudFile(cloudParcelPath, "", err); 	
				        notifyStatus(copied, err);
				        appendLog(err, true);

		        	}
		        	return false;
		        	
		        }catch (MessagingException mex) {	    
		        	
		        	if(!cloudParcelPath.contains("EmailM_")){
		                String err = "";
		                if (mex.getNextException() != null){
		                	err = mex.getNextException().getMessage();
		                }	
		                // Once the retry limit is reached, the parcel is copied with the error.
		                // Until then, it goes back on the email queue.
		                if (checkRetryLimit(cloudParcelPath)){
		                	err = "doEmail mex:" + 	(mex.getMessage() == null? "?":mex.getMessage()) + " " + err;	                	
				            String copied = copyCloudFile(cloudParcelPath, "", err);		
				            notifyStatus(copied, err);
						    appendLog(err, true);
		                }else{
		                   emailQueue.add(cloudParcelPath);
		                }
		       	     try {
		       		     // The delay applies whether the parcel was given up or re-queued.
		       		     Thread.sleep(RETRY_DELAY_MS);   
		             } catch (InterruptedException e) {
		       		// Re-interrupt the thread to maintain interrupt status
		            	Thread.currentThread().interrupt();
		      	       // The interrupt flag is restored before rethrowing, and the finally block
		      	       // still clears the busy state.
		      	       throw new RuntimeException(mex);
		            }		
		        	}

		        }catch (Exception ex) {
		        	if (!cloudParcelPath.contains("EmailM_")){
		        		String err = ex.getMessage();
		        		String copied = copyCloudFile(cloudParcelPath, "", err);
		        		notifyStatus(copied, err);
		        		appendLog(err, true);
		        	}
		        	return false;
		        }finally{
		        	MainActivity.setTaskBusy(2, false);
		        	notifyFinished(false);
		        }
	        } 
	        // Reached after an address error or a handled messaging error.
	        return false;
	}
}
