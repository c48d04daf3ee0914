/*
 * Converts custom paper sizes stored in millimetres into Android print MediaSize entries, building
 * one entry per size read from SettingsStore in stored order. Also offers a number left-padding
 * helper.
 */
package printsetup;

import android.content.Context;
import android.print.PrintAttributes;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 纸张尺寸处理
 */
public class PaperSizes {

    /**
     * 创建纸张尺寸信息
     *
     * @param widthMM      纸张宽度 (mm)
     * @param heightMM     纸张高度 (mm)
     * @return 创建好的纸张尺寸信息
     */
    public static PrintAttributes.MediaSize createMediaSize(int widthMM, int heightMM) {
        // %3s right-aligns each number to at least three characters, e.g. 58 becomes " 58", so
        // labels line up.
        String w = String.format(Locale.CHINA, "%3s", widthMM);
        String h = String.format(Locale.CHINA, "%3s", heightMM);
        String label = String.format(Locale.CHINA,"[%s x %s] mm", w, h);

        // MediaSize takes thousandths of an inch, and the cast truncates, so 58 mm gives 2283 and
        // 80 mm gives 3149.
        int widthMils = (int) (widthMM / 25.4 * 1000);
        int heightMils = (int) (heightMM / 25.4 * 1000);

        // The id comes from the mil values, so sizes that truncate to the same mils share an id.
        String id = String.format(Locale.CHINA,"w:%d h:%d", widthMils, heightMils);
        return new PrintAttributes.MediaSize(id, label, widthMils, heightMils);
    }

    /**
     * 获取自定义纸张尺寸对应的纸张尺寸信息列表
     *
     * @param context  上下文
     * @return 纸张尺寸信息列表
     */
    public static List<PrintAttributes.MediaSize> getMediaSizes(Context context) {
        ArrayList<PrintAttributes.MediaSize> mediaSizes = new ArrayList<>();
        for (Size size : SettingsStore.getCustomPaperSizes(context)) {
            mediaSizes.add(PaperSizes.createMediaSize(size.getWidth(), size.getHeight()));
        }
        return mediaSizes;
    }

    /**
     * 将数字转换为字符串, 并在左侧用指定字符补齐到指定长度
     *
     * @param value        数字
     * @param length       最小长度
     * @param padChar      补齐用的字符
     * @return 补齐后的字符串
     */
    public static String padLeft(int value, int length, char padChar) {
        String text = String.format(Locale.CHINA, "%d", value);
        // Prepends one padChar per pass until the length is reached, e.g. padLeft(7, 3, '0') gives
        // "007", and longer text is returned unchanged.
        while (text.length() < length) {
            text = padChar + text;
        }
        return text;
    }
}
