/*
 * Small file helpers: write lines into the app's internal files folder, delete a file by path, and
 * zip one file into an archive.
 */
package io.dcloud.uniplugin;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * 创建文件并写入内容
     */
    public static File createAndWriteToFile(Context context, String fileName, String[] fileContent) {
        try {
            // 创建文件对象
            File file = new File(context.getFilesDir(), fileName);
            // 如果文件已存在，则删除它
            if (file.exists()) {
                // The old file is removed first, so its contents are fully replaced.
                file.delete();
            }
            // 创建文件输出流对象
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            // 写入内容到文件
            for (int i = 0; i < fileContent.length; i++) {
                // Lines are joined by a line separator with none at the end, so {"1001", sn}
                // yields exactly two lines.
                if (i != 0) {
                    // 添加换行符
                    bufferedWriter.newLine();
                }
                bufferedWriter.write(fileContent[i]);
            }
            // 关闭文件输出流
            bufferedWriter.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error is printed and turned into null, so callers receive no file.
            return null;
        }
    }

    public static void removeFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // A missing path is a silent no-op, and the result of delete is not reported.
            file.delete();
        }
    }

    public static void compressFile(File file, File zipFile) throws IOException {
        // Resources close in reverse order, so the ZipOutputStream finishes the archive before its
        // FileOutputStream closes.
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(file)) {
            // The archive holds one entry named after the file alone, without its folders.
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zos.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
    }
}
