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
 * Watches files through FileObserver. The queues and the pending map are static, so every instance
 * shares them.
 */
public class AppLog extends FileObserver {
    /**
     * Same bit values as FileObserver.CLOSE_WRITE (8) and FileObserver.MOVED_FROM (64).
     */
    public static final int CLOSE_WRITE_EVENT = 8;
    public static final int MOVED_FROM_EVENT = 64;
    public static final String CONTENT_FOLDER = "SkanAppPlus/Content";
    public static final String CONFIG_FOLDER = "SkanAppPlus/Config";
    public static final String PDF_FOLDER = "SkanAppPlus/PDF";
    public static final String ERR_LOG_FOLDER = "SkanAppPlus/ErrLog";
    public static final String TEMP_FOLDER = "SkanAppPlus/Temp";
    public static final String TESSDATA_FOLDER = "tessdata";

    /**
     * The timestamp is taken once, when the class loads, so each process run logs under its own
     * tag.
     */
    static private String logTag = "CloudTransferObserver_"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int RETRY_DELAY_MS = 10000;

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<>();

    private static HashMap<String,CloudParcel> pendingParcels=new HashMap<>();

    static class FlagResult {
        public boolean success;
        public String message;
        public boolean finished;

        public FlagResult(boolean success, String message, boolean finished) {
            this.success = success;
            this.message = message;
            this.finished = finished;
        }
    }

    /**
     * Returns true when the mail was sent, or when the PDF is missing and no usable source files
     * exist. Returns false on every other outcome, including a split or a requeue. A parse error
     * before the try block reaches the caller.
     */
    private boolean sendEmail(String file) {
        appendLog("doEmail start "+file,false);
        File cloudParcel=new File(file);

        //default limit; the parcel's MaxFileLength field (in MB) overrides it
        long MAX_FILE_SIZE_LIMIT=toMicros(10);


        String timeStamp;
        StringBuilder errorTime=new StringBuilder();

        CloudParcel parcel= readParcel(cloudParcel, errorTime);
        if(parcel==null) {
            Log.e(logTag, String.format("doEmailPerm. getCloudParcel NULL!!! %s", file));
            notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
            return false;
        }

        if(parcel!=null){
            // A value of "25" gives a limit of 25,000,000 bytes, in decimal megabytes.
            String maxLength=parcel.getField(FieldType.MaxFileLength);
            if(maxLength!=null && !maxLength.isEmpty())
                MAX_FILE_SIZE_LIMIT=Integer.parseInt(maxLength)*1000000;

            // Boolean.parseBoolean gives false for null or any text other than "true", so a
            // missing flag turns the feature off.
            boolean smartPhone=Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf));
            String voiceMail=parcel.getField(FieldType.VoiceMailPath);
            boolean voiceMailEnabled=Boolean.parseBoolean(parcel.getField(FieldType.IncludeVoiceMail));
            String pdfAttachment=parcel.getField(FieldType.PDFPath);
            String nameReplacement=parcel.getField(FieldType.RenameFile);

            long voiceMailLength=0;
            // File.length() is 0 for a missing file, so a stale voice mail path counts as no voice
            // mail.
            if(!voiceMail.isEmpty())
                voiceMailLength=(new File(voiceMail)).length();

            File smartPhoneFile=null;

            if(smartPhone){
                try {
                    smartPhoneFile=new File(pdfAttachment);
                    if(!smartPhoneFile.exists()){
                        timeStamp=parcel.getField(FieldType.TimeStamp);

                        if(!allFilesNonEmpty(parcel.getFiles())){
                            appendLog("doSmartphone. Expected to find pdf file:"+pdfAttachment+" in pdf folder or storage, and no source files found",true);
                            Log.e(logTag, "ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
                            errorTime=new StringBuilder(String.format("%s %s",MainActivity.getStringResource("error_pdf_not_found"), pdfAttachment));
                            notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                            // Unlike the other failure paths, this one returns true after the
                            // error copy is made.
                            return true;
                        }else{
                            //PDF not ready yet: park the parcel and hand it back to the email destination
                            if(!pendingParcels.containsKey(timeStamp))
                                pendingParcels.put(timeStamp,parcel);

                            notifyDestination(DestinationType.Email);
                            return false;
                        }
                    }
                }catch(Exception ex){
                    appendLog("doEmail "+ex.getMessage(),true);
                    return false;
                }
            }

            if(!isEmailConfigComplete(parcel)){
                errorTime=new StringBuilder(String.format("%s",MainActivity.getStringResource("smtp_invalid_creds")));
                notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                appendLog(errorTime.toString(),true);
                return false;
            }

            parcel.getField(FieldType.EmailFrom);
            // This runs outside the try block, so a missing or non-numeric index throws to the
            // caller.
            int secIdx=Integer.parseInt(parcel.getField(FieldType.SecurityTypeIdx));
            SecurityType securityType= SecurityType.fromValue(secIdx);

            Properties props = new Properties();
            boolean plainSMTP=false;
            if (securityType == SecurityType.None)
                plainSMTP = true;


            // SecurityType.None still sets auth to true, so credentials are sent over an
            // unencrypted connection.
            if(securityType == SecurityType.None){
                props.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                props.put("mail.smtp.connectiontimeout", "16000");
                props.put("mail.smtp.timeout", "16000");
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.port", parcel.getField(FieldType.SmtpPort));
                props.put("mail.smtp.ssl.enable", "false");
            }else{
                props.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                props.put("mail.smtp.socketFactory.port",  parcel.getField(FieldType.SmtpPort));
                props.put("mail.smtp.connectiontimeout", "16000");
                props.put("mail.smtp.timeout", "16000");
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.port",  parcel.getField(FieldType.SmtpPort));
                // SSL wraps the socket from the start. TLS upgrades a plain connection with
                // STARTTLS.
                if(securityType == SecurityType.SSL){
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.ssl.enable", "true");
                }else if(securityType == SecurityType.TLS){
                    props.put("mail.smtp.starttls.enable","true");
                }
            }

            // Get the session object
            Session session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(parcel.getField(FieldType.Username),  parcel.getField(FieldType.Password));
                        }
                    });

            // Both flags are reset in the finally block. That block also runs on the early returns
            // inside the try, such as the splits.
            MainActivity.setTransferState(2, true);
            notifyFinished(true);
            Message message = new MimeMessage(session);
            try {
                InternetAddress internetAddress = new InternetAddress(parcel.getField(FieldType.Username), parcel.getField(FieldType.EmailFrom));
                message.setFrom(internetAddress);
                message.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(parcel.getField(FieldType.EmailTo)));

                message.setSubject(parcel.getField(FieldType.EmailSubject));
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(parcel.getField(FieldType.EmailMessage));
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                List<String> files=parcel.getFiles();
                String attachment="";

                //1 file only but could be enormous
                if(smartPhoneFile!=null && smartPhoneFile.exists()) {
                    long payload=smartPhoneFile.length();
                    if(voiceMailEnabled) payload+=voiceMailLength;

                    // Nothing is sent when the payload is over the limit. The parcel is split
                    // instead, and this run returns false.
                    if(payload>MAX_FILE_SIZE_LIMIT){
                        //too large for one message: split the parcel
                        splitAttachmentsByLength(parcel,payload,MAX_FILE_SIZE_LIMIT,3);
                        return false;
                    }
                    messageBodyPart = new MimeBodyPart();
                    attachment=smartPhoneFile.getAbsolutePath();
                    DataSource source = new FileDataSource(attachment);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    String name=attachment.substring(attachment.lastIndexOf(File.separator)+1);
                    if (!nameReplacement.isEmpty()) {
                        name=String.format("%s%s",nameReplacement,attachment.substring(attachment.lastIndexOf(".")));
                    }
                    messageBodyPart.setFileName(name);
                    multipart.addBodyPart(messageBodyPart);

                    if(voiceMailEnabled && voiceMailLength > 0) {
                        messageBodyPart = new MimeBodyPart();
                        source = new FileDataSource(voiceMail);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        name= voiceMail.substring(voiceMail.lastIndexOf(File.separator)+1);
                        if (!nameReplacement.isEmpty()) {
                            name=String.format("%s%s",nameReplacement,voiceMail.substring(voiceMail.lastIndexOf(".")));
                        }
                        messageBodyPart.setFileName(name);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }else {
                    int cont=0;
                    long payload=0;
                    //attach Voice mail
                    if(voiceMailEnabled && voiceMailLength > 0) {
                        messageBodyPart = new MimeBodyPart();
                        payload += voiceMailLength;

                        // A voice mail at or over the limit is left out. Its length has already
                        // been added to payload, though, so the files that follow have less room.
                        if(payload<MAX_FILE_SIZE_LIMIT) {
                            DataSource source = new FileDataSource(voiceMail);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            String name= voiceMail.substring(voiceMail.lastIndexOf(File.separator)+1);
                            if (!nameReplacement.isEmpty()) {
                                name=String.format("%s%s",nameReplacement,voiceMail.substring(voiceMail.lastIndexOf(".")));
                            }
                            messageBodyPart.setFileName(name);
                            messageBodyPart.setHeader("Content-Type", source.getContentType());
                            messageBodyPart.setHeader("Content-ID", name);
                            multipart.addBodyPart(messageBodyPart);

                        }

                    }

                    // cont also counts files skipped as missing. The cont==0 test below therefore
                    // means the first listed file, not the first attached one.
                    for (cont = 0; cont < files.size(); ++cont) {
                        messageBodyPart = new MimeBodyPart();
                        attachment=files.get(cont);
                        File nextFile=new File(attachment);
                        if(!nextFile.exists()){
                            appendLog("file not found " + attachment, false);
                            continue;
                        }

                        payload+=nextFile.length();
                        // If the first file alone is over the limit, splitting cannot help, so the
                        // parcel is failed with a size message. Later overflows split the parcel
                        // instead.
                        if(payload>MAX_FILE_SIZE_LIMIT){
                            // For example, a payload of 12,345,678 bytes against a 10,000,000
                            // limit reads "(12.35 MB / 10.00 MB)".
                            if(cont==0)
                                errorTime=new StringBuilder(String.format("%s (%.2f MB / %.2f MB)",
                                        MainActivity.getStringResource("error_attachment_too_large"),
                                        (float)(payload/1E06),(float)(MAX_FILE_SIZE_LIMIT/1E06)));
                            else{
                                //split and try again later
                                splitAttachmentsByLength(parcel,payload,MAX_FILE_SIZE_LIMIT,3);
                                return false;
                            }
                            String tooLarge=String.format(errorTime.toString());
                            notifyStatus(copyCloudFile(file,"",tooLarge),tooLarge);
                            appendLog(tooLarge,true);
                            return false;
                        }

                        DataSource source = new FileDataSource(attachment);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        String name=attachment.substring(attachment.lastIndexOf(File.separator)+1);
                        if (!nameReplacement.isEmpty()) {
                            // The extension comes from the last "." in the full path.
                            name=String.format("%s%s",nameReplacement,attachment.substring(attachment.lastIndexOf(".")));
                            //append the file number if more than 1 file
                            if(files.size()>1){
                                name=String.format("%s (%d/%d)%s",nameReplacement,cont + 1,files.size(),attachment.substring(attachment.lastIndexOf(".")));
                            }

                        }
                        messageBodyPart.setFileName(name);
                        messageBodyPart.setHeader("Content-Type", source.getContentType());
                        messageBodyPart.setHeader("Content-ID", name);
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
                message.setContent(multipart);
                // Get the Transport object.
                String transportType="smtp";
                // Only SecurityType.None uses "smtp". Both SSL and TLS use "smtps".
                if(!plainSMTP)
                    transportType+="s";

                Transport t = session.getTransport(transportType);
                // Host, port and credentials are passed here explicitly, in addition to the
                // session properties.
                t.connect(parcel.getField(FieldType.SmtpServer), Integer.parseInt(parcel.getField(FieldType.SmtpPort)),parcel.getField(FieldType.Username), parcel.getField(FieldType.Password));
                t.sendMessage(message, message.getAllRecipients());
                t.close();
                // The mail is already sent at this point. A failure to delete is only logged and
                // does not change the result.
                if (cloudParcel.exists()) {
                    try {
                        deleteWithRetry(cloudParcel);
                        removeSharedPdf(file);
                    } catch (Exception ex) {
                        appendLog("doEmail. " + ex.getMessage(), true);
                    }
                }
                appendLog("Emailed request " + cloudParcel.getName(), false);
                if(deleteContentFiles(file,parcel.getField(FieldType.TimeStamp),files,pdfAttachment,voiceMail,3))
                    appendLog("Email. Deleted content files", false);
                else
                    appendLog("Email. Did NOT delete content files", false);
                appendLog("doEmail end OK", false);
                return true;
            }catch (AddressException mex) {
                notifyStatus(copyCloudFile(file,"",mex.getMessage()),mex.getMessage());
                appendLog("doEmail mex:"+(mex.getMessage()==null?"?":mex.getMessage()),true);
            }catch (AuthenticationFailedException mex) {
                errorTime = new StringBuilder(String.format("%s %s", MainActivity.getStringResource("smtp_connection_failed"), MainActivity.getStringResource("smtp_invalid_creds")));
                notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                appendLog(errorTime.toString(), true);
            }catch (MessagingException mex) {
                String messageEx="";

                if(mex.getNextException()!=null )
                    messageEx=mex.getNextException().getMessage();

                // Once the retry limit is reached, the parcel is failed with the error text.
                // Before that, the file goes back on the email queue.
                if(checkRetryLimit(file)){
                    errorTime = new StringBuilder("doEmail mex:"+(mex.getMessage()==null?"?":mex.getMessage())+" "+messageEx);
                    notifyStatus(copyCloudFile(file,"",errorTime.toString()),errorTime.toString());
                    appendLog(errorTime.toString(),true);
                }else{
                    emailQueue.add(file);
                }

                //wait before the next attempt
                try {
                    // Every MessagingException waits RETRY_DELAY_MS (10 s by default) before
                    // returning, whether or not the file was requeued.
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored, and the original mail error is rethrown
                    // unchecked.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(mex);
                }
            }catch(Exception err){
                notifyStatus(copyCloudFile(file,"",err.getMessage()),err.getMessage());
                appendLog(err.getMessage(),true);
            }finally {
                MainActivity.setTransferState(2, false);
                notifyFinished(false);
            }
        }
        return false;
    }

    //queues the file's path for later processing
    public boolean addPendingFile(File jsonRequest){
        // Adds the path to cleanupQueue, not to pendingParcels, and always returns true.
        cleanupQueue.add(jsonRequest.getAbsolutePath());
        return true;
    }
}
