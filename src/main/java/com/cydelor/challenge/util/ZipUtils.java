/*
 * Packs a file or directory tree into a zip, and extracts zips into a directory. zipFolder opens
 * the output stream and hands it to the recursive addToZip. addToZip names entries relative to the
 * source's parent, so the archive's top level is the source's own name. unzip streams entries one
 * by one, creating parent folders as needed. On any IOException it removes the target directory
 * and returns false.
 */
package com.cydelor.challenge.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 压缩文件夹
     *
     * @param srcFileString 路径
     * @param zipFileStri   压缩后的文件路径
     */
    public static void zipFolder(String srcFileString, String zipFileStri) {
        Log.v("XZip", "ZipFolder(String, String)");
        ZipOutputStream zipOutputSteam = null;
        try {
            zipOutputSteam = new ZipOutputStream(new FileOutputStream(zipFileStri));
            File file = new File(srcFileString);
            // For a source of /data/logs the base is /data/ and entries become logs/...
            String baseDir = file.getAbsoluteFile().getParent() + File.separator;
            addToZip(baseDir, file.getName(), zipOutputSteam);
            zipOutputSteam.finish();
        } catch (Exception e) {
            e.printStackTrace();
            // An incomplete archive is removed, so a caller that checks for the file sees the failure.
            CloseUtils.closeQuietly(zipOutputSteam);
            new File(zipFileStri).delete();
        } finally {
            CloseUtils.closeQuietly(zipOutputSteam);
        }
    }

    private static void addToZip(String baseDir, String fileName, ZipOutputStream zipOutputSteam) throws IOException {
        if (zipOutputSteam == null) {
            return;
        }
        File file = new File(baseDir + fileName);
        // Files are copied in 4 KB chunks into a single entry; the input stream is closed even if
        // writing fails.
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileName);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOutputSteam.putNextEntry(zipEntry);
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    zipOutputSteam.write(buf, 0, len);
                }
                zipOutputSteam.closeEntry();
            } finally {
                inputStream.close();
            }
        } else {
            String fileList[] = file.list();
            // An empty directory gets its own entry ending in a separator so it survives
            // extraction. Non-empty directories are represented only by their files.
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(fileName + File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            for (int i = 0; i < fileList.length; i++) {
                // Recursion extends the relative name while keeping baseDir fixed.
                addToZip(baseDir, fileName + File.separator + fileList[i], zipOutputSteam);
            }
        }
    }

    /**
     * 解压文件
     *
     * @param zipfile     压缩文件路径
     * @param fileDirPath 解压后的文件路径
     */
    public static boolean unzip(String zipfile, String fileDirPath) {
        ZipInputStream inputZip = null;
        byte[] buffer = new byte[1024];
        try {
            inputZip = new ZipInputStream(new FileInputStream(zipfile));
            String zipEntryName = "";
            File fileDir = new File(fileDirPath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            ZipEntry zipEntry;
            while ((zipEntry = inputZip.getNextEntry()) != null) {
                zipEntryName = zipEntry.getName();
                // Reject entries that would resolve outside the target directory
                String canonicalTarget = fileDir.getCanonicalPath() + File.separator;
                if (!new File(fileDirPath + File.separator + zipEntryName).getCanonicalPath().startsWith(canonicalTarget)) {
                    throw new IOException("Entry is outside of the target dir: " + zipEntryName);
                }
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    String name = zipEntryName.substring(0, zipEntryName.length() - 1);
                    File folder = new File(fileDirPath + File.separator + name);
                    folder.mkdirs();
                } else {
                    File file = new File(fileDirPath + File.separator + zipEntryName);
                    //判断是否有文件夹
                    if (zipEntryName.contains("/")) {
                        String folderStr = zipEntryName.substring(0, zipEntryName.lastIndexOf("/"));
                        File fileFolder = new File(fileDirPath + File.separator + folderStr);
                        fileFolder.mkdirs();
                    }
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so each loop copies exactly one entry.
                        while ((len = (inputZip.read(buffer))) != -1) {
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the whole target directory is deleted, including anything it held before
            // extraction.
            FileUtils.deleteDirectory(fileDirPath);
            return false;
        } finally {
            CloseUtils.closeQuietly(inputZip);
        }
    }
}
