package com.dortaria.backhome.util;

import android.content.Context;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件、目录大小计算与清除
 */
public class GetFileSizeUtil {

    /**
     * 文件大小（字节）；目录为其中所有文件大小之和；不存在为 0
     */
    public long getFileSize(File file) throws Exception {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * 图片（Glide）磁盘缓存大小
     */
    public long getCacheSize(Context context) throws Exception {
        return getFileSize(Glide.getPhotoCacheDir(context));
    }

    /**
     * 格式化文件大小，例如 1536 为 "1.50KB"，0 为 ".00B"
     */
    public String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (fileSize < 1024) {
            return df.format((double) fileSize) + "B";
        } else if (fileSize < 1024 * 1024) {
            return df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1024 * 1024 * 1024) {
            return df.format((double) fileSize / (1024 * 1024)) + "MB";
        } else {
            return df.format((double) fileSize / (1024 * 1024 * 1024)) + "GB";
        }
    }

    /**
     * 删除文件；目录则删除其中的全部内容，目录本身保留
     */
    public void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                    child.delete();
                }
            }
        } else {
            file.delete();
        }
    }
}
