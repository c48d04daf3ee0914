package printsetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PageRange;
import android.util.Log;
import android.util.Size;

import app.print.PrintSettings;
import app.print.UriPathUtils;

import com.bratatix.autoreplyprint.caprint.CAPrinterDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序设置
 */
public class SettingsStore {

    /**
     * 获取指定的布尔类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param defaultValue      没有指定设置时的默认值
     * @return                  指定的布尔类型设置
     */
    public static boolean getBoolean2(Context context, String section, String name, boolean defaultValue) {
        // All settings live in one private preferences file under the key "section/name"; a getter
        // must use the same section, name and type as the matching putter, since reading a key
        // stored as another type throws ClassCastException.
        return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean(section + "/" + name, defaultValue);
    }

    /**
     * 获取指定的 Float 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param defaultValue      没有指定设置时的默认值
     * @return                  指定的 Float 类型设置
     */
    public static float getFloat2(Context context, String section, String name, float defaultValue) {
        return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getFloat(section + "/" + name, defaultValue);
    }

    /**
     * 获取指定的 Int 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param defaultValue      没有指定设置时的默认值
     * @return                  指定的 Int 类型设置
     */
    public static int getInt2(Context context, String section, String name, int defaultValue) {
        return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getInt(section + "/" + name, defaultValue);
    }

    /**
     * 获取指定的 String 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param defaultValue      没有指定设置时的默认值
     * @return                  指定的 String 类型设置
     */
    public static String getString2(Context context, String section, String name, String defaultValue) {
        return context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString(section + "/" + name, defaultValue);
    }

    /**
     * 设置指定的布尔类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param value             设置的值
     */
    public static void putBoolean(Context context, String section, String name, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(section + "/" + name, value);
        // commit() writes synchronously, so a read right after this sees the new value; its
        // success result is ignored.
        editor.commit();
    }

    /**
     * 设置指定的 Float 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param value             设置的值
     */
    public static void putFloat(Context context, String section, String name, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit();
        editor.putFloat(section + "/" + name, value);
        editor.commit();
    }

    /**
     * 设置指定的 Int 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param value             设置的值
     */
    public static void putInt(Context context, String section, String name, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit();
        editor.putInt(section + "/" + name, value);
        editor.commit();
    }

    /**
     * 设置指定的 String 类型设置
     *
     * @param context           Context
     * @param section           设置的章节名称
     * @param name              设置的名字
     * @param value             设置的值
     */
    public static void putString(Context context, String section, String name, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit();
        editor.putString(section + "/" + name, value);
        editor.commit();
    }

    /**
     * 根据当前设置创建文件的打印设置
     *
     * @param context           当前程序上下文对象
     * @param path              要打印的文件路径
     * @return                  文件打印对象
     */
    public static PrintSettings createPrintJob(Context context, String path) {
        PrintSettings printJob = new PrintSettings();
        printJob.filePath = path;
        printJob.copies = 1;
        printJob.pageCopies = 1;
        // Copies, page copies, page ranges and rotation always start at fixed defaults here, not
        // from stored settings.
        printJob.pageRanges = new PageRange[] {PageRange.ALL_PAGES};
        printJob.rotation = 0;
        // A width of 0 is stored when customizing is off; 48 is used only when it is on but no
        // width was saved.
        printJob.paperWidth = getBoolean2(context, "PrintOption", "CustomizePaperWidthEnabled", false) ? getInt2(context, "PrintOption", "CustomizedPaperWidth", 48) : 0;
        printJob.printAlignment = getInt2(context, "PrintOption", "PrintAlignment", 1);
        printJob.stripLRMargins = getBoolean2(context, "PrintOption", "StripLRMargins", true);
        printJob.autoClip = true;
        // A null path counts as non-PDF, so it gets the image binarization default of 2 rather
        // than the PDF default of 1.
        boolean isPDF = path != null ? path.toLowerCase().endsWith(".pdf") : false;
        printJob.binarizationMethod = isPDF ? getInt2(context,"PrintOption", "PDFFileImageBinaryzationMethod", 1) : getInt2(context,"PrintOption", "ImageFileImageBinaryzationMethod", 2);
        printJob.compressionLevel = getInt2(context, "PrintOption", "ImageCompressionLevel", 2);
        printJob.printSpeed = getInt2(context, "PrintOption", "PrintSpeed", 150);
        printJob.printDensity = getInt2(context, "PrintOption", "PrintDensity", 7);
        // Goes through getPaperType so an out-of-range stored value becomes 1.
        printJob.paperType = getPaperType(context);
        printJob.middlePageFeed = getInt2(context,"PrintOption", "MiddlePagePrintFinishedFeed", 20);
        printJob.middlePageCut = getInt2(context, "PrintOption", "MiddlePagePrintFinishedCut", 0);
        printJob.middlePageWaitFinished = getBoolean2(context,"PrintOption", "MiddlePageWaitPrintFinished", true);
        printJob.lastPageFeed = getInt2(context,"PrintOption", "LastPagePrintFinishedFeed", 20);
        printJob.lastPageCut = getInt2(context, "PrintOption", "LastPagePrintFinishedCut", 0);
        printJob.lastPageWaitFinished = getBoolean2(context,"PrintOption", "LastPageWaitPrintFinished", true);
        printJob.cacheDirectory = getCacheDirectory(context);
        return printJob;
    }

    /**
     * 获取缓存目录
     *
     * @param context           Context
     * @return                  缓存目录
     */
    public static String getCacheDirectory(Context context) {
        // Android Q and later use the app-specific external directory; older versions use the
        // shared external storage root.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? context.getExternalFilesDir(null) + "/CPPrintService" : Environment.getExternalStorageDirectory() + "/CPPrintService") + "/" + "Cache";
    }

    /**
     * 获取选中的打印机
     *
     * @param context           Context
     * @return                  选中的打印机
     */
    public static CAPrinterDevice getSelectedPrinter(Context context) {
        // With nothing selected, an empty string is passed on.
        return CAPrinterDevice.fromUidString(getString2(context, "ConnectActivity", "SelectedPrinter", ""));
    }

    /**
     * 获取配置的纸张类型 (无效值时返回 1)
     *
     * @param context           Context
     * @return                  配置的纸张类型
     */
    public static int getPaperType(Context context) {
        int paperType = getInt2(context, "PrintOption", "PaperType", 1);
        // Only 1, 2 and 3 are accepted; any other stored value, including a missing one, yields 1.
        switch (paperType) {
            case 1:
            case 2:
            case 3:
                return paperType;
            default:
                return 1;
        }
    }

    /**
     * 获取当前打印机配置的打印浓度
     *
     * @param context           Context
     * @return                  打印浓度
     */
    public static int getPrintDensity(Context context) {
        // Uses the same key and default as createPrintJob and setPrintDensity, so all three stay
        // in step.
        return getInt2(context, "PrintOption", "PrintDensity", 7);
    }

    /**
     * 获取自定义的纸张尺寸列表
     *
     * @param context  上下文
     * @return 自定义的纸张尺寸列表
     */
    public static List<Size> getCustomPaperSizes(Context context) {
        ArrayList<Size> mediaSizes = new ArrayList<>();
        // The count is stored separately from the entries; an index whose width or height is
        // missing reads as 0.
        int count = getInt2(context, "PrintService", "CustomizedPaperSizeCount", 0);
        for (int i = 0; i < count; ++ i) {
            int w = getInt2(context, "PrintService", "CustomizedPaperSize" + i + "Width", 0);
            int h  = getInt2(context, "PrintService", "CustomizedPaperSize" + i + "Height", 0);
            mediaSizes.add(new Size(w, h));
        }
        return mediaSizes;
    }

    /**
     * 从 URI 或路径中获取文件并写入缓存目录
     *
     * @param context       上下文对象
     * @param uri           URI
     * @param name          文件名
     * @return              成功返回true,失败返回false
     */
    public static boolean saveFileFromUri(Context context, Uri uri, String name) {
        byte[] data = null;
        try {
            // The first attempt goes through the content resolver and reads the stream to its end,
            // since available() may report less than the whole content.
            InputStream iStream =context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = iStream.read(buffer)) > 0) {
                oStream.write(buffer, 0, length);
            }
            data = oStream.toByteArray();
            iStream.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // data stays null only if the first attempt threw, and only then is the file path tried.
        if (data == null) {
            try {
                String path = UriPathUtils.getFilePath(context, uri);
                // A null path or an http/https path passes a null File, which makes the
                // constructor throw, so data stays null and the method returns false.
                InputStream iStream = new FileInputStream(path != null && !path.startsWith("http://") && !path.startsWith("https://") ? new File(path) : null);
                data = new byte[iStream.available()];
                iStream.read(data);
                iStream.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Empty content counts as failure as well as no content.
        if (data == null || data.length <= 0) {
            return false;
        }

        boolean ret = false;

        String path = getCacheDirectory(context) + "/" + name;
        try {
            Log.i("FileUtils", "save " + data.length + " bytes to " + path);
            File file = new File(path);
            // Creates the cache directory on demand.
            if (!(new File(file.getParent())).exists()) {
                (new File(file.getParent())).mkdirs();
            }
            // The old file is removed first because RandomAccessFile does not truncate, so shorter
            // new data would otherwise leave old bytes at the end.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            RandomAccessFile fos = new RandomAccessFile(file, "rw");
            fos.seek(0);
            fos.write(data);
            fos.close();
            ret = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * 设置当前打印机配置的打印浓度
     *
     * @param context           Context
     * @param density           打印浓度
     */
    public static void setPrintDensity(Context context, int density) {
        putInt(context, "PrintOption", "PrintDensity", density);
    }

    /**
     * 设置自定义的纸张尺寸列表
     *
     * @param context           Context
     * @param sizes             自定义的纸张尺寸列表
     */
    public static void setCustomPaperSizes(Context context, List<Size> sizes) {
        // The count is written before the entries, and each putInt commits on its own; when the
        // list shrinks, entries past the new count stay stored but are never read.
        putInt(context, "PrintService", "CustomizedPaperSizeCount", sizes.size());
        for (int i = 0; i < sizes.size(); ++ i) {
            putInt(context, "PrintService", "CustomizedPaperSize" + i + "Width", sizes.get(i).getWidth());
            putInt(context, "PrintService", "CustomizedPaperSize" + i + "Height", sizes.get(i).getHeight());
        }
    }
}
