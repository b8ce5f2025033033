package com.brivetia.skanappplus;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AppLog extends FileObserver {
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    public static final String PDF_DIR = "SkanAppPlus/PDF";
    public static final String TEMP_DIR = "SkanAppPlus/Temp";
    public static final String CONTENT_DIR = "SkanAppPlus/Content";
    public static final String CONFIG_DIR = "SkanAppPlus/Config";
    private static final String EMAIL_CONFIG_FILE = "Email.cfg";
    public final int eventMask2;
    public static int timeoutMillis = 20000;

    private String gNetworkKey;
    private String baseDir3;
    private String configDir;
    private String cloudDir;
    private String audioDir;

    static class PendingItem {
        public boolean success;
        public String path;
        public boolean flagged;
        public PendingItem(boolean success, String path, boolean flagged) {
            this.success = success;
            this.path = path;
            this.flagged = flagged;
        }
    }

    private static String currentFolder = null;
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<>();
    private static final Object lock2 = new Object();

    private boolean loadClosedGroup(String path) {
        synchronized(lock2) {
            MainActivity.setStatusFlag(64, true);
            BufferedReader reader = null;
            try {
                File file = new File(path);
                if (!file.exists()) {
                    appendLog(String.format("doRawClosedGroup. File not found:%s", path), true);
                    return false;
                }
                String fileName = file.getName();
                String base = fileName.substring(0, fileName.lastIndexOf(".cg"));
                int groupId = Integer.parseInt(base);
                reader = new BufferedReader(new FileReader(file));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                // Content: header#entries, entries split by '$', each entry "<hex type>Z<value>"
                String[] fields = builder.toString().split("\\#");
                if (fields != null && fields.length > 0) {
                    String header = fields[0];
                    String targets = fields[1];

                    String cmpAddress = "";
                    String cmpFolderId = "";
                    String token = "";
                    String emailTitle = "";
                    String timeStamp = "";
                    HashMap<DestinationType, Integer> targetsMap = new HashMap<>();
                    String[] targetsFields = targets.split("\\$");
                    if (targetsFields != null && targetsFields.length > 0) {
                        for (String targetsField : targetsFields) {
                            if (targetsField.isEmpty()) {
                                continue;
                            }
                            String[] fields2 = targetsField.split("Z");
                            if (fields2 == null) {
                                continue;
                            }
                            if (fields2.length < 2) {
                                continue;
                            }
                            int code = Integer.parseInt(fields2[0], 16);
                            DestinationType type = DestinationType.fromValue(code);
                            if (type == DestinationType.Timestamp) {
                                timeStamp = fields2[1];
                                continue;
                            }
                            if (type == DestinationType.Computer) {
                                String data = fields2[1];
                                String[] fields3 = data.split("!");
                                int flags = Integer.parseInt(fields3[0], 16);
                                if ((flags & 1) > 0 && fields3.length > 3) {
                                    targetsMap.put(type, flags);
                                    cmpAddress = fields3[1];
                                    cmpFolderId = fields3[2];
                                    token = fields3[3];
                                }
                                continue;
                            }
                            if (type == DestinationType.Extra) {
                                emailTitle = fields2[1];
                                continue;
                            }
                            int flags = Integer.parseInt(fields2[1], 16);
                            if ((flags & 1) > 0) {
                                targetsMap.put(type, flags);
                            }
                        }
                        if (targetsMap.size() > 0) {
                            if (dispatchToDestinations(groupId, timeStamp, header, cmpAddress, cmpFolderId, token, emailTitle, targetsMap) != 0) {
                                List<String> allFiles = getGroupJpegPaths(groupId, false);
                                for (String file2 : allFiles) {
                                    File file3 = new File(file2);
                                    String thumbFile = String.format("%s%s%s%s%s%s", MainActivity.getExternalPath(TEMP_DIR), File.separator, ".thumbnails", File.separator, file3.getName(), ".thumb");
                                    deleteWithRetry(file3);
                                    File tFile = new File(thumbFile);
                                    if (tFile.exists()) {
                                        deleteWithRetry(tFile);
                                    }
                                }
                                deleteWithRetry(new File(path));
                                if (cloudCountCache.containsKey(path)) {
                                    cloudCountCache.remove(path);
                                }
                                notifyDestination(DestinationType.None);
                            }
                            else {
                                boolean failed = true;
                                if (targetsMap.containsKey(DestinationType.Smartphone)) {
                                    File cloudFile = getCloudFile(DestinationType.Smartphone, timeStamp);
                                    Log.e(logTag,cloudFile.getAbsolutePath());
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.SDCard)) {
                                    File cloudFile = getCloudFile(DestinationType.SDCard, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.Email)) {
                                    File cloudFile = getCloudFile(DestinationType.Email, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.Computer)) {
                                    File cloudFile = getCloudFile(DestinationType.Computer, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (targetsMap.containsKey(DestinationType.GDrive)) {
                                    File cloudFile = getCloudFile(DestinationType.GDrive, timeStamp);
                                    if (cloudFile.exists()) {
                                        if (file.exists()) {
                                            deleteWithRetry(new File(path));
                                        }
                                        failed = false;
                                    }
                                }
                                if (failed) {
                                    appendLog(String.format("doRawClosedGroup. Failed createDestinationCloudParcels groupId:%d timeStamp:%s", groupId, timeStamp), true);
                                    return false;
                                }
                            }
                        }
                        else {
                            deleteWithRetry(new File(path));
                            appendLog(String.format("doRawClosedGroup. NO TARGETS?!!! in closed group:%s", path), true);
                            if (cloudCountCache.containsKey(path)) {
                                cloudCountCache.remove(path);
                            }
                            notifyDestination(DestinationType.None);
                        }
                    }
                }
            } catch (Exception ex) {
                appendLog(String.format("doRawClosedGroup. Ex:%s", ex.getMessage()), true);
                return false;
            }
            finally {
                if (reader != null) {
                    try {reader.close();}catch(IOException ex) {ex.printStackTrace();}
                }
                MainActivity.setStatusFlag(64, false);
            }
            return true;
        }
    }


    private static String newTimeStamp() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        while (currentFolder != null && currentFolder.equals(timeStamp)) {
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date());
        }
        currentFolder = timeStamp;
        return timeStamp;
    }

    private List<String> getGroupJpegPaths(int groupId, boolean convert) {
        ArrayList<String> paths = new ArrayList<>();
        try {
            File dir = new File(audioDir);
            if (dir.exists()) {
                String suffix = String.format("%s.%d", ".jpg", groupId);
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(suffix);
                    }
                };
                File[] listFiles = dir.listFiles(filter);
                if (listFiles == null || listFiles.length <= 0) {
                    return paths;
                }
                if (listFiles.length > 1) {
                    Arrays.sort(listFiles);
                }
                boolean failed = false;
                for (File file : listFiles) {
                    if (convert) {
                        String jpgFile = file.getAbsolutePath().replace(suffix, ".jpg");
                        File destFile = new File(jpgFile);
                        if (!copyFile2(file, destFile)) {
                            failed = true;
                            break;
                        }
                        paths.add(destFile.getAbsolutePath());
                    }
                    else {
                        paths.add(file.getAbsolutePath());
                    }
                }
                if (convert && failed) {
                    for (String file : paths) {
                        deleteWithRetry(new File(file));
                    }
                    paths.clear();
                }
            }
        }
        catch (Exception ex) {
            appendLog(String.format("getGroupJpegPaths. GroupId: %d Ex:%s", groupId, ex.getMessage()), true);
        }
        return paths;
    }


    public File getConfigFile(DestinationType type) {
        File dir = new File(baseDir3);
        if ((dir.exists()) || (dir.mkdirs())) {
            switch(type) {
                case Smartphone:
                    return new File(dir.getPath() + File.separator + "Smartphone.cfg");
                case Email:
                    return new File(dir.getPath() + File.separator + EMAIL_CONFIG_FILE);
                case Computer:
                    return new File(dir.getPath() + File.separator + "Computer.cfg");
                case SDCard:
                    return new File(dir.getPath() + File.separator + "SDCard.cfg");
                case GDrive:
                    return new File(dir.getPath() + File.separator + "GDrive.cfg");
                case PDF:
                    return new File(dir.getPath() + File.separator + "PDF.cfg");
                case None:
                    return null;
            }
        }
        return null;
    }

    public File getPdfFile(String timeStamp) {
        File dir = new File(configDir);
        if ((dir.exists()) || (dir.mkdirs())) {
            return new File(dir.getPath() + File.separator + gNetworkKey + timeStamp + ".pdf");
        }
        return null;
    }

    public CloudParcel readCloudParcel(DestinationType type) {
        ObjectInputStream input = null;
        CloudParcel parcel = null;
        try {
            File cloudFile = getConfigFile(type);
            if (cloudFile != null && cloudFile.exists()) {
                try {
                    input = new ObjectInputStream(new FileInputStream(cloudFile));
                }
                catch (StreamCorruptedException e) {
                    e.printStackTrace();
                    input = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    input = null;
                }
            }
            if (input == null) {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (Exception e) {

                    }
                }
                return null;
            }
            try {
                parcel = (CloudParcel) input.readObject();
            }
            catch (Exception e) {
                parcel = null;
                e.printStackTrace();
            }
            return parcel;
        }
        catch (Exception e) {
            e.printStackTrace();
            return parcel;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {

                }
            }
        }
    }

    private boolean isParcelValid(CloudParcel parcel) {
        if (parcel.getType() == DestinationType.Computer) {
            String authData = parcel.getField(FieldType.Account);
            if (authData == null || authData.isEmpty()) return false;
            String emailAddress = MainActivity.getSubField(authData, 0);
            String passwordData = MainActivity.getSubField(authData, 1);
            if (emailAddress.isEmpty() || passwordData.isEmpty()) return false;
        }
        else if (parcel.getType() == DestinationType.GDrive) {
            String token = parcel.getField(FieldType.Token);
            if (token == null || token.equals("")) return false;
        }
        else if (parcel.getType() == DestinationType.Email) {
            if (!isEmailConfigComplete(parcel)) return false;
        }
        return true;
    }

    public synchronized File getCloudFile(DestinationType type, String timeStamp) {
        File dir = new File(cloudDir);
        if (dir.exists() || dir.mkdirs()) {
            switch (type) {
                case Smartphone:
                    return new File(dir.getPath() + File.separator + "Smartphone_" + timeStamp + ".cld");
                case Email:
                    return new File(dir.getPath() + File.separator + "Email_" + timeStamp + ".cld");
                case Computer:
                    return new File(dir.getPath() + File.separator + "Computer_" + timeStamp + ".cld");
                case SDCard:
                    return new File(dir.getPath() + File.separator + "SDCard_" + timeStamp + ".cld");
                case GDrive:
                    return new File(dir.getPath() + File.separator + "GDrive_" + timeStamp + ".cld");
                case PDF:
                    return new File(dir.getPath() + File.separator + "PDF_" + timeStamp + ".cld");
                case None:
                    return null;
            }
        }
        return null;
    }

    public synchronized boolean saveCloudParcel(CloudParcel parcel, String timeStamp) {
        int tries = 10;
        parcel.setField(FieldType.TimeStamp, timeStamp);
        File file = getCloudFile(parcel.getType(), timeStamp);
        parcel.setField(FieldType.FilePath, file.getAbsolutePath());
        registerSharedPdf(file.getAbsolutePath(), parcel);

        int iter = tries;
        while (--iter > 0) {
            // try saving file
            try {
                ObjectOutput output = new ObjectOutputStream(new FileOutputStream(file));
                output.writeObject(parcel);
                output.flush();
                output.close();

                break;
            }
            catch (FileNotFoundException e) {
                appendLog(String.format("createCloudParcelPerm. Ex:%s", e.getMessage()),true);
            }
            catch (IOException e) {
                appendLog(String.format("createCloudParcelPerm. Ex:%s", e.getMessage()),true);
            }
            finally {
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }
        return iter > 0;
    }

}
